package com.obralix.callrecorder.utils;

import android.net.Uri;
import android.provider.CallLog;

import com.obralix.callrecorder.core.Entity;

/**
 * One call log row; the field names are the call log's column names.
 */
public class Call extends Entity {
    public static final Uri uri = CallLog.Calls.CONTENT_URI;

    public long _id;
    public String number;
    public String name;
    public long date;
    public long duration;
    public int type;
}
