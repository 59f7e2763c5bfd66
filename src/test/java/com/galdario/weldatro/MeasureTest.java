package com.galdario.weldatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The ruler button measures a struck note's inharmonicity; IHRes shows and stores it. */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest
{
	static ShadowActivity.IntentForResult last; // the request of the screen opened last

	/** Waits (real time, idling the looper) for the next activity a starts for a result. */
	static ShadowActivity.IntentForResult started(Activity a, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		ShadowActivity.IntentForResult r;
		while ((r = shadowOf(a).getNextStartedActivityForResult()) == null && System.currentTimeMillis() < end)
			AppRun.idle(100);
		return r;
	}

	/** The screen from's activity starts, as the system runs it: from pauses, the screen is built. */
	static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> cls, long ms)
	{
		last = started(from.get(), ms);
		assertEquals(cls.getName(), last.intent.getComponent().getClassName());
		from.pause().stop();
		return Robolectric.buildActivity(cls, last.intent).setup();
	}

	/** The screen opened by r finishes: its result goes back to to, which resumes. */
	static void back(ActivityController<?> to, ShadowActivity.IntentForResult r, Activity screen)
	{
		to.restart();
		shadowOf(to.get()).receiveResult(r.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		to.resume();
	}

	/** A fresh start of the app from the launcher (Main reloads its preferences), in silence. */
	static ActivityController<Main> start()
	{
		TuningState.prefsLoaded = false;
		TuningState.currentNote = 48; // as on a first run: these statics outlive a test
		AppRun.tone(0, 0, 0);
		return AppRun.startMain();
	}

	static String text(TextView v)
	{
		return v.getText().toString();
	}

	/** Measures what the microphone hears at the current note with the ruler button: IHRes opens. */
	static IHRes measure(ActivityController<Main> c)
	{
		c.get().findViewById(R.id.measureButton).performClick();
		AlertDialog q = ShadowAlertDialog.getLatestAlertDialog();
		if (q != null && q.isShowing() && "Add measurement?".equals(shadowOf(q).getTitle().toString()))
			q.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return open(c, IHRes.class, 8000).get();
	}

	/** Measures a piano-like tone at the current note with the ruler button and saves it in IHRes. */
	static float measureAndSave(ActivityController<Main> c, double hz, double b)
	{
		AppRun.tone(hz, 6000, b);
		IHRes ih = measure(c);
		ih.findViewById(R.id.save).performClick();
		back(c, last, ih);
		return Main.fftEngine.GetIHConstantValue(TuningState.currentNote);
	}

	@Test
	public void rulerMeasuresPianoToneAndSaveStoresConstant()
	{
		ActivityController<Main> c = start();
		Main m = c.get();
		m.findViewById(R.id.measureButton).performClick();
		AlertDialog q = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add measurement?", shadowOf(q).getTitle().toString()); // Average.tun has its model
		q.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull("silence measures nothing", started(m, 2000));
		assertEquals("(trigger?)", text(m.findViewById(R.id.leftStatusBottom)));

		double b = 0.001; // IH constant 600 log2(1 + B) = 0.864
		AppRun.tone(440, 6000, b);
		IHRes ih = open(c, IHRes.class, 8000).get();
		assertEquals(112, last.requestCode);
		float con = Float.parseFloat(text(ih.findViewById(R.id.ihCon)).replace("IH.Con = ", ""));
		assertEquals(600 * Math.log(1 + b) / Math.log(2), con, 0.03);
		assertEquals("For: A4", text(ih.findViewById(R.id.forNote)));
		LinearLayout rows = ih.findViewById(R.id.listLayout);
		for (int n = 1; n <= 8; n++) { // partial n of the tone lies 600 log2(1 + B n^2) cents above n f0
			String t = text((TextView) ((LinearLayout) rows.getChildAt(n - 1)).getChildAt(1));
			assertEquals(600 * Math.log(1 + b * n * n) / Math.log(2), Float.parseFloat(t), 0.1 + 0.01 * n * n);
		}
		ih.findViewById(R.id.save).performClick();
		assertEquals(3, shadowOf(ih).getResultCode());
		back(c, last, ih);

		m.findViewById(R.id.settingsButton).performClick();
		ActivityController<Settings> sc = open(c, Settings.class, 500);
		sc.get().getListView().performItemClick(null, 7, 7); // "Edit IH constants"
		EdIHCons ed = open(sc, EdIHCons.class, 500).get();
		ListView list = ed.findViewById(R.id.ihconListView);
		assertEquals(String.format(java.util.Locale.US, "A4    %5.3f", con), list.getAdapter().getItem(0).toString());
		c.pause().stop().destroy();
	}

	@Test
	public void noiseGivesNoConstantToSave()
	{
		AppRun.noiseSigma = 3000; // white noise, no note
		try {
			for (int note : new int[] { 75, 48 }) { // C7, A4
				TuningState.prefsLoaded = false;
				TuningState.currentNote = note; // the note the app was left on
				AppRun.tone(0, 0, 0);
				ActivityController<Main> c = AppRun.startMain();
				for (int run = 0; run < 2; run++) {
					IHRes ih = measure(c);
					assertEquals(View.INVISIBLE, ih.findViewById(R.id.ihCon).getVisibility());
					assertEquals(View.INVISIBLE, ih.findViewById(R.id.save).getVisibility());
					assertEquals(View.INVISIBLE, ih.findViewById(R.id.savePlus).getVisibility());
					back(c, last, ih);
				}
				c.pause().stop().destroy();
			}
		} finally {
			AppRun.noiseSigma = 0;
		}
	}
}
