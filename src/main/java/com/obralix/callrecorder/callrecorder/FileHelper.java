/*
 * Creates the paths that recordings are written to, registers each new recording as a call row,
 * and deletes recording files. getFilename makes sure the directory from Utils.makeDirectory
 * exists, builds a name from the standardized number, a timestamp and the call direction, stores a
 * ContactInfo through SQLController, keeps the returned row id in preferences, and hands back the
 * absolute path. deleteAllRecords empties the CallRecorder folder on external storage and the
 * same-named folder in the app's internal files directory.
 */
package com.obralix.callrecorder.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.database.SQLController;
import com.obralix.callrecorder.model.ContactInfo;
import com.obralix.callrecorder.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileHelper {
	/**
	 * Matches a name made of 'd', fourteen digits, 'p', any run of digits and underscores, and the
	 * .3gp extension.
	 */
	public static final String FILE_NAME_PATTERN = "^d[\\d]{14}p[_\\d]*\\.3gp$";
	public static final String TAG = "Call recorder: ";
	public static final String FILE_DIRECTORY = "CallRecorder";

	/**
	 * Only the direct entries of each folder are deleted. File.list returns null when a folder is
	 * missing, which skips that loop, and the results of delete are ignored.
	 */
	public static void deleteAllRecords(Activity activity) {
		String dirPath = FileHelper.getFilePath() + "/" + FILE_DIRECTORY;
		String[] list = null;
		File file = null;
		File recordDir = new File(dirPath);
		list = recordDir.list();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				file = new File(dirPath, list[i]);
				if (file.exists()) {
					file.delete();
				}
			}
		}
		//delete internal memory
		dirPath = activity.getFilesDir().getAbsolutePath()
				+ "/" + FILE_DIRECTORY;
		list = null;
		file = null;
		recordDir = new File(dirPath);
		list = recordDir.list();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				file = new File(dirPath, list[i]);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * A null path does nothing, a missing file is skipped, and any exception is logged instead of
	 * thrown.
	 */
	public static void deleteFile(String fileToDelete) {
		if (fileToDelete != null) {
			Log.d(TAG, "FileHelper deleteFile " + fileToDelete);
			try {
				File file = new File(fileToDelete);
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception");
				e.printStackTrace();
			}
		}
	}

    public static String getFilePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
	
	public static String getFilename(Context c, String phoneNumber, boolean incoming, String extension) throws Exception {
		if (phoneNumber == null) {

			throw new Exception("Phone number can't be empty");
		}

		String mFileName = null;

		String filePath;
		filePath = Utils.makeDirectory(c);
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}


		String DATE_FORMAT_NOW = "dd MM yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		String date = sdf.format(new Date());

		DATE_FORMAT_NOW = "yyyy_MM_dd_HH_mm_ss";
		sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		String now = sdf.format(new Date());

		DATE_FORMAT_NOW = "HH:mm";
		sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		String nowTime = sdf.format(new Date());

		String standardNumber = Utils.standardizeNumber(phoneNumber);
		// For incoming true and extension .mp3 the name becomes NUMBER_yyyy_MM_dd_HH_mm_ss_in.mp3.
		// The extension is appended as given, so it must carry its own dot.
		mFileName = standardNumber + "_" + now + (incoming ? "_in" : "_out");

		// indexOf finds only the first '+', so only that one is removed.
		if (mFileName.contains("+")) {
			int index = mFileName.indexOf("+");
			mFileName = mFileName.substring(0, index) + mFileName.substring(index + 1);
		}

		filePath = file.getAbsolutePath() + "/" + mFileName + extension;


		File mSampleFile = new File(filePath);

		ContactInfo mContactInfo=new ContactInfo();
		mContactInfo.setPhoneState(1);
		mContactInfo.setRecordPath(mSampleFile.getAbsolutePath());
		mContactInfo.setPhoneNumber(phoneNumber);
		String contactName=Utils.getContactName(c,phoneNumber);
		mContactInfo.setName(contactName);
		mContactInfo.setTimeInMilis(System.currentTimeMillis());

		// Locale.US keeps the AM/PM marker in English whatever the device locale.
		DATE_FORMAT_NOW = "MM/dd/yy, h:mm aa";
		sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.US);
		date = sdf.format(new Date());
		mContactInfo.setDate(date);

		Log.d("mSampleFile.getName()", mSampleFile.getName() + "");
		mContactInfo.setFileName(mSampleFile.getName());
		mContactInfo.setTime(nowTime);

		// Incoming calls are stored as type 0, outgoing calls as 1.
		mContactInfo.setCallType(incoming ? 0 : 1);


		mContactInfo.setRecoding(true);
		long idCall = SQLController.getInstance(c).addCall(mContactInfo);
		PreferencesUtils.saveIdContactRecoding(c, idCall);


		mFileName = mSampleFile.getAbsolutePath();

		return mFileName;
	}

	public static String getNameFileRecordFromPath(String path) {
        try {
            // With no '/' lastIndexOf gives -1 and the whole string comes back. A null path throws
            // inside the try and is returned as null.
            return path.substring(path.lastIndexOf("/") + 1);
        } catch (Exception e) {
            return path;
        }
    }
}
