/*
 * Static strings and ints read elsewhere in the app: a package name, two mail addresses, a
 * privacy-policy URL, and two small caps (3 and 4).
 */
package com.obralix.callrecorder.utils;

public class Constants {
    public final static String PRO_VERSION_APP = "com.example.call.autocallrecorder";
    public final static String FEEDBACK_MAIL = "feedback@mail.example";
    public final static String APP_SEL_MAIL = "support@mail.example";
    public final static int MAX_SHOW_RATE_DIALOG = 3;
    public final static String PRIVACY_LINK = "http://privacy.example/auto-call-recorder-privacy-policy.html";
    public final static int MAX_TIME_SHOW_GET_PRO_VERSION = 4;

}
