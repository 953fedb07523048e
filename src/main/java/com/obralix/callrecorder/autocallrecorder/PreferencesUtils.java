/*
 * Static getters and setters for the app's settings and per-call state, spread over three
 * SharedPreferences files: Preference_Recorder holds the save folder and the old path string,
 * PREF_NAME holds the recording switches, password, file extension, notification, audio source and
 * uninstall-confirm flag, and SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT holds the contact id and
 * path of the call being recorded, the current CallRecordObj as JSON, and the finish-dialog flag.
 * Nothing is cached: every call opens its file again through the Context. Each getter returns the
 * stored value or a fixed default until the matching setter has run. Each setter writes one key
 * and calls commit().
 */
package com.obralix.callrecorder.autocallrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.gson.Gson;
import com.obralix.callrecorder.model.CallRecordObj;

import java.io.File;

/**
 * Preference utility methods
 */

public class PreferencesUtils {
	/**
	 * Key in the Preference_Recorder file for the string used by getArrayPathOld and
	 * setArrayPathOld.
	 */
	public static final String KEY_LOCATION_RECORDER_OLD = "location_recoder_old";
	/**
	 * Name of the SharedPreferences file that holds the save location and the old location string.
	 */
	public static final String Preference_Recorder = "recorder_preference";
	public static final String PREF_RECORD_START_RECORDING_BOOT = "PREF_RECORD_START_RECORDING_BOOT";
	public static final String PREF_AUDIO_FORMAT = "PREF_AUDIO_FORMAT";
	public static final String PREF_AUDIO_SOURCE = "PREF_AUDIO_SOURCE";
	/**
	 * A file name, not a key, despite its pattern: it holds the per-call values, which are the
	 * contact id, the contact path, the current CallRecordObj and the finish-dialog flag.
	 */
	static final String SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT = "SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT";
	/**
	 * Long key in the call file; reads give -1 when nothing has been saved.
	 */
	static final String SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT_KEY = "SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT_KEY";
	/**
	 * String key in the call file; reads give null when nothing has been saved.
	 */
	static final String SHARED_PREFS_FILE_CALL_PATH_CONTACT_INSERT_KEY = "SHARED_PREFS_FILE_CALL_PATH_CONTACT_INSERT_KEY";
	public static String UN_INSTALL_STANDARD_VERSION = "UN_INSTALL_STANDARD_VERSION";
	/**
	 * File for the general recording settings, the password and the uninstall-confirm flag.
	 */
	public static String PREF_NAME = "call_record_pref";
	public static String PREF_KEY_ALLOW_RECORD_TYPE_ALL_CALLS = "pref_key_allow_record_type_all_calls";
	public static String PREF_KEY_ENABLE_PASSWORD = "pref_key_pass_enable";
	public static String PREF_KEY_PASSWORD = "pref_key_password";
	public static String PREF_KEY_RECORD_OUT_CALL = "pref_key_record_out_call";
	public static String PREF_KEY_RECORD_IN_CALL = "pref_key_record_in_call";
	public static String PREF_KEY_FILE_EXTENSION = "pref_key_file_extension";
	public static String PREF_KEY_SHOW_NOTIFICATION = "pref_key_show_notification";
	/**
	 * Returned by getPass when no password is stored, so callers compare against this marker
	 * rather than against null.
	 */
	public static String PREF_NULL_VALUE = "NULL_VALUE";
	public static String PREF_KEY_AUDIO_SOURCE = "pref_key_audio_source";
	public static String PREF_KEY_ALLOW_RECORD = "pref_key_allow_record";
    /**
     * Holds a JSON string in the call file; an empty string means no current record.
     */
    public static final String CURR_CALL_RECORD_OBJ = "CURR_CALL_RECORD_OBJ";
	/**
	 * Key for the save folder; the stored value "0", or no value, means use getPathDefault.
	 */
	private static final String SAVE_LOCATION = "pref_key_save_location";
	private static final String SHOW_DIALOG_WHEN_FINISH_RECORD_CALL = "SHOW_DIALOG_WHEN_FINISH_RECORD_CALL";

	public static final String DEFAULT_FOLDER_PATH = "Recorders";

