/*
 * Drives Main through the calibration that Settings offers, and through the lock button, while
 * AppRun feeds a synthetic tone shifted by a chosen number of cents from 440 Hz. calibrate sets
 * the tone, opens Settings and picks the calibration and its 440 Hz choice, then returns to Main
 * and polls up to 10 s for the result dialog. offsetIn reads the cents out of that dialog's
 * message. The tests compare the reported offset, the calibrated rate shown in About, and the
 * locked offset with the injected shift. Main.sampleRateActual is static and changed by an
 * accepted calibration, so that test restores it.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings' "Do a calibration" at 440 Hz: Main locks onto the reference and offers the result. The
 * lock button alone locks Main's offset onto the tone heard (no calibration is offered then).
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest
{
	/** Calibrates at 440 Hz from Main's settings button with the reference sent cents off; the offer. */
	static AlertDialog calibrate(ActivityController<Main> c, double cents)
	{
		// The cents shift becomes a frequency ratio 2^(cents/1200); e.g. -5 cents gives about
		// 438.73 Hz.
		AppRun.tone(440 * Math.pow(2, cents / 1200), 8000, 0);
		c.get().findViewById(R.id.settingsButton).performClick();
		ActivityController<Settings> sc = MeasureTest.open(c, Settings.class, 500);
		ShadowActivity.IntentForResult toSettings = MeasureTest.last;
		sc.get().getListView().performItemClick(null, 15, 15); // "Do a calibration"
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 440 Hz
		ShadowLooper.idleMainLooper();
		AlertDialog begin = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ready to calibrate?", shadowOf(begin).getTitle().toString());
		begin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(sc.get().isFinishing());
		// Hands Settings' result back to Main, where the measurement then runs.
		MeasureTest.back(c, toSettings, sc.get());
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			AppRun.idle(200);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The begin dialog stays latest until Main shows another, so the loop waits for a
			// different dialog that is showing.
			if (d != begin && d.isShowing()) {
				assertEquals("Accept Calibration?", shadowOf(d).getTitle().toString());
				return d;
			}
		}
		throw new AssertionError("no calibration result");
	}

	static float offsetIn(AlertDialog d)
	{
		// Keeps the number between " was " and " cents", e.g. a message containing "was -4.9
		// cents" gives -4.9.
		return Float.parseFloat(shadowOf(d).getMessage().toString().replaceAll(".* was (-?[0-9.]+) cents.*", "$1"));
	}

	@Test
	public void steadyReferenceGivesZeroOffset()
	{
		ActivityController<Main> c = MeasureTest.start();
		assertEquals(0, offsetIn(calibrate(c, 0)), 0.3);
		c.pause().stop().destroy();
	}

	@Test
	public void flatReferenceAcceptedGivesCalibratedRateInAbout()
	{
		ActivityController<Main> c = MeasureTest.start();
		AlertDialog d = calibrate(c, -5);
		assertEquals(-5, offsetIn(d), 0.3);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		c.get().findViewById(R.id.settingsButton).performClick();
		ActivityController<Settings> sc = MeasureTest.open(c, Settings.class, 500);
		sc.get().getListView().performItemClick(null, 20, 20); // About
		About a = MeasureTest.open(sc, About.class, 500).get();
		String shown = ((TextView) a.findViewById(R.id.samRate)).getText().toString();
		float rate = Float.parseFloat(shown.replace("Calibrated sample rate = ", ""));
		// 22050 × 2^(5/1200) ≈ 22113.8: a reference heard 5 cents flat puts the calibrated rate
		// higher by the same ratio.
		assertEquals(22050 * Math.pow(2, 5 / 1200.0), rate, 10); // 0.29% above 22050
		c.pause().stop().destroy();
		Main.sampleRateActual = 22050; // as on a device never calibrated, for the tests that follow
	}

	@Test
	public void lockButtonLocksOffsetOntoTone()
	{
		ActivityController<Main> c = MeasureTest.start();
		Main m = c.get();
		AppRun.tone(440 * Math.pow(2, -5 / 1200.0), 8000, 0); // A4 sounding 5 cents flat
		m.findViewById(R.id.lockButton).performClick();
		AppRun.idle(3000);
		assertEquals("Locking", MeasureTest.text(m.findViewById(R.id.leftStatusTop)));
		// Within 0.3 cents of the injected -5.
		assertEquals(-5, TuningState.centsOffset, 0.3);
		m.findViewById(R.id.lockButton).performClick(); // unlocked, the offset found stays
		AppRun.idle(500);
		// After "Offset", one or more spaces, then a minus and 4.7 to 5.3.
		assertTrue(MeasureTest.text(m.findViewById(R.id.offset)).matches("Offset +-(4\\.[7-9]|5\\.[0-3]).*"));
		c.pause().stop().destroy();
	}
}
