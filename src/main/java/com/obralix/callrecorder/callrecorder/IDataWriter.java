package com.obralix.callrecorder.callrecorder;

/**
 * Sink for recorded 16-bit samples. setAudioData must come before the other calls.
 * The MP3 writers take bitsPerSample as their bit rate in kbit/s.
 */
public interface IDataWriter {

	public void writeHeader();
	public void writeData(final short[] data, final int readSize);
	public void closeFile();
	public void setAudioData(short format, short numChannels, int sampleRate, short bitsPerSample, int numBytes, int bufferSize, String filePath);

}