	/**
	 * A missing key reads as "0", which is then swapped for the default folder, so a stored "0"
	 * also gives the default. The result has no trailing separator; getSavePath adds one.
	 */
	public static String getSaveLocation(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
		String value = sharedPreferences.getString(SAVE_LOCATION, "0");
		if (value.equals("0")) {
			value = getPathDefault(context);
		}
		return value;
	}

	/**
	 * Forces the last path segment to be "CallRecorders", so "/sdcard/Music" is stored as
	 * "/sdcard/Music/CallRecorders" while "/sdcard/CallRecorders" is stored as given. If there is
	 * no separator, lastIndexOf gives -1 and the whole path is compared. A null path throws
	 * NullPointerException.
	 */
	public static void savePathLocation(Context context, String path) {
		if (!path.substring(path.lastIndexOf(File.separator) + 1).equals("CallRecorders")) {
			path = path + File.separator + "CallRecorders";
		}

		SharedPreferences prefs = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
		// commit() writes to disk synchronously before returning.
		prefs.edit().putString(SAVE_LOCATION, path).commit();
	}

	/**
	 * Root of primary external storage plus "CallRecorders", for example
	 * "/storage/emulated/0/CallRecorders"; the Context argument is not read.
	 */
	public static String getPathDefault(Context context) {
		return Environment.getExternalStorageDirectory().toString() + File.separator + "CallRecorders";
	}

	/**
	 * Incoming calls are recorded by default (true) until set otherwise.
	 */
	public static boolean getRecordInCallEnable(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(PREF_KEY_RECORD_IN_CALL, true);
	}

	/**
	 * Outgoing calls are recorded by default (true) until set otherwise.
	 */
	public static boolean getRecordOutCallEnable(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(PREF_KEY_RECORD_OUT_CALL, true);
	}

