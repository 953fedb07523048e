package com.obralix.callrecorder.maker;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * Title, artist, album and year of a sound file from the media store. The title falls back to the
 * file name without its extension; the rest stay empty (year -1) when the store has no row.
 */
public class SongMetadataReader {
	public String mTitle;
	public String mArtist = "";
	public String mAlbum = "";
	public int mYear = -1;
	public String mGenre = "";

	public SongMetadataReader(Activity activity, String filename) {
		String name = new File(filename).getName();
		mTitle = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
		Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(filename),
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.YEAR }, MediaStore.Audio.Media.DATA + " = ?", new String[] { filename }, null);
		if (c == null) return;
		try {
			if (c.moveToFirst()) {
				if (c.getString(0) != null && c.getString(0).length() > 0) mTitle = c.getString(0);
				if (c.getString(1) != null) mArtist = c.getString(1);
				if (c.getString(2) != null) mAlbum = c.getString(2);
				if (!c.isNull(3)) mYear = c.getInt(3);
			}
		} finally {
			c.close();
		}
	}
}
