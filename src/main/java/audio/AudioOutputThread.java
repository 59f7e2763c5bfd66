package audio;

import android.media.AudioTrack;

import com.galdario.weldatro.Main;
import com.galdario.weldatro.TuningState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The sound generator: while playback runs, writes a square wave at the current note and
 * partial's target frequency into Main.tonePlayer, following note changes block by block.
 */
public class AudioOutputThread extends Thread
{
	private static final int blockSize = 1024; // samples per write, about 46 ms
	private static final short amplitude = 8000;
	private final ByteBuffer block = ByteBuffer.allocateDirect(blockSize * 2).order(ByteOrder.nativeOrder());
	private volatile boolean playing = false;
	private float frequency = 0.0F;
	private int phaseStep; // in 1/2^32 of a turn per sample
	private int phase;

	public synchronized void startPlayback()
	{
		playing = true;
		frequency = 0.0F; // the stream start reset the engine's generator: tell it again
		notify();
	}

	// Returns only after a write in progress has ended, so the player can then be released.
	public void stopPlayback()
	{
		playing = false;
		synchronized (block)
		{
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				try
				{
					while (!playing)
						wait();
				}
				catch (InterruptedException e)
				{
					return;
				}
				float f = TuningState.stretchFactor;
				if (f != frequency)
				{
					frequency = f;
					Main.fftEngine.CalcPhaseIncrement(f, Main.sampleRateActual);
					phaseStep = (int) (long) (f / Main.sampleRateActual * 4294967296.0);
				}
				block.clear();
				for (int i = 0; i < blockSize; i++)
				{
					block.putShort(phase < 0 ? (short) -amplitude : amplitude);
					phase += phaseStep;
				}
				block.flip();
			}
			synchronized (block)
			{
				if (playing)
					Main.tonePlayer.write(block, blockSize * 2, AudioTrack.WRITE_BLOCKING);
			}
		}
	}
}
