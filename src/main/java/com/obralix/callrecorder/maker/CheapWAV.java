/*
 * Parses a RIFF/WAVE file chunk by chunk until the data chunk, taking channels and rate from the
 * fmt chunk. It then cuts the samples into frames of 1024 per channel, each recorded by byte
 * offset, length and RMS gain. writeHeader puts a 44-byte header before the frames that
 * CheapSoundFile copies out.
 */
package com.obralix.callrecorder.maker;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 16-bit PCM WAV reader: frames of 1024 samples, gain = RMS of the frame. Written files get a
 * 44-byte header (as WavDataWrite writes) followed by exactly the kept samples.
 */
class CheapWAV extends CheapSoundFile {
	private static final int SAMPLES_PER_FRAME = 1024;
	private int mChannels;

	@Override
	void readFile(File file) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			byte[] chunk = new byte[12];
			in.readFully(chunk);
			if (!new String(chunk, 0, 4).equals("RIFF") || !new String(chunk, 8, 4).equals("WAVE")) {
				throw new IOException("Not a WAV file");
			}
			long pos = 12;
			int dataLen = -1;
			while (dataLen < 0) {
				in.readFully(chunk, 0, 8);
				String id = new String(chunk, 0, 4);
				int size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				pos += 8;
				if (id.equals("data")) {
					// A recording that was never closed still carries the writer's placeholder size.
					dataLen = (int) Math.min(size & 0xffffffffL, file.length() - pos);
				} else {
					// Chunk sizes are little-endian, and an odd-sized chunk carries one pad byte,
					// hence size + (size & 1).
					byte[] body = new byte[size + (size & 1)];
					in.readFully(body);
					pos += body.length;
					if (id.equals("fmt ")) {
						ByteBuffer fmt = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
						mChannels = fmt.getShort(2);
						mSampleRate = fmt.getInt(4);
						// Format tag 1 is PCM and bits per sample must be 16; anything else stops
						// the read.
						if (fmt.getShort(0) != 1 || fmt.getShort(14) != 16) throw new IOException("Only 16-bit PCM WAV is supported");
					}
				}
			}
			// Stereo gives 1024*2*2 = 4096 bytes per frame; the last frame may be shorter.
			int frameBytes = SAMPLES_PER_FRAME * 2 * mChannels;
			byte[] buffer = new byte[frameBytes];
			for (int off = 0; off < dataLen && keepGoing((double) off / dataLen); off += frameBytes) {
				int n = Math.min(frameBytes, dataLen - off);
				in.readFully(buffer, 0, n);
				long sum = 0;
				for (int i = 0; i + 1 < n; i += 2) {
					// Little-endian signed 16-bit: the high byte keeps its sign through the shift.
					// Channels are summed together.
					int sample = (buffer[i] & 0xff) | buffer[i + 1] << 8;
					sum += sample * sample;
				}
				// RMS over n/2 samples, at least one; samples all at ±1000 give sqrt(1000000) =
				// 1000. The offset adds the data chunk's start.
				addFrame((int) pos + off, n, (int) Math.sqrt(sum / Math.max(1, n / 2)));
			}
		} finally {
			in.close();
		}
	}

	@Override
	protected void writeHeader(OutputStream out, long dataBytes) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
		header.put("RIFF".getBytes()).putInt((int) dataBytes + 36).put("WAVEfmt ".getBytes()).putInt(16);
		header.putShort((short) 1).putShort((short) mChannels).putInt(mSampleRate).putInt(mSampleRate * mChannels * 2);
		header.putShort((short) (mChannels * 2)).putShort((short) 16).put("data".getBytes()).putInt((int) dataBytes);
		out.write(header.array());
	}

	@Override
	public String getFiletype() {
		return "WAV";
	}

	@Override
	public int getSamplesPerFrame() {
		return SAMPLES_PER_FRAME;
	}

	@Override
	public int getAvgBitrateKbps() {
		return mSampleRate * mChannels * 16 / 1000;
	}
}
