/*
 * Copies call records from a content provider's call_table into the local database.
 * getDataFromStandardVersion queries that URI and maps each row's columns by position into
 * ContactInfo objects. migrateDataFromStandardVersionToPro runs that read on a background thread
 * and replaces every local call with the result through SQLController. It shows a progress dialog
 * meanwhile, then reports the copied list to a listener on the UI thread.
 */
package com.obralix.callrecorder.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obralix.callrecorder.model.ContactInfo;
import com.obralix.callrecorder.utils.MyViewUtils;

import java.util.ArrayList;
import java.util.List;

public class AccessDataOfStandardVersion {
    /**
     * The literal holds no ".pro", so replace leaves it unchanged and the URI equals
     * MyContentProvider.CONTENT_URI.
     */
    public static final String CONTENT_URI = ("content://" + "com.coolappoujdid.call.autocallrecorder".replace(".pro", "") + ".MyContentProvider/call_table");
    public static final String EMAIL = "email";
    public static final String KEY_ID = "_id";
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String TAG = "AccessDataOfFreeVersion";

    /**
     * A null projection returns all columns in table order, which the getInt/getString indexes 0
     * to 11 depend on; a null cursor, as when no provider answers, gives an empty list.
     */
    public static ArrayList<ContactInfo> getDataFromStandardVersion(Context context) {
        ArrayList<ContactInfo> list = new ArrayList();
        Cursor cursor = context.getContentResolver().query(Uri.parse(CONTENT_URI), null, null, null, null);
        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop does not
            // run.
            cursor.moveToFirst();
            Log.i(TAG, "cursor_not_null");
            while (!cursor.isAfterLast()) {
                ContactInfo info = new ContactInfo();
                info.setId(cursor.getInt(0));
                info.setName(cursor.getString(1));
                info.setPhoneNumber(cursor.getString(2));
                info.setImportant(cursor.getInt(3));
                info.setDate(cursor.getString(4));
                info.setRecordPath(cursor.getString(5));
                info.setPhoneState(cursor.getInt(6));
                info.setExclude(cursor.getInt(7));
                info.setFileName(cursor.getString(8));
                info.setFileSize(cursor.getInt(9));
                info.setCallType(cursor.getInt(10));
                info.setTime(cursor.getString(11));
                list.add(info);
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            Log.i(TAG, "cursor_null");
        }
        return list;
    }

    public static void migrateDataFromStandardVersionToPro(final Context context, final ItfMigrateDataListener listener) {
        new AsyncTask<Void, Void, Void>() {
            ArrayList<ContactInfo> mContactInfos;

            protected void onPreExecute() {
                MyViewUtils.showProgress(context);
                super.onPreExecute();
            }

            // Exceptions are swallowed: if the read fails, mContactInfos stays null and nothing is
            // deleted; if the delete or insert fails, the list already read is still reported.
            protected Void doInBackground(Void... params) {
                try {
                    mContactInfos = AccessDataOfStandardVersion.getDataFromStandardVersion(context);
                    SQLController.getInstance(context).deleteAllCalls();
                    SQLController.getInstance(context).addCalls(mContactInfos);
                } catch (Exception e) {
                }
                return null;
            }

            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                MyViewUtils.dismissCurrentDialog();
                if (listener != null && mContactInfos != null) {
                    listener.onMigrateSuccess(mContactInfos);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public interface ItfMigrateDataListener {
        void onMigrateSuccess(List<ContactInfo> list);
    }
}
