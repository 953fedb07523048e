package com.appstar.naudio;

import android.media.AudioRecord;

// Stand-in for a device's native in-call audio hook: leaves the AudioRecord as it is.
public class Conf {
    private static final Conf sInstance = new Conf();

    public static Conf getInstance() {
        return sInstance;
    }

    public void setArecord(AudioRecord recorder, int audioSessionId, int mode) {
    }

    public void setArecord2() {
    }
}
