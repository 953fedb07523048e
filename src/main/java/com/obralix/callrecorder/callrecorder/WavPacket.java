package com.obralix.callrecorder.callrecorder;

/**
 * Tuple of short[] buffer information.
 */
public class WavPacket {

    /** The data read from the WavFile. */
    public short[] buffer;
    /** The number of shorts read from the WavFile. */
    public int readSize;

}
