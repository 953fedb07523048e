package com.obralix.callrecorder.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Base of the content providers' readers: queries a whole table into a Data.
 */
public abstract class AbstractProvider {
    protected Context context;

    protected AbstractProvider(Context context) {
        this.context = context;
    }

    protected <T extends Entity> Data<T> getContentTableData(Uri uri, Class<T> cls) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        return new Data<>(cursor, cls);
    }
}
