/*
 * Reads one audio file's duration in the background and writes the formatted text into the given
 * TextView on the main thread.
 */
package com.obralix.callrecorder.asynctask;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.TextView;

import com.obralix.callrecorder.folder.UtilsFun;

/**
 * Reads a recording's duration and shows it in the row.
 */
public class LoadDurationTask extends AsyncTask<String, Void, String> {
    private final TextView mTextView;

    public LoadDurationTask(TextView textView) {
        mTextView = textView;
    }

    @Override
    protected String doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata duration is in milliseconds, so "95000" becomes 95 seconds before
            // UtilsFun.getTime formats it; a missing value gives empty text.
            return duration == null ? "" : UtilsFun.getTime(Long.parseLong(duration) / 1000);
        } catch (Exception e) {
            // Any failure, such as an unreadable file or a non-numeric value, also yields empty
            // text.
            return "";
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String duration) {
        mTextView.setText(duration);
    }
}
