/*
 * Asks the inherited getContentTableData for the content table at Call.uri, typed as Call, and
 * returns the resulting Data. The Context goes to the superclass.
 */
package com.obralix.callrecorder.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.obralix.callrecorder.core.AbstractProvider;
import com.obralix.callrecorder.core.Data;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class CallsProvider extends AbstractProvider {

    public CallsProvider(Context context) {
        super(context);
    }

    public Data<Call> getCalls() {
        return getContentTableData(Call.uri, Call.class);
    }
}
