/*
 * Checks the tone generator end to end: a listener on the shadow AudioTrack copies each written
 * buffer into a shared stream, and playedHz measures the pitch of what arrived since its previous
 * call. The test compares that pitch with the frequency label, moves the note up an octave, and
 * finally stops the speaker and checks that no more audio is written.
 */
package com.galdario.weldatro;

import android.media.AudioTrack;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The sound generator: the speaker button plays the shown note into the AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
	/**
	 * Filled by the audio listener and emptied by playedHz; both lock on it.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();

	/** Frequency of the 16-bit tone written since the last call, from its rising zero crossings. */
	private double playedHz()
	{
		byte[] b;
		// Copy and reset under one lock so no buffer is lost between them.
		synchronized (played) {
			b = played.toByteArray();
			played.reset();
		}
		int first = -1, last = -1, n = 0;
		for (int i = 2048 * 2; i + 3 < b.length; i += 2) { // skips the blocks made before the change
			short s0 = (short) (b[i] & 0xff | b[i + 1] << 8), s1 = (short) (b[i + 2] & 0xff | b[i + 3] << 8);
			if (s0 < 0 && s1 >= 0) {
				if (first < 0) first = i;
				last = i;
				n++;
			}
		}
		// n rising crossings span n-1 cycles over (last-first)/2 samples: 11 crossings 1000 bytes
		// apart give 10 cycles in 500 samples, that is sampleRate/50 Hz.
		return (n - 1) * 2.0 * Main.sampleRate / (last - first);
	}

	private static float shownHz(Main m)
	{
		return Float.parseFloat(((TextView) m.findViewById(R.id.freq)).getText().toString().replace("Hz.", "").trim());
	}

	@Test
	public void speakerPlaysTheShownNote() throws Exception
	{
		ShadowAudioTrack.OnAudioDataWrittenListener l = (AudioTrack t, byte[] data, android.media.AudioFormat f) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
			try {
				Thread.sleep(10); // the shadow does not block: keep about real time
			} catch (InterruptedException ignored) {
			}
		};
		ShadowAudioTrack.addAudioDataListener(l);
		ActivityController<Main> c = AppRun.firstRun(0, 0);
		Main m = c.get();
		m.findViewById(R.id.speakerButton).performClick();
		AppRun.idle(600);
		assertEquals(440.0, shownHz(m), 0.01);
		assertEquals(440.0, playedHz(), 0.5);
		View sp = m.findViewById(R.id.spectrumDisplay);
		float x = sp.getWidth() * 0.75F, y = sp.getHeight() * 0.25F;
		AppRun.touch(sp, x, y, x, y); // upper right quarter: +12
		// Discards the audio written before the octave change.
		playedHz();
		AppRun.idle(600);
		assertEquals("A5", ((TextView) m.findViewById(R.id.currentNote)).getText().toString());
		assertEquals(880, shownHz(m), 3);
		assertEquals(shownHz(m), playedHz(), 0.5);
		m.findViewById(R.id.speakerButton).performClick();
		assertNull(Main.tonePlayer);
		playedHz();
		AppRun.idle(300);
		assertEquals(0, played.size());
		// Removes the listener registered on the ShadowAudioTrack class.
		ShadowAudioTrack.removeAudioDataListener(l);
		c.pause().stop().destroy();
	}
}
