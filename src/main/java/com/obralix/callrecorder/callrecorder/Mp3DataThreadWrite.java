/*
 * Encodes 16-bit PCM to MP3 on its own thread, so encoding and disk writes happen off the caller's
 * thread. writeData copies each chunk into a packet taken from the store queue and puts it on the
 * work queue. run polls the work queue, encodes and writes each packet, then returns it to the
 * store queue. setAudioData allocates the queues, encoder, buffer and stream and then starts the
 * thread, so it must run once before writeData.
 */
package com.obralix.callrecorder.callrecorder;

import android.os.Process;
import android.util.Log;

import com.android.misoundrecorder.Lame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Mp3DataThreadWrite extends Thread implements IDataWriter {


  /**
   * Most packets that may wait for encoding. The store queue gets one more (six), so writeData can
   * still take a packet while five are pending.
   */
  private static int MAX_QUEUE_SIZE = 0;
  Lame lameEncoder = null;
  int mSampleRate = 0;
  int mBitRate = 0;
  byte[] mp3buffer = null;
  FileOutputStream out = null;

  ConcurrentLinkedQueue<WavPacket> m_WorkQueue, m_StoreQueue ;
  
  volatile boolean running =false;
  static {
    MAX_QUEUE_SIZE = 5;
  }
	// fill up queue used for storage
  	private void fillStoreQueue(int bufferSize) {
		for (int i = 0; i < MAX_QUEUE_SIZE + 1; i++) {
			final WavPacket wp = new WavPacket();
			wp.buffer = new short[bufferSize];
			wp.readSize = 0;
			m_StoreQueue.add(wp);
		}
	}

  private void releaseResources() {
    try {
      try {
        // flush returns the encoder's remaining frames. The finally block closes the stream and
        // the encoder even when flushing or writing fails.
        int outputMp3buf = lameEncoder.flush(mp3buffer);
        if (outputMp3buf != 0) {
            out.write(mp3buffer, 0, outputMp3buf);
        }
      } finally {
        out.close();

        lameEncoder.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

	@Override
	public void closeFile() {
		Log.i("CallRecorder", "Stoping MP3 Encoder...");
		// Only clears the flag. run encodes the packets still queued, then flushes and closes the
		// file.
		running = false;
	}

  private void showNotificationError() {
  }

	@Override
	public void run() {
	
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		
		while(running || !m_WorkQueue.isEmpty()) {
			
			WavPacket wp = null;
			
			// An empty queue is polled again every 10 ms.
			if ((wp = m_WorkQueue.poll()) == null) {

				try {					
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			// The same array is passed as both the left and the right input.
			int outputMp3buf = lameEncoder.encode(wp.buffer, wp.buffer, wp.readSize, mp3buffer);
			if (outputMp3buf < 0) {
				Log.e("CallRecorder", "Encoder failed to encode");
				// A negative count is an encoder error. break leaves any queued packets unencoded
				// and goes straight to release.
				break;
			} else if (outputMp3buf != 0) {
				try {
					out.write(mp3buffer, 0, outputMp3buf);
				} catch (Exception e) {
					try {
						Log.e("CallRecorder", "Error writing to mp3 file", e);
						showNotificationError();
					} catch (Exception e1) {
						e1.printStackTrace();
					} finally {
						releaseResources();
						Log.i("CallRecorder", "Threaded MP3 Encoder Released");
					}
					return;
				}

			} 
			
			// Put object back in queue
			m_StoreQueue.add(wp);						
			
			
		}	                      
		  
		releaseResources();
		Log.i("CallRecorder", "Threaded MP3 Encoder Released");

	}

	@Override
	public void setAudioData(short format, short numChannels,
			int sampleRate, short bitRate, int numBytes,
			int blockAlign, String mStringFile) {
		this.mSampleRate = sampleRate;
		this.mBitRate = bitRate;


		m_WorkQueue = new ConcurrentLinkedQueue<>();
		m_StoreQueue = new ConcurrentLinkedQueue<>();
		// allocate available objects in store FIFO
		fillStoreQueue(blockAlign);	      
		lameEncoder = new Lame.Builder(mSampleRate, 1, mSampleRate, mBitRate).create();
		
		
	    // With blockAlign 220500, as RecAudio passes at 22050 Hz, this is 7200 + 551250 = 558450
	    // bytes.
	    mp3buffer = new byte[(int) (7200 + (blockAlign * 2 * 1.25))];


		try {
				out = new FileOutputStream(new File(mStringFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try {
				out = new FileOutputStream(new File(mStringFile));
			} catch (FileNotFoundException e1) {
				throw new RuntimeException(e1);
			}
		}

		running = true;
		// Thread.start may run only once, so a second setAudioData call on the same object throws
		// IllegalThreadStateException.
		this.start();
	}

	@Override
	// hands a copy of the samples to the encoder thread
	public void writeData(short[] data, int readSize) {
		WavPacket wPacket;
		if (readSize > 0) {
			try {

				if ( (wPacket = m_StoreQueue.poll()) != null) {

					System.arraycopy(data, 0, wPacket.buffer, 0, readSize);
					wPacket.readSize = readSize;

					// When five packets are already pending, the oldest is moved back to the store
					// unencoded and its audio is dropped. The new chunk then joins the tail.
					if (m_WorkQueue.size()>=MAX_QUEUE_SIZE)
						m_StoreQueue.add( m_WorkQueue.poll() );
					
					m_WorkQueue.add(wPacket);

				} else {
					
					// No free packet is available, so this chunk is dropped.
					Log.d("CallRecorder", "Store queue is empty");	
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}

	@Override
	public void writeHeader() {
	}
}
