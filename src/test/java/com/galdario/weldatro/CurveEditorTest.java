/*
 * Exercises the tuning curve editor Tedit, the IntSel and Sel3part screens it opens, and Settings'
 * spectrum zoom, all from a started Main. Helpers long-press a Tedit button and return the latest
 * dialog, pick a dialog item, and read the interval label. captionOnRedraw puts a recording Canvas
 * into Main's SpectrumDisplayV by reflection, so the texts of its next redraw can be checked.
 * IntSel and Sel3part are built straight from Tedit's started intent, and their result is handed
 * back with receiveResult. Statics such as Tedit.adjustMode, TuningState.autoLevel and Main.prefs
 * carry over between steps and tests.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tedit, its dialogs, IntSel and Sel3part from Main's curve button; SpectrumZoom from Settings. */
@RunWith(RobolectricTestRunner.class)
public class CurveEditorTest
{
	static AlertDialog longPress(Tedit t, int id)
	{
		// The main looper is idled so the dialog exists before getLatestAlertDialog reads it.
		t.findViewById(id).performLongClick();
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void choose(AlertDialog d, int item)
	{
		shadowOf(d).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	static String label(Tedit t)
	{
		return ((TextView) t.findViewById(R.id.intsel)).getText().toString();
	}

	/** Texts Main's spectrum panel draws on its next redraw (its grid canvas, recorded). */
	static List<String> captionOnRedraw(Main m) throws Exception
	{
		SpectrumDisplayV v = m.findViewById(R.id.spectrumDisplay);
		// Both private fields are reached by reflection; the new Canvas draws into the same
		// gridBitmap, so the display still renders while each drawText string is recorded.
		Field grid = SpectrumDisplayV.class.getDeclaredField("gridBitmap");
		Field canvas = SpectrumDisplayV.class.getDeclaredField("drawCanvas");
		grid.setAccessible(true);
		canvas.setAccessible(true);
		List<String> texts = new ArrayList<>();
		canvas.set(v, new Canvas((Bitmap) grid.get(v)) {
			@Override
			public void drawText(String s, float x, float y, Paint p)
			{
				texts.add(s);
				super.drawText(s, x, y, p);
			}
		});
		// Empty when returned. It fills only when the view next draws, so callers read it after
		// Main has been brought back.
		return texts;
	}

	@Test
	public void teditModesAndDialogs() throws Exception
	{
		ActivityController<Main> c = MeasureTest.start();
		Tedit t = TuningModelTest.openTedit(c);
		AppRun.png(t, new File("target/tedit.png")); // the 88-key curve over the interval check
		t.findViewById(R.id.zoom).performClick();
		assertEquals(0, Tedit.adjustMode);
		t.findViewById(R.id.detailb).performClick();
		assertEquals(2, Tedit.adjustMode);
		assertEquals(View.VISIBLE, t.findViewById(R.id.detailv).getVisibility());
		String detail = ((TextView) t.findViewById(R.id.detailv)).getText().toString();
		// The expected prefix is built from Tedit's own keyCents at the selected key, to two
		// decimals.
		assertTrue(detail, detail.startsWith(TuningState.noteName(Tedit.selectedKey) + ": "
				+ String.format("%.2f", t.keyCents[Tedit.selectedKey])));
		t.findViewById(R.id.wrench).performClick();
		assertEquals(1, Tedit.adjustMode);
		assertEquals(View.INVISIBLE, t.findViewById(R.id.detailv).getVisibility());
		AlertDialog d = longPress(t, R.id.wrench);
		assertEquals("Select Adjustment Mode", shadowOf(d).getTitle().toString());
		choose(d, 1); // Semi-automatic
		assertEquals(1, TuningState.autoLevel);
		d = longPress(t, R.id.zoom);
		assertEquals("Select Display Mode:", shadowOf(d).getTitle().toString());
		choose(d, 1); // All Fundamentals
		assertTrue(Tedit.showFundamentals);
		c.pause().stop().destroy();
	}

	@Test
	public void intervalChoiceAndZoneDragChangeCurveAndCheck() throws Exception
	{
		ActivityController<Main> c = MeasureTest.start();
		Tedit t = TuningModelTest.openTedit(c);
		// The label holds two lines, treble ratio then bass ratio. Only the treble line is kept,
		// to check that it survives the bass change.
		String treble = label(t).split("\n")[0]; // the label: treble ratio over bass ratio
		float[] curve = t.centsOffset.clone(), check = t.adjustedCents.clone();
		t.findViewById(R.id.intsel).performClick();
		ShadowActivity.IntentForResult r = MeasureTest.started(t, 500);
		IntSel is = Robolectric.buildActivity(IntSel.class, r.intent).setup().get();
		((Spinner) is.findViewById(R.id.bass)).setSelection(5); // 4:1 double octaves
		ShadowLooper.idleMainLooper();
		is.doneButtonOnClick(null);
		// No data intent goes back, so the bass choice reaches Tedit other than through result
		// extras.
		shadowOf(t).receiveResult(r.intent, shadowOf(is).getResultCode(), null);
		assertEquals(treble + "\n4:1", label(t));
		assertTrue(t.centsOffset[0] > curve[0] + 10); // 4:1 double octaves stretch the bass less
		for (int k = 0; k < 10; k++) // the check now measures 4:1 double octaves: pure in automatic mode
			assertEquals(0, t.adjustedCents[k], 0.01);
		// Key 30 must move by more than 0.5 cents, so the check is recomputed past the first ten
		// keys as well.
		assertTrue(Math.abs(t.adjustedCents[30] - check[30]) > 0.5);

		choose(longPress(t, R.id.wrench), 0); // Full Manual
		// Drawing lays the view out, so getWidth and getHeight below are not zero.
		AppRun.png(t, new File("target/tedit-manual.png")); // drawn, so its zones are laid out
		TCurveV v = t.findViewById(R.id.tcurve);
		// Coordinates are fractions of the view: 34% across and half way down.
		float x = v.getWidth() * 0.34f, y = v.getHeight() * 0.5f; // bass zone 1
		curve = t.centsOffset.clone();
		// Down, a move 40 px lower, then up there, all with event time 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y + 40, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y + 40, 0));
		assertTrue(v.arrowStates[5]); // zone 1 now on the wide side
		// 1.6 cents over 40 px is 0.04 cents per pixel of drag.
		for (int k = 0; k < 10; k++) // 40 px down widens the bass intervals by 1.6 cents
			assertEquals(1.6, t.adjustedCents[k], 0.05);
		assertTrue(t.centsOffset[0] < curve[0] - 2); // two double octaves below A4
		c.pause().stop().destroy();
	}

	@Test
	public void threePartRatiosShowInMainCaption() throws Exception
	{
		ActivityController<Main> c = MeasureTest.start();
		Main m = c.get();
		Tedit t = TuningModelTest.openTedit(c);
		// The record of Tedit's start, kept so Tedit can later be returned to Main.
		ShadowActivity.IntentForResult toTedit = MeasureTest.last;
		String onePart = label(t);
		choose(longPress(t, R.id.wrench), 3); // Enable 3-part Tuning
		ShadowActivity.IntentForResult r = MeasureTest.started(t, 500);
		Sel3part s = Robolectric.buildActivity(Sel3part.class, r.intent).setup().get();
		s.doneButtonOnClick(null);
		shadowOf(t).receiveResult(r.intent, shadowOf(s).getResultCode(), null);
		assertEquals("4:1\n8:4", label(t)); // the saved 3-part presets

		// IntSel's "make default" with 3-part on: new tunings shall start without it
		t.findViewById(R.id.intsel).performClick();
		r = MeasureTest.started(t, 500);
		IntSel is = Robolectric.buildActivity(IntSel.class, r.intent).setup().get();
		is.makeDefButtonOnClick(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		is.doneButtonOnClick(null);
		shadowOf(t).receiveResult(r.intent, shadowOf(is).getResultCode(), null);
		// Tedit is finished and the recorder installed before MeasureTest.back brings Main
		// forward, so the redraw that follows is captured.
		t.finish();
		List<String> caption = captionOnRedraw(m);
		MeasureTest.back(c, toTedit, t);
		assertTrue(caption.toString(), caption.containsAll(Arrays.asList("Bass:8:4", "Mid:4:2", "Treb:4:1")));

		// Starting a new tuning first asks to save; the negative button declines.
		TuningModelTest.filesMenu(m, R.id.newtuning);
		ShadowLooper.idleMainLooper();
		AlertDialog q = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save Tuning ?", shadowOf(q).getTitle().toString());
		q.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		t = TuningModelTest.openTedit(c);
		assertEquals(onePart, label(t)); // the new tuning starts without 3-part
		c.pause().stop().destroy();
		// If ThreePartParms were never saved, the -1 default has every bit set and fails this
		// test, so the preference must exist with its top bit clear.
		assertEquals(0, Main.prefs.getInt("ThreePartParms", -1) & 0x80000000);
	}

	@Test
	public void spectrumZoomChoicesChangeMainRange() throws Exception
	{
		ActivityController<Main> c = MeasureTest.start();
		Main m = c.get();
		SpectrumDisplayV v = m.findViewById(R.id.spectrumDisplay);
		Field lo = SpectrumDisplayV.class.getDeclaredField("lowFreqLimit"), hi = SpectrumDisplayV.class.getDeclaredField("highFreqLimit");
		lo.setAccessible(true);
		hi.setAccessible(true);
		int[] caption = {R.string.Spectrum_wide, R.string.Spectrum_260, R.string.Spectrum_130, R.string.Spectrum_50,
				R.string.Spectrum_260mid, R.string.Spectrum_130mid};
		// Half-width of each range around A4; e.g. z = 2 expects about 408.2 Hz to 474.3 Hz (440 ×
		// 2^(∓130/1200)).
		double[] cents = {0, 260, 130, 50, 260, 130}; // each side of A4
		for (int z = 0; z < 6; z++) {
			m.findViewById(R.id.settingsButton).performClick();
			ActivityController<Settings> sc = MeasureTest.open(c, Settings.class, 500);
			ShadowActivity.IntentForResult toSettings = MeasureTest.last;
			sc.get().getListView().performItemClick(null, 0, 0); // spectrum zoom
			ActivityController<SpectrumZoom> zc = MeasureTest.open(sc, SpectrumZoom.class, 500);
			// The zoom buttons are found by the resource names zoom0 to zoom5.
			zc.get().findViewById(m.getResources().getIdentifier("zoom" + z, "id", m.getPackageName())).performClick();
			MeasureTest.back(sc, MeasureTest.last, zc.get());
			List<String> texts = captionOnRedraw(m);
			MeasureTest.back(c, toSettings, sc.get());
			assertTrue(texts.contains(m.getString(caption[z])));
			// The frequency limits may miss the ideal values by up to sampleRateActual / 8192.
			float l = (float) lo.get(v), h = (float) hi.get(v), bin = Main.sampleRateActual / 8192;
			if (z == 0)
				assertTrue(l < 230 && h > 5700); // half the fundamental up to its 13th partial
			else {
				assertEquals(440 * Math.pow(2, -cents[z] / 1200), l, bin);
				assertEquals(440 * Math.pow(2, cents[z] / 1200), h, bin);
			}
		}
		c.pause().stop().destroy();
	}
}
