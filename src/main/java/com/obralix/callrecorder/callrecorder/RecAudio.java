/*
 * Records call audio with AudioRecord on its own thread and streams the samples to an IDataWriter
 * chosen from the file extension. run needs the path from loadSettings and the Context from the
 * one-argument constructor. It picks an audio source by API level and device, builds and starts
 * the recorder through a chain of fallbacks, reads until isRecording drops to zero or below, and
 * ends in releaseResources. close lowers isRecording and waits for the done flag that
 * releaseResources sets. recorder and isRecording are static, so every instance shares them.
 */
package com.obralix.callrecorder.callrecorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.misoundrecorder.Lame;
import com.appstar.naudio.Conf;
import com.obralix.callrecorder.utils.Utils;

public class RecAudio extends Thread {

	public static final int ANALYTICS_MAX_BYTE_SIZE_PER_FILE_DEFAULT = 22050;
	private int audioSource = MediaRecorder.AudioSource.MIC;
	/**
	 * Default rate. findAudioRecord and the fallbacks in run may change it.
	 */
	private int sampleRate = 22050;     //44100 for music
	private boolean isUsingFX = true;
	private boolean isSpecDevices = false;
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private static int MIN_SIZE_MULTIPLIER = 2;
	private static final String TAG = "CallRecorder";
	/**
	 * Size from AudioRecord.getMinBufferSize. run passes it to read as a sample count.
	 */
	private int minBufferSize;
	/**
	 * Shared by every instance. run returns at once if it is above zero, and otherwise raises it
	 * by one under the class lock. The read loop continues only while it is above zero, and close
	 * sets it to -1.
	 */
	public static volatile int isRecording = -1;

	private static AudioRecord recorder = null;
	public static final int bitRate = 16;
	public static String USE_SOUND_FX = "USE_SOUND_FX";
	IDataWriter dataWriter;
	private String m_filePath;
	/**
	 * Set by releaseResources and by the last failed fallback in run. close polls it.
	 */
	private volatile boolean done = false;
	private Context m_c;


	/**
	 * Synchronous MP3 writer. A missing native library or an unopenable file leaves dataWriter
	 * null, and run then broadcasts showDialogAleft instead of recording.
	 */
	private void prepareSyncMp3Writer(int blockAlign) {

		try {

			dataWriter = new Mp3DataWrite();
			dataWriter.setAudioData((short) 1, (short) 1, sampleRate,
					(short) bitRate, 1000000, blockAlign, m_filePath);

		} catch (UnsatisfiedLinkError | RuntimeException e) {

			e.printStackTrace();
			dataWriter = null;
		}

	}

	/**
	 * Threaded MP3 writer used by run. Its encoder thread starts inside setAudioData, and the same
	 * failures leave dataWriter null.
	 */
	private void prepareMp3Writer(int blockAlign) {

		try {

			dataWriter = new Mp3DataThreadWrite();
			dataWriter.setAudioData((short) 1, (short) 1, sampleRate,
					(short) bitRate, 1000000, blockAlign, m_filePath);

		} catch (UnsatisfiedLinkError | RuntimeException e) {

			e.printStackTrace();
			Log.d("prepareMp3Writer", "prepareMp3Writer error: " + e.getLocalizedMessage());
			dataWriter = null;

		}

	}

	/**
	 * setAudioData must precede writeHeader, and the header is written before any data. A
	 * RuntimeException from either leaves dataWriter null.
	 */
	private void prepareWavWriter(int blockAlign) {

		dataWriter = new WavDataWrite();

		try {
			dataWriter.setAudioData(WavDataWrite.FORMAT_PCM, (short) 1, sampleRate, (short) bitRate,
					1000000, blockAlign, m_filePath);

			dataWriter.writeHeader();
		} catch (RuntimeException e) {
			e.printStackTrace();
			dataWriter = null;
		}
	}

