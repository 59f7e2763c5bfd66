/*
 * Records mono 16-bit audio on a background thread and times the reads. The constructor opens and
 * starts the recorder, and run then reads from it into TuningState.audioBuffer until stopRecording
 * asks it to end. Each setEndMode call starts a 512-read window whose summed timing becomes the
 * base or the end snapshot, and isReady reports when that window is done. computeRate compares the
 * two snapshots. The stop, finish, reset and ready flags are shared under the thread object's
 * lock.
 */
package com.galdario.weldatro;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

public class AudioCaptureThread extends Thread
{

	AudioCaptureThread()
	{
		// The device must open at exactly twice Main.sampleRate with a valid buffer size, raised
		// to at least 32768; otherwise construction throws IllegalThreadStateException.
		int ms = Main.sampleRate * 2;
		int minBytes = AudioRecord.getMinBufferSize(ms,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minBytes < 1)
			throw new IllegalThreadStateException();
		minBytes = (minBytes > 32768) ? minBytes : 32768; // safety margin
		recorder = new AudioRecord(Main.unprocessedMic ? 
			MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC,
			ms, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT, minBytes);
		if (recorder.getSampleRate() != ms) {
			recorder.release();
			throw new IllegalThreadStateException();
		}
		recorder.startRecording();
	}

	public boolean isReady()
	{
		synchronized (this)
		{
			return ready;
		}
	}

	public double computeRate()
	{
		// compute current sample rate
		double d;
		if (endCount == baseCount)
			return 0;
		// Each snapshot sums 512 elapsed times, so shifting right by 9 gives their mean in
		// milliseconds. Dividing by the reads between the snapshots gives milliseconds per read.
		d = ((endElapsed - baseElapsed) >> 9);
		return d / (endCount - baseCount);
	}

	public void stopRecording()
	{
		synchronized (this)
		{
			stopRequested = true;
		}
		interrupt();
		// wait for thread to respond & exit
		while (true)
		{
			synchronized (this)
			{
				if (finished == true)
					break;
			}
			Thread.yield();
		}
		// The recorder is released only after run has set finished, so no read runs against a
		// released recorder.
		if (recorder != null)
		{
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	public void setEndMode(boolean whichEnd)
	{
		endMode = whichEnd;
		synchronized (this)
		{
			resetRequested = true;
		}
	}

	@Override
	public void run()
	{
		long now;
		int bytesread;
		long elapsed;

		while (true)
		{
			synchronized (this)
			{
				if (stopRequested)
					break;
			}
			try
			{
				bytesread = recorder.read(TuningState.audioBuffer, 4096);
				if (bytesread > 0)
				{
					++readCount;
					now = SystemClock.uptimeMillis();
					if (!started)
					{
						started = true;
						startTime = now;
					}
					elapsed = now - startTime;
					synchronized (this)
					{
						if (resetRequested)
						{
							resetRequested = false;
							framesLeft = 512;
							elapsedTotal = 0;
							ready = false;
						}
					}
					if (framesLeft > 0)
					{
						elapsedTotal += elapsed;
						--framesLeft;
						if (framesLeft == 0)
						{
							if (endMode)
							{
								endCount = readCount;
								endElapsed = elapsedTotal;
							}
							else
							{
								baseCount = readCount;
								baseElapsed = elapsedTotal;
							}
							synchronized (this)
							{
								ready = true;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				break;
			}
		}
		synchronized (this)
		{
			finished = true;
		}
	}

	private long startTime;
	private long elapsedTotal;
	private long baseElapsed;
	private long endElapsed;
	private int readCount;
	private int baseCount;
	private int endCount;
	private AudioRecord recorder;
	private boolean stopRequested = false;
	private boolean finished = false;
	public int framesLeft;
	private boolean resetRequested = false;
	private boolean ready = false;
	private boolean endMode = false;
	private boolean started = false;
}
