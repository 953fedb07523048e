/*
 * String constants shared across the app: a default folder name, three broadcast action names and
 * extra keys. RecodeUtils sends the all-call action with a boolean under ENABLE_KEY.
 */
package com.obralix.callrecorder.utils;

public class MyConstants {

    public static final String DEFAULT_FOLDER_PATH = "CallRecorders";
    public static final String ACTION_INTENT_RECORD_IN_CALL = "com.coolappoujdid.call.autocallrecorder.RECORD_IN_CALL";
    public static final String ACTION_INTENT_RECORD_OUT_CALL = "com.coolappoujdid.call.autocallrecorder.RECORD_OUT_CALL";
    public static final String ACTION_INTENT_RECORD_ALL_CALL = "com.coolappoujdid.call.autocallrecorder.RECORD_ALL_CALL";

    /**
     * Extra key for the boolean enable flag on the record-all broadcast.
     */
    public static final String ENABLE_KEY = "IS_ENABLE";
    public static final String ACTION_PARAM = "action";
    public static final String COMMAND_TYPE = "commandType";
}
