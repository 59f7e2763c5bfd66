package com.galdario.weldatro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main listening through the microphone: the engine's readouts, phase display and spectrum trace. */
@RunWith(RobolectricTestRunner.class)
public class ListeningTest
{
	@Test
	public void inTuneSharpAndSilentTones() throws Exception
	{
		ActivityController<Main> c = AppRun.firstRun(440, 2000);
		Main m = c.get();
		TextView readout = m.findViewById(R.id.rightStatusBottom);
		AppRun.idle(800);
		assertEquals(0, Float.parseFloat(readout.getText().toString().replace("\u00a2", "")), 0.2);
		int acc = Main.phaseAccumulator;
		AppRun.idle(1000);
		assertEquals(0, (short) (Main.phaseAccumulator - acc), 100); // stands still
		// The trace's peak sits on the red target line at 440 Hz, the value the panel keeps is 440 Hz
		View sp = m.findViewById(R.id.spectrumDisplay);
		Bitmap bm = Bitmap.createBitmap(sp.getWidth(), sp.getHeight(), Bitmap.Config.ARGB_8888);
		sp.draw(new Canvas(bm));
		int w = bm.getWidth(), h = bm.getHeight(), top = h, peakX = -1;
		double red = 0, reds = 0;
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++) {
				int p = bm.getPixel(x, y);
				if (p == 0xffff5050) { red += x; reds++; }
				if (p == 0xff000000 && y > h / 5 && y < top) { top = y; peakX = x; }
			}
		assertTrue(reds > 0 && top < h / 3);
		assertEquals(red / reds, peakX, 4);
		assertEquals(440, TuningState.spectrumCache, 0.3);

		AppRun.tone(440 * Math.pow(2, 10 / 1200.0), 2000, 0); // 10 cents sharp
		AppRun.idle(800);
		assertEquals(10, Float.parseFloat(readout.getText().toString().replace("\u00a2", "")), 0.2);
		acc = Main.phaseAccumulator;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(46)); // one poll
		// 2.54 Hz over a 1024-sample block at 22050/s: 0.118 turn forward
		assertEquals(7744, (Main.phaseAccumulator - acc) & 0xffff, 400);

		AppRun.tone(0, 0, 0);
		AppRun.idle(800);
		acc = Main.phaseAccumulator;
		AppRun.idle(600);
		assertEquals(acc, Main.phaseAccumulator);
		assertEquals("", readout.getText().toString());
		assertEquals("A4", ((TextView) m.findViewById(R.id.currentNote)).getText().toString());
		Thread.sleep(500); // blocks analysed while Main's looper stands
		assertEquals(0, Main.fftEngine.GetPitch(63));
		c.pause().stop().destroy();
	}
}
