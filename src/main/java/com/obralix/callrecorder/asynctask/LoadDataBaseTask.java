/*
 * Runs a database reload off the main thread and then notifies the main list. The background step
 * asks SQLController for its distinct dates and refreshes its data for exactly those dates;
 * onPostExecute, back on the main thread, sends message 0 to MainFragment.
 */
package com.obralix.callrecorder.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.obralix.callrecorder.database.SQLController;
import com.obralix.callrecorder.fragment.MainFragment;

import java.util.ArrayList;

/**
 * Reloads SQLController's lists from the database, then tells the list to show them.
 */
public class LoadDataBaseTask extends AsyncTask<Void, Void, Void> {
    private final Context mContext;

    public LoadDataBaseTask(Context context) {
        // Keeps the application context, not the caller's, so a closed screen is not held while
        // the query runs.
        mContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SQLController controller = SQLController.getInstance(mContext);
        ArrayList<String> dates = controller.getDistinctDate();
        controller.refreshDataFromSQL(dates.toArray(new String[0]));
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        MainFragment.sendMessage(0);
    }
}