	public static void setRecordInCallEnable(Context context, boolean isEnable) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(PREF_KEY_RECORD_IN_CALL, isEnable);
		editor.commit();
	}

	public static void setRecordOutCallEnable(Context context, boolean isEnable) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(PREF_KEY_RECORD_OUT_CALL, isEnable);
		editor.commit();
	}

	/**
	 * Gives PREF_NULL_VALUE, not null, when no password has been saved.
	 */
	public static String getPass(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getString(PREF_KEY_PASSWORD, PREF_NULL_VALUE);
	}

	/**
	 * Defaults to false, so the password lock stays off until setPassEnable(true) is called.
	 */
	public static boolean getPassEnable(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(PREF_KEY_ENABLE_PASSWORD, false);
	}

	public static void setPassEnable(Context context, boolean isEnable) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(PREF_KEY_ENABLE_PASSWORD, isEnable);
		editor.commit();
	}

	/**
	 * Defaults to true when the flag has never been written.
	 */
	public static boolean isRecordAllCallsType(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(PREF_KEY_ALLOW_RECORD_TYPE_ALL_CALLS, true);
	}

	public static void setRecordAllCallsType(Context context, boolean recordAllCalls) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(PREF_KEY_ALLOW_RECORD_TYPE_ALL_CALLS, recordAllCalls);
		editor.commit();
	}

	/**
	 * The password is stored exactly as passed. Passing null removes the key, and getPass then
	 * returns PREF_NULL_VALUE.
	 */
	public static void setPass(Context context, String pass) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_KEY_PASSWORD, pass);
		editor.commit();
	}

	/**
	 * The default depends on the platform: 3 below Android 6.0 (API 23, M) and 4 from M onward. A
	 * stored value replaces either default.
	 */
	public static int getFileExtension(Context context) {
		int defaultValue = 3;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			defaultValue = 4;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(PREF_KEY_FILE_EXTENSION, defaultValue);
	}

	public static void setFileExtension(Context context, int extension) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(PREF_KEY_FILE_EXTENSION, extension);
		editor.commit();
	}

	public static boolean getShowNotification(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(PREF_KEY_SHOW_NOTIFICATION, true);
	}

	public static void setShowNotification(Context context, boolean value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(PREF_KEY_SHOW_NOTIFICATION, value);
		editor.commit();
	}

	/**
	 * Returns "" when nothing is stored; the string is kept as the caller built it.
	 */
	public static String getArrayPathOld(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_LOCATION_RECORDER_OLD, "");
	}

	public static void setArrayPathOld(Context context, String path) {
		SharedPreferences prefs = context.getSharedPreferences(Preference_Recorder, Context.MODE_PRIVATE);
		prefs.edit().putString(KEY_LOCATION_RECORDER_OLD, path).commit();
	}

	/**
	 * Defaults to true when the flag has never been written.
	 */
	public static boolean getAllowRecord(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(PREF_KEY_ALLOW_RECORD, true);
	}

	public static void setAllowRecord(Context context, boolean isAllow) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(PREF_KEY_ALLOW_RECORD, isAllow);
		editor.commit();
	}

	/**
	 * Defaults to 1 when nothing is stored; the int is passed back exactly as setAudioSource saved
	 * it.
	 */
	public static int getAudioSource(Context context) {
		int defaultValue = 1;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(PREF_KEY_AUDIO_SOURCE, defaultValue);
	}

	public static void setAudioSource(Context context, int value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(PREF_KEY_AUDIO_SOURCE, value);
		editor.commit();
	}

	/**
	 * Returns null when no path has been saved for the call in progress.
	 */
	public static String getPathContactIsRecoding(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT, Context.MODE_PRIVATE);
		return sharedPreferences.getString(SHARED_PREFS_FILE_CALL_PATH_CONTACT_INSERT_KEY, null);
	}

	public static void savePathContactRecoding(Context context, String path) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(SHARED_PREFS_FILE_CALL_PATH_CONTACT_INSERT_KEY, path);
		editor.commit();
	}

	/**
	 * Returns -1 when no contact id has been saved.
	 */
	public static long getIdContactIsRecoding(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT, Context.MODE_PRIVATE);
		return sharedPreferences.getLong(SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT_KEY, -1);
	}

	public static void saveIdContactRecoding(Context context, long idContact) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT_KEY, idContact);
		editor.commit();
	}

    /**
     * A missing or cleared key reads as "", which Gson turns into null. Any parse exception is
     * caught and also gives null. So null means there is no usable current record.
     */
    public static CallRecordObj getCurrCallRecordObj(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT, Context.MODE_PRIVATE);
        CallRecordObj callRecordObj = null;
        try {
            String callRecordObjStr = sharedPreferences.getString(CURR_CALL_RECORD_OBJ, "");
            callRecordObj = new Gson().fromJson(callRecordObjStr, CallRecordObj.class);
        } catch (Exception ex) {
        }
        return callRecordObj;
    }

    /**
     * A null record is stored as "", which clears the current record for getCurrCallRecordObj. A
     * non-null record is serialized field by field by Gson.
     */
    public static void saveCurrCallRecordObj(Context context, CallRecordObj callRecordObj) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String callRecordObjStr = "";
        if(callRecordObj != null)
            callRecordObjStr = new Gson().toJson(callRecordObj);
        editor.putString(CURR_CALL_RECORD_OBJ, callRecordObjStr);
        editor.commit();
    }

    /**
     * Defaults to false until setIsConfirmUnInstallStandardVersion(true) has been called.
     */
    public static boolean alreadyConfirmUnInstallStandardVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(UN_INSTALL_STANDARD_VERSION, false);
    }

    public static void setIsConfirmUnInstallStandardVersion(Context context, boolean isConfirmUnInstall) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(UN_INSTALL_STANDARD_VERSION, isConfirmUnInstall);
        editor.commit();
    }

	/**
	 * Stored in the call file, not in PREF_NAME, next to the other per-call values.
	 */
	public static void saveShowDialogWhenFinishRecord(Context context, boolean showDialog) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(SHOW_DIALOG_WHEN_FINISH_RECORD_CALL, showDialog);
		editor.commit();
	}

	/**
	 * Defaults to true, so the dialog shows until it is turned off.
	 */
	public static boolean isShowDialogWhenFinishRecord(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_CALL_ID_CONTACT_INSERT, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(SHOW_DIALOG_WHEN_FINISH_RECORD_CALL, true);
	}

	/**
	 * Get the save location
	 *
	 * @param context Context instance
	 * @return String path to save location
	 */
	public static String getSavePath(Context context) {
		// The folder with a trailing separator, for example ".../CallRecorders/", ready for a file
		// name to be appended.
		return getSaveLocation(context) + File.separator;
	}
}
