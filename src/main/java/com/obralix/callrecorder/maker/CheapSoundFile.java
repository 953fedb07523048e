package com.obralix.callrecorder.maker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

/**
 * A sound file seen as a list of frames (byte range and gain each). The writers copy whole frames
 * of the source file; subclasses read the format and may put a header in front.
 */
public abstract class CheapSoundFile {
	public interface ProgressListener {
		/** Returns false to stop reading. */
		boolean reportProgress(double fractionComplete);
	}

	protected ProgressListener mProgressListener;
	protected File mInputFile;
	protected int mSampleRate;
	protected int mNumFrames;
	protected int[] mFrameOffsets = new int[256];
	protected int[] mFrameLens = new int[256];
	protected int[] mFrameGains = new int[256];

	/** Reads an .mp3 or .wav file; returns null for any other extension. */
	public static CheapSoundFile create(String fileName, ProgressListener progressListener) throws IOException {
		File file = new File(fileName);
		if (!file.exists()) throw new FileNotFoundException(fileName);
		String name = file.getName().toLowerCase(Locale.US);
		CheapSoundFile soundFile = name.endsWith(".mp3") ? new CheapMP3() : name.endsWith(".wav") ? new CheapWAV() : null;
		if (soundFile != null) {
			soundFile.mProgressListener = progressListener;
			soundFile.mInputFile = file;
			soundFile.readFile(file);
		}
		return soundFile;
	}

	abstract void readFile(File file) throws IOException;

	public abstract String getFiletype();

	public abstract int getSamplesPerFrame();

	public abstract int getAvgBitrateKbps();

	/** Byte offset a player may start from at this frame, or -1 when there is none. */
	public int getSeekableFrameOffset(int frame) {
		return -1;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	public int getNumFrames() {
		return mNumFrames;
	}

	public int[] getFrameGains() {
		return mFrameGains;
	}

	/** Stops reading when the listener asks to; checked every 64 frames. */
	protected boolean keepGoing(double fraction) {
		return (mNumFrames & 63) != 0 || mProgressListener == null || mProgressListener.reportProgress(fraction);
	}

	protected void addFrame(int offset, int length, int gain) {
		if (mNumFrames == mFrameOffsets.length) {
			mFrameOffsets = Arrays.copyOf(mFrameOffsets, mNumFrames * 2);
			mFrameLens = Arrays.copyOf(mFrameLens, mNumFrames * 2);
			mFrameGains = Arrays.copyOf(mFrameGains, mNumFrames * 2);
		}
		mFrameOffsets[mNumFrames] = offset;
		mFrameLens[mNumFrames] = length;
		mFrameGains[mNumFrames++] = gain;
	}

	public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
		writeFrames(outputFile, new int[] { startFrame, numFrames });
	}

	/** Writes frames start1..start1+count1, then start2..start2+count2 (the parts around a cut). */
	public void WriteFileMiddle(File outputFile, int start1, int count1, int start2, int count2) throws IOException {
		writeFrames(outputFile, new int[] { start1, count1, start2, count2 });
	}

	/** Same layout as WriteFileMiddle; the screen passes overlapping ranges so the selection repeats. */
	public void WriteFileDuplicate(File outputFile, int start1, int count1, int start2, int count2) throws IOException {
		writeFrames(outputFile, new int[] { start1, count1, start2, count2 });
	}

	/** Pairs of (start, count), held inside the file's frames. */
	private void writeFrames(File outputFile, int[] ranges) throws IOException {
		long dataBytes = 0;
		for (int i = 0; i < ranges.length; i += 2) {
			ranges[i] = Math.max(0, Math.min(ranges[i], mNumFrames));
			ranges[i + 1] = Math.max(0, Math.min(ranges[i + 1], mNumFrames - ranges[i]));
			for (int f = ranges[i]; f < ranges[i] + ranges[i + 1]; f++) dataBytes += mFrameLens[f];
		}
		RandomAccessFile in = new RandomAccessFile(mInputFile, "r");
		OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
		try {
			writeHeader(out, dataBytes);
			byte[] buffer = new byte[8192];
			for (int i = 0; i < ranges.length; i += 2) {
				for (int f = ranges[i]; f < ranges[i] + ranges[i + 1]; f++) {
					if (mFrameLens[f] > buffer.length) buffer = new byte[mFrameLens[f]];
					in.seek(mFrameOffsets[f]);
					in.readFully(buffer, 0, mFrameLens[f]);
					out.write(buffer, 0, mFrameLens[f]);
				}
			}
		} finally {
			in.close();
			out.close();
		}
	}

	protected void writeHeader(OutputStream out, long dataBytes) throws IOException {
	}
}
