package com.obralix.callrecorder.callrecorder;

/**
 * Sink for recorded 16-bit samples. setAudioData must come before the other calls.
 */
public interface IDataWriter {

	public void writeHeader();
	public void writeData(final short[] data, final int readSize);
	public void closeFile();
	public void setAudioData(short numOfChannels, short bitsPerSample, int sampleRate, short audioFormat, int bytesPerSample, int blockAlign, String mStringFile);

}
