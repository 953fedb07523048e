package com.obralix.callrecorder.maker;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * MPEG-1/2/2.5 layer III reader: walks the frame headers after an optional ID3v2 tag, skips a
 * Xing/Info tag frame, and takes each frame's gain from the first granule's global_gain.
 */
class CheapMP3 extends CheapSoundFile {
	/**
	 * Bitrates in kbps, looked up by the header's 4-bit index; indexes 0 and 15 are rejected
	 * before the lookup.
	 */
	private static final int[] BITRATES_V1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] BITRATES_V2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	/**
	 * MPEG-1 rates; a right shift halves them for MPEG-2 and quarters them for MPEG-2.5, so index
	 * 0 gives 22050 or 11025.
	 */
	private static final int[] SAMPLE_RATES_V1 = { 44100, 48000, 32000 };
	private int mSamplesPerFrame = 1152;
	private long mBitrateSum;
	private int mEndOffset;

	@Override
	void readFile(File file) throws IOException {
		byte[] b = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(b);
		} finally {
			in.close();
		}
		int len = b.length, pos = 0;
		if (len >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
			// The ID3v2 size is four 7-bit bytes. For example, bytes 00 00 02 01 give 2<<7|1 =
			// 257, so frames start at 10+257 = 267, or 10 bytes later when the footer flag is set.
			pos = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f)) + ((b[5] & 0x10) != 0 ? 10 : 0);
		}
		while (pos + 4 <= len && keepGoing((double) pos / len)) {
			int header = (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
			int version = header >> 19 & 3, layer = header >> 17 & 3, bitrateIndex = header >> 12 & 15, rateIndex = header >> 10 & 3;
			// version 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5; layer 1 = layer III
			if ((header & 0xffe00000) != 0xffe00000 || version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15
					|| rateIndex == 3) {
				// Not a valid layer III header here, so resynchronise one byte further on.
				pos++;
				continue;
			}
			boolean v1 = version == 3, mono = (header >> 6 & 3) == 3;
			int bitrate = (v1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex];
			int sampleRate = SAMPLE_RATES_V1[rateIndex] >> (v1 ? 0 : version == 2 ? 1 : 2);
			// For example, MPEG-1 at 128 kbps and 44100 Hz gives 144000*128/44100 = 417 bytes,
			// plus one padding byte when bit 9 is set.
			int frameLen = (v1 ? 144000 : 72000) * bitrate / sampleRate + (header >> 9 & 1);
			if (pos + frameLen > len) break;
			// Side info follows the 4-byte header, or comes two CRC bytes later when the
			// protection bit is 0.
			int side = pos + ((header & 0x10000) == 0 ? 6 : 4);
			int sideLen = v1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
			// Only before the first counted frame, a Xing or Info tag right after the side info
			// marks a tag frame, which is skipped without adding a frame.
			if (mNumFrames == 0 && isTagFrame(b, side + sideLen)) {
				pos += frameLen;
				continue;
			}
			// part2_3_length follows main_data_begin, private bits and scfsi; global_gain is 21 bits on
			int granule = v1 ? (mono ? 18 : 20) : (mono ? 9 : 10);
			// A granule whose part2_3_length is 0 counts as gain 0.
			int gain = bits(b, side, granule, 12) == 0 ? 0 : bits(b, side, granule + 21, 8);
			mSampleRate = sampleRate;
			mSamplesPerFrame = v1 ? 1152 : 576;
			mBitrateSum += bitrate;
			addFrame(pos, frameLen, gain);
			pos += frameLen;
			mEndOffset = pos;
		}
	}

	private static boolean isTagFrame(byte[] b, int at) {
		String tag = at + 4 <= b.length ? new String(b, at, 4) : "";
		return tag.equals("Xing") || tag.equals("Info");
	}

	private static int bits(byte[] b, int start, int bit, int count) {
		int value = 0;
		// Reads count bits, most significant first, starting bit bits past the byte at start.
		for (int i = bit; i < bit + count; i++) value = value << 1 | (b[start + i / 8] >> (7 - i % 8) & 1);
		return value;
	}

	@Override
	public String getFiletype() {
		return "MP3";
	}

	@Override
	public int getSamplesPerFrame() {
		return mSamplesPerFrame;
	}

	@Override
	public int getAvgBitrateKbps() {
		return mNumFrames == 0 ? 0 : (int) (mBitrateSum / mNumFrames);
	}

	@Override
	public int getSeekableFrameOffset(int frame) {
		if (frame < 0 || frame > mNumFrames) return -1;
		return frame == mNumFrames ? mEndOffset : mFrameOffsets[frame];
	}
}
