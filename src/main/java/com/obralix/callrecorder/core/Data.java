/*
 * Turns rows of one held cursor into entities of the given class via Entity.create.
 */
package com.obralix.callrecorder.core;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class Data<T extends Entity> {
    private Class<T> mCls;
    private Cursor mCursor;

    public Data(Cursor cursor, Class<T> cls) {
        this.mCursor = cursor;
        this.mCls = cls;
    }

    public T fromCursor(Cursor cursor) {
        return Entity.create(this.mCursor, this.mCls);
    }

    public T fromCursor(Cursor cursor, String... ignoreField) {
        return Entity.create(this.mCursor, this.mCls, ignoreField);
    }

    public Cursor getCursor() {
        return this.mCursor;
    }

    /**
     * Reads from the cursor's current position onward, so rows already passed are skipped; the
     * finally closes the cursor even when create throws, and a null cursor yields an empty list.
     */
    public List<T> getList() {
        List<T> result = new ArrayList();
        if (this.mCursor != null) {
            try {
                while (this.mCursor.moveToNext()) {
                    result.add(Entity.create(this.mCursor, this.mCls));
                }
            } finally {
                this.mCursor.close();
            }
        }
        return result;
    }
}
