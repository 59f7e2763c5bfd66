package com.galdario.weldatro;

import android.os.Handler;

import java.nio.ShortBuffer;

/**
 * While capture runs, this thread reads Main.recorder (twice Main.sampleRate, mono 16-bit),
 * averages sample pairs down to Main.sampleRate into TuningState's audio buffer and hands each
 * block to the engine. The phase advance, the level and the engine's flags reach Main through
 * its static fields and its uiHandler.
 */
public class AudioInputThread extends Thread
{
	private static final int blockSize = 1024; // samples per block after halving, about 46 ms
	private final short[] raw = new short[blockSize * 2];
	private final short[] block = new short[blockSize];
	private volatile boolean capturing = false;
	private boolean wasCapturing = false;
	private int blockCount;
	private int postedMeasure; // pending measure value already handed to measureStepTask

	public boolean isActive()
	{
		return isAlive();
	}

	public synchronized void startCapture()
	{
		capturing = true;
		notify();
	}

	// Main calls this under audioLock, so no read is running while the recorder is released.
	public synchronized void stopCapture()
	{
		capturing = false;
	}

	private static void post(Handler handler, Runnable r)
	{
		// Keeps at most one copy of each runnable queued.
		handler.removeCallbacks(r);
		handler.post(r);
	}

	@Override
	public void run()
	{
		ShortBuffer samples = TuningState.audioBuffer.asShortBuffer();
		while (true)
		{
			synchronized (this)
			{
				if (!capturing && wasCapturing)
				{
					wasCapturing = false;
					Main.measuring = false;
					Main.progressValue = 0;
					Main m = Main.instanceRef.get();
					if (m != null)
						post(m.uiHandler, m.phaseRunnable);
				}
				try
				{
					while (!capturing)
						wait();
				}
				catch (InterruptedException e)
				{
					return;
				}
				wasCapturing = true;
			}
			int n = 0;
			synchronized (Main.audioLock)
			{
				if (capturing && Main.recorder != null)
				{
					n = Main.recorder.read(raw, 0, raw.length);
					if (n > 1)
						Main.measuring = true;
				}
			}
			if (n > 1)
				processBlock(samples, n / 2);
		}
	}

	private void processBlock(ShortBuffer samples, int len)
	{
		int peak = 0;
		for (int i = 0; i < len; i++)
		{
			int s = (raw[2 * i] + raw[2 * i + 1]) >> 1;
			block[i] = (short) s;
			if (Math.abs(s) > peak)
				peak = Math.abs(s);
		}
		samples.clear();
		samples.put(block, 0, len);
		Main.sampleAccumulator += Main.fftEngine.processAudioBuffer(len, Main.sampleRate);
		Main.blockCounter++;
		// Level for the blush bar: 0 at -60 dB or below, 100 at full scale.
		int level = peak == 0 ? 0 : (int) (100.0 + 100.0 / 3.0 * Math.log10(peak / 32767.0));
		Main.progressValue = level < 0 ? 0 : level;
		Main m = Main.instanceRef.get();
		if (m == null)
			return;
		post(m.uiHandler, m.analysisRunnable);
		// A display tick every 8 blocks (8192 samples, about 0.37 s): 323 ticks are two minutes.
		if ((++blockCount & 7) == 0)
			post(m.uiHandler, m.frameRunnable);
		// The engine sets pendingMeasure when a struck note starts listening (2) or the
		// measurement is complete (3).
		int pending = TuningState.pendingMeasure;
		int mode = TuningState.measureMode;
		if (pending == mode || mode == 0)
			postedMeasure = 0;
		else if (pending != postedMeasure)
		{
			postedMeasure = pending;
			post(m.uiHandler, m.measureStepTask);
		}
	}
}
