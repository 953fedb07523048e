/*
 * Static helpers that read and write keys in the app's shared preferences file named by
 * PreferencesUtils.PREF_NAME. They also normalise and match phone numbers, look names and ids up
 * in contacts, and check the save folder. The AudioRecord probe stores a result that isSpecDevice
 * reads back later. The class keeps one static progress dialog, which showProgress replaces and
 * dismissCurrentDialog clears.
 */
package com.obralix.callrecorder.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.folder.UtilsFun;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens, the receiver and the recording services.
 */
public class Utils {
    private static final String KEY_SPEC_DEVICE = "pref_key_spec_device";
    private static final String KEY_ASK_GET_PRO_VERSION = "pref_key_ask_get_pro_version";
    private static final String KEY_COUNT_DELETE_FILES = "pref_key_count_delete_files";
    /** The format recordings store their date in (FileHelper, RecordServiceDefault). */
    private static final String DATE_FORMAT = "MM/dd/yy, h:mm aa";
    /**
     * At most one dialog is kept: showProgress dismisses the previous one before making a new one.
     */
    private static ProgressDialog sProgressDialog;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PreferencesUtils.PREF_NAME, Context.MODE_PRIVATE);
    }

    /** The free version shows ads. */
    public static boolean isShowAds() {
        return true;
    }

    /** True on every third deletion, when a full-screen ad may follow. */
    public static boolean isShowFullAdsAfterDelFiles(Context context) {
        // Reads, increments and stores the counter on each call. Counts 1 and 2 return false, 3
        // returns true, and so does 6.
        int count = prefs(context).getInt(KEY_COUNT_DELETE_FILES, 0) + 1;
        prefs(context).edit().putInt(KEY_COUNT_DELETE_FILES, count).apply();
        return count % 3 == 0;
    }

    /** Brings a stored date back to the stored format; a date it cannot read is kept as it is. */
    public static String convertDate(String date) {
        // Locale.US keeps the AM/PM markers readable whatever the device language. A new formatter
        // per call keeps concurrent callers apart, since SimpleDateFormat is not thread-safe. For
        // example, "1/5/21, 3:04 PM" comes back as "01/05/21, 3:04 PM".
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        try {
            return format.format(format.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public static void showProgress(Context context) {
        // Without this, a second call would leave the earlier non-cancelable dialog on screen with
        // no reference to dismiss it.
        dismissCurrentDialog();
        sProgressDialog = new ProgressDialog(context);
        sProgressDialog.setMessage(context.getString(R.string.progress_dialog_loading));
        sProgressDialog.setCancelable(false);
        sProgressDialog.show();
    }

    public static void dismissCurrentDialog() {
        // dismiss can throw when the dialog's window is already gone; the error is swallowed, and
        // the reference is cleared either way.
        try {
            if (sProgressDialog != null && sProgressDialog.isShowing()) {
                sProgressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        sProgressDialog = null;
    }

    /** Keeps the digits of a number, and a leading '+'. */
    public static String standardizeNumber(String number) {
        if (number == null) {
            return "";
        }
        // Every non-digit is removed, so "+1 (23) 45-6" becomes "+123456". A '+' counts only when
        // it is the first character after trimming; anywhere else it is dropped.
        String digits = number.replaceAll("[^0-9]", "");
        return number.trim().startsWith("+") ? "+" + digits : digits;
    }

    private static boolean containsNumber(String number, List<String> numbers) {
        String standard = standardizeNumber(number);
        for (String item : numbers) {
            // Both sides are normalised, so formatting does not matter, but the digits must match
            // exactly: a number with a country code does not match the same number without one. An
            // empty list gives false.
            if (standardizeNumber(item).equals(standard)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isExcludeNumber(String number, List<String> excludeNumbers) {
        return containsNumber(number, excludeNumbers);
    }

    public static boolean isOnlyRecordNumber(String number, List<String> onlyRecordNumbers) {
        return containsNumber(number, onlyRecordNumbers);
    }

    /** The contact's name for a number, or the number itself when no contact has it. */
    public static String getContactName(Context context, String number) {
        Cursor cursor = null;
        try {
            // Uri.encode escapes characters such as '+' and spaces before the number goes into the
            // phone lookup path.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // When several contacts match, the first row's name is used.
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return number;
    }

    /** The contact id of a number, or -1 when no contact has it. */
    public static long getContactIDFromNumber(Context context, String number) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    public static boolean deleteFile(String path) {
        // False both for a null path and when the file could not be deleted.
        return path != null && new File(path).delete();
    }

    /** The save folder, made when it is missing. */
    public static String makeDirectory(Context context) {
        File folder = new File(PreferencesUtils.getSaveLocation(context));
        // The result of mkdirs is ignored; isAvailable checks the folder afterwards.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /** Whether a recording can be saved now: storage mounted and the save folder writable. */
    public static boolean isAvailable(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        File folder = new File(makeDirectory(context));
        // isDirectory fails when mkdirs did not work or a plain file has that name.
        return folder.isDirectory() && folder.canWrite();
    }

    public static boolean isSpecDevice(Context context) {
        return prefs(context).getBoolean(KEY_SPEC_DEVICE, false);
    }

    /** Marks the device as special when it cannot open an AudioRecord on the call's voice. */
    public void initSpecDevice(Context context) {
        boolean spec = true;
        AudioRecord record = null;
        try {
            // Probes 8 kHz mono 16-bit. getMinBufferSize returns a negative error code when that
            // format is unsupported, so the max with 1024 keeps the buffer size positive.
            int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_CALL, 8000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 1024));
            // Any exception while building the recorder leaves spec true.
            spec = record.getState() != AudioRecord.STATE_INITIALIZED;
        } catch (Exception ignored) {
        } finally {
            if (record != null) {
                // The recorder is released right away; it is only built to test that it can be
                // built.
                record.release();
            }
        }
        // isSpecDevice reads false until this has run once.
        prefs(context).edit().putBoolean(KEY_SPEC_DEVICE, spec).apply();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return RecodeUtils.isAppInstalled(context, packageName);
    }

    public static boolean isAskGetProVersion(Context context) {
        // Defaults to true, so the offer is made until setAskGetProVersion(false) is called.
        return prefs(context).getBoolean(KEY_ASK_GET_PRO_VERSION, true);
    }

    public static void setAskGetProVersion(Context context, boolean ask) {
        prefs(context).edit().putBoolean(KEY_ASK_GET_PRO_VERSION, ask).apply();
    }

    public static void openProAppInStore(Context context) {
        openStorePage(context, RecodeUtils.getProVersionAppId());
    }

    static void openStorePage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String getFileSizeByPath(String path) {
        return UtilsFun.readableFileSize(new File(path).length());
    }

    /** "MM:SS", or "H:MM:SS" from an hour on. */
    public static String formatLongToTimeString(Context context, long millis) {
        long seconds = millis / 1000;
        // From one hour on, the timer_format_remain string must take three integers: hours,
        // minutes and seconds. For example, 3,725,000 ms is 3725 s, which gives 1, 2 and 5, while
        // 59,999 ms gives "00:59".
        if (seconds >= 60 * 60) {
            return String.format(Locale.US, context.getString(R.string.timer_format_remain),
                    seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
