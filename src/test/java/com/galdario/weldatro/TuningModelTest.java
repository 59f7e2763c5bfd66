/*
 * Checks that inharmonicity constants measured through MeasureTest feed the stretched tuning curve
 * Tedit shows, and that a saved tuning file brings both back. The helpers here reach Tedit, the
 * constant editor under Settings and Main's Files menu. Each screen is opened with
 * MeasureTest.open and closed with MeasureTest.back, which takes the launch record kept in
 * MeasureTest.last.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Measured IH constants drive the tuning model that Tedit shows and tuning files keep. */
@RunWith(RobolectricTestRunner.class)
public class TuningModelTest
{
	/** A tap on the spectrum's upper right quarter moves the note an octave up. */
	static void octaveUp(Main m)
	{
		View v = m.findViewById(R.id.spectrumDisplay);
		float x = v.getWidth() * 0.8f, y = v.getHeight() * 0.25f;
		// Down and up at the same point make a tap rather than a swipe.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Main's curve button opens Tedit; close with MeasureTest.back(c, MeasureTest.last, tedit) */
	static Tedit openTedit(ActivityController<Main> c)
	{
		c.get().findViewById(R.id.tcurveButton).performClick();
		Tedit t = MeasureTest.open(c, Tedit.class, 500).get();
		// 114 is the request code Main starts Tedit with.
		assertEquals(114, MeasureTest.last.requestCode);
		return t;
	}

	/** Sets key nn's constant in EdIHCons (Settings' "Edit IH constants"), as the user types it. */
	static void editConstant(ActivityController<Main> c, int nn, float value)
	{
		c.get().findViewById(R.id.settingsButton).performClick();
		ActivityController<Settings> sc = MeasureTest.open(c, Settings.class, 500);
		// Kept because opening EdIHCons below replaces MeasureTest.last, and Settings must still
		// be closed against its own launch.
		ShadowActivity.IntentForResult toSettings = MeasureTest.last;
		sc.get().getListView().performItemClick(null, 7, 7);
		ActivityController<EdIHCons> ec = MeasureTest.open(sc, EdIHCons.class, 500);
		ListView list = ec.get().findViewById(R.id.ihconListView);
		// Rows are matched by note number, not by position, so the key's row is clicked wherever
		// it sits.
		for (int i = 0; i < list.getCount(); i++)
			if (((NoteOffset) list.getItemAtPosition(i)).note == nn)
				list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.edTextNewCon)).setText(String.valueOf(value));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ec.pause().stop().destroy();
		// Settings comes back to the front after EdIHCons closes, then finishes so that back can
		// hand its result to Main.
		sc.restart().resume();
		sc.get().finish();
		MeasureTest.back(c, toSettings, sc.get());
	}

	/** Main's Files menu (action bar), then item id of its popup. */
	static void filesMenu(Main m, int id)
	{
		m.onOptionsItemSelected(shadowOf(m).getOptionsMenu().findItem(R.id.action_files));
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
	}

	@Test
	public void savedTuningLoadsBackConstantsAndCurve()
	{
		ActivityController<Main> c = MeasureTest.start();
		Main m = c.get();
		float a = MeasureTest.measureAndSave(c, 440, 0.0006);
		Tedit t = openTedit(c);
		// Copied so it can be compared with the curve of a new Tedit after the reload.
		float[] curve = t.centsOffset.clone();
		MeasureTest.back(c, MeasureTest.last, t);

		filesMenu(m, R.id.savetuning);
		SaveFile sf = MeasureTest.open(c, SaveFile.class, 500).get();
		((EditText) sf.findViewById(R.id.filename)).setText("Mine");
		sf.onSaveButton(null);
		MeasureTest.back(c, MeasureTest.last, sf);
		filesMenu(m, R.id.newtuning);
		// A new tuning clears key 48's constant, so its return can only come from the file.
		assertEquals(0, Main.fftEngine.GetIHConstantExists(48));

		filesMenu(m, R.id.loadtuning);
		FileExplorer fe = MeasureTest.open(c, FileExplorer.class, 500).get();
		ListView lv = fe.getListView();
		for (int i = 0; i < lv.getCount(); i++)
			if ("Mine.tun".equals(lv.getItemAtPosition(i)))
				lv.performItemClick(null, i, i);
		assertEquals(7, shadowOf(fe).getResultCode());
		MeasureTest.back(c, MeasureTest.last, fe);
		assertEquals(a, Main.fftEngine.GetIHConstantValue(48), 0.0005);
		t = openTedit(c);
		// The allowance grows with the offset, 0.01 plus 0.2% of it: 0.05 cents for a key 20 cents
		// off.
		for (int k = 0; k < 88; k++)
			assertEquals(curve[k], t.centsOffset[k], 0.01 + 0.002 * Math.abs(curve[k])); // constants kept to 0.001
		c.pause().stop().destroy();
	}

	@Test
	public void measuredConstantsStretchTheCurve()
	{
		ActivityController<Main> c = MeasureTest.start();
		Main m = c.get();
		float a = MeasureTest.measureAndSave(c, 440, 0.0004);
		octaveUp(m);
		// The tap moved the current note from 48 to 60, one octave, so the second measurement is
		// made at 880 Hz.
		assertEquals(60, TuningState.currentNote);
		float b = MeasureTest.measureAndSave(c, 880, 0.0008);
		Tedit t = openTedit(c);
		float[] c1 = t.centsOffset.clone();
		for (int k = 0; k < 87; k++) // stretched: every key above the one below, bass flat, treble sharp
			assertTrue(k + ": " + Arrays.toString(c1), c1[k + 1] > c1[k]);
		assertTrue(c1[0] < -10 && c1[87] > 10);
		for (int k = 0; k < 88; k++) // automatic: the chosen intervals are pure away from the break
			if (k < 24 || k > 57)
				assertEquals(0, t.adjustedCents[k], 0.02);
		MeasureTest.back(c, MeasureTest.last, t);
		// Doubling both constants must widen the stretch: the lowest key drops more than 10 cents
		// further and the highest rises more than 5.
		editConstant(c, 48, 2 * a);
		editConstant(c, 60, 2 * b);
		t = openTedit(c);
		assertTrue(t.centsOffset[0] < c1[0] - 10 && t.centsOffset[87] > c1[87] + 5);
		c.pause().stop().destroy();
	}
}
