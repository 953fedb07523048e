package com.obralix.callrecorder.maker;

import android.content.SharedPreferences;

/**
 * Whether MediaPlayer seeks accurately inside a file: the answer stored under PREF_SEEK_TEST_RESULT
 * in the given preferences, false while none is stored (the editor then plays the whole file and
 * seeks, instead of handing the player a byte range).
 */
public class SeekTest {
	static final String PREF_SEEK_TEST_RESULT = "seek_test_result";

	public static boolean CanSeekAccurately(SharedPreferences prefs) {
		return prefs.getBoolean(PREF_SEEK_TEST_RESULT, false);
	}
}