	/**
	 * Loads the LAME library only when initRes is 0. Any other value returns true without loading,
	 * and false means the native library could not be linked.
	 */
	public boolean loadLame(int initRes) {
		if (initRes == 0) {
			try {
				Lame.loadLibrary();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;

	}


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void restartRecording(int blockAlign) {

		try {
			if (recorder != null) {
				recorder.release();
				recorder = null;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
				audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION ;
			} else {
				audioSource = MediaRecorder.AudioSource.VOICE_CALL;
			}
			recorder = new AudioRecord(audioSource, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					blockAlign * MIN_SIZE_MULTIPLIER);
			// Conf.setArecord is always called before startRecording and setArecord2 after it,
			// here and in run. The fx check here reads the preference again instead of using the
			// cached isUsingFX.
			if((Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) && getUseFx()) {


				try {
					Conf.getInstance().setArecord(recorder, recorder
							.getAudioSessionId(), 0);
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

			recorder.startRecording();
			if((Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) && getUseFx()) {
				try {
					Conf.getInstance().setArecord2();
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			recorder.getRecordingState();

		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (recorder != null) recorder.release();
				audioSource = MediaRecorder.AudioSource.MIC;
				recorder = new AudioRecord(audioSource, sampleRate,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, blockAlign
						* MIN_SIZE_MULTIPLIER);
				recorder.startRecording();
				recorder.getRecordingState();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
	}

	public void close() {
		Log.i(TAG, "Trying to STOP recording");
		int count = 0;

		// Lowers the flag so run's read loop ends, and waits up to 20 x 50 ms = 1 s for run to
		// finish. Releases from this thread only when no recording thread is running.
		isRecording = -1;
		while (!done && count++ < 20) {
			try {
				Log.d(TAG, "SLEEPING, WAITING...");
				Thread.sleep(50);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (!done && !isAlive()) {
			Log.e(TAG, "Audio IN Close, done is still false");
			releaseResources();
		}
		Log.d(TAG, "DONE");

	}

	/**
	 * Tried in this order, so 22050 Hz, 16-bit, mono is the first combination findAudioRecord
	 * attempts.
	 */
	private static int mSampleRates[] = new int[] { 22050, 44100, 11025, 8000 };
	private static short audioFormats[] = new short[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT };
	private static short channelConfigs[] = new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO };

	/**
	 * Tries each of the 4 rates, 2 formats and 2 channel layouts, 16 combinations in all, on the
	 * given source. It returns the first recorder that reaches STATE_INITIALIZED and copies its
	 * settings into the fields. Recorders that fail are released, exceptions are logged, and null
	 * means no combination worked.
	 */
	public AudioRecord findAudioRecord(int source) {
		AudioRecord recorder;
		for (int rate : mSampleRates) {
			for (short audioFormat : audioFormats) {
				for (short channelConfig : channelConfigs) {
					try {
						int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

						if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
							recorder = new AudioRecord(source, rate, channelConfig, audioFormat,
									bufferSize);
							if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
								this.audioSource = source;
								sampleRate = rate;
								this.channelConfig = channelConfig;
								this.audioFormat = audioFormat;
								minBufferSize = bufferSize;
								return recorder;
							}
							recorder.release();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return null;
	}

	RecAudio(){
	}

	/**
	 * The fx preference and the device check are read once here, so run does not see later
	 * changes.
	 */
	RecAudio(Context c) {
		this.m_c = c;
		isUsingFX = getUseFx();
		isSpecDevices = Utils.isSpecDevice(m_c);
	}
	public boolean getUseFx() {
		SharedPreferences mPref =PreferenceManager.getDefaultSharedPreferences(m_c);
		return mPref.getBoolean(USE_SOUND_FX, true);
	}
	public void loadSettings(String filePath) {
		this.m_filePath = filePath;
	}

	/**
	 * Turns off both recording parameters, stops the recorder only if it initialized, releases it,
	 * closes the writer and sets done for close. For Mp3DataThreadWrite, closeFile only clears its
	 * flag, so the MP3 file may still be written after done is set.
	 */
	public void releaseResources() {

		Log.i(TAG, "Recording file closed");

		AudioManager am = (AudioManager) m_c.getSystemService(Context.AUDIO_SERVICE);

		am.setParameters("VOICE_RECORDING_MODE=OFF");
		am.setParameters("INCALL_RECORDING_MODE=OFF");

		if (recorder != null) {

			try {

				if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
					recorder.stop();
				recorder.release();
				recorder = null;


			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			if (dataWriter != null)
				dataWriter.closeFile();

		} catch (Exception e) {
			e.printStackTrace();
		}

		done = true;

	}

	@Override
	@SuppressLint("NewApi")
	public void run() {
		synchronized (RecAudio.class) {
			// Returns before touching the shared recorder when isRecording is already above zero.
			if (isRecording > 0) return;
			isRecording++;
		}
		done = false;

		minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
				audioFormat);

		// At 22050 Hz this is 22050 * 2 * 5 = 220500 samples. That value sizes the read buffer and
		// is passed to the writer as blockAlign.
		int blockSize = sampleRate * 2 * 5;
		short[] audioBuffer = new short[blockSize];
		int readSize = 0;



		// Any path containing .mp3 gets the threaded MP3 writer. Every other path gets
		// WavDataWrite.
		if (m_filePath.contains(".mp3")) {
			prepareMp3Writer(blockSize);
		} else {
			prepareWavWriter(blockSize);
		}

		// AudioRecord buffer size in bytes, twice the reported minimum.
		int limit = minBufferSize * MIN_SIZE_MULTIPLIER;

		try {


			// On M and later the VOICE_COMMUNICATION source is used. Earlier versions use it only on
			// devices flagged by isSpecDevice.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
				audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION ;
			} else {
				audioSource = isSpecDevices?MediaRecorder.AudioSource.VOICE_COMMUNICATION:MediaRecorder.AudioSource.VOICE_CALL ;
			}

			try {
				// If the constructor throws, MIC is tried with the same rate, channels and buffer.
				recorder = new AudioRecord(audioSource, sampleRate,
						channelConfig, AudioFormat.ENCODING_PCM_16BIT, limit);

			} catch (Exception e) {

				e.printStackTrace();
				try {

					audioSource = MediaRecorder.AudioSource.MIC;
					recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
							channelConfig, AudioFormat.ENCODING_PCM_16BIT, limit);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}

			// Conf runs from M onward only when the fx preference is on, and before M only on
			// devices flagged by isSpecDevice.
			if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (isUsingFX)) || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (isSpecDevices))) {

				try {
					Conf.getInstance().setArecord(recorder, recorder.getAudioSessionId(), 0);
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			recorder.startRecording();


			if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (isUsingFX)) || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (isSpecDevices))) {

				try {
					Conf.getInstance().setArecord2();
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			// The fallback chain tries MIC at 22050 Hz mono 16-bit, then a scan of sources 0 to 6,
			// then DEFAULT. If the scan finds nothing, recorder is null and the startRecording
			// call on it throws, which leads to the DEFAULT attempt.
			e.printStackTrace();
			try {
				if (recorder != null) recorder.release();
				audioSource = MediaRecorder.AudioSource.MIC;
				sampleRate = mSampleRates[0];
				channelConfig = channelConfigs[0];
				audioFormat = audioFormats[0];

				minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
						channelConfig, audioFormat);
				recorder = new AudioRecord(audioSource, sampleRate,
						channelConfig, audioFormat, minBufferSize
						* MIN_SIZE_MULTIPLIER);

				if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
					if (recorder != null) recorder.release();

					// Stops at the first source whose scan returns an initialized recorder.
					for (int source = 0; source < 7 && ( recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED); source++)//try more source
					{

						try {
							recorder = findAudioRecord(source);//this return state_initialized or null
						} catch (Exception e1) {
							e1.printStackTrace();
						}

					}
				}


				if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (isUsingFX)) || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (isSpecDevices))) {
					try {
						Conf.getInstance().setArecord(recorder, recorder.getAudioSessionId(), 0);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				recorder.startRecording();
				if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (isUsingFX)) || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (isSpecDevices))) {

					try {
						// In the fallbacks, setArecord2 runs only while isRecording is above zero.
						if (isRecording > 0)
							Conf.getInstance().setArecord2();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}

			} catch (Exception e1) {
				try {
					e1.printStackTrace();

					if (recorder != null) recorder.release();
					audioSource = MediaRecorder.AudioSource.DEFAULT;
					sampleRate = mSampleRates[0];
					channelConfig = channelConfigs[0];
					audioFormat = audioFormats[0];

					minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
							channelConfig, audioFormat);

					recorder = new AudioRecord(audioSource, sampleRate,
							channelConfig, audioFormat, minBufferSize
							* MIN_SIZE_MULTIPLIER);


					if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (isUsingFX)) || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (isSpecDevices))) {
						try {
							Conf.getInstance().setArecord(recorder, recorder
									.getAudioSessionId(), 0);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					recorder.startRecording();
					if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (isUsingFX)) || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (isSpecDevices))) {
						try {
							if (isRecording > 0)
								Conf.getInstance().setArecord2();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}


				} catch (Exception e2) {
					// Every fallback failed. done is set, and run still reaches the broadcast
					// check below and releaseResources.
					done = true;
					e2.printStackTrace();
				}

			}
		}
		try {
			// The broadcasts tell the UI whether recording started. Any exception while reading
			// or writing ends the loop, is logged, turns the notification off and falls through
			// to release.
			if (dataWriter != null && recorder != null && recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
				Intent i = new Intent();
				i.setAction("showNotificationOn");
				m_c.sendBroadcast(i);

				while (isRecording > 0) {
					// read returns the number of samples or a negative error code. Only positive
					// counts reach the writer, and an error just leads to the next read.
					readSize = recorder.read(audioBuffer, 0, minBufferSize);
					if (readSize > 0) {
						dataWriter.writeData(audioBuffer, readSize);
					}
				}

			} else {
				Intent i = new Intent();
				i.setAction("showDialogAleft");
				m_c.sendBroadcast(i);

			}
		} catch (Exception e) {
			Log.e(TAG, "Recording failed", e);
			m_c.sendBroadcast(new Intent("showNotificationOff"));
		}


		// Runs after a normal stop, after a failed start and after a read or write exception.
		releaseResources();

		System.out.print("end recording");
	}
}
