package com.galdario.weldatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: the shared state as a user sees it, across screens and across a restart of the app. */
@RunWith(RobolectricTestRunner.class)
public class TuningStateTest
{
	/** A fresh process: statics back to what a new start has, so only saved state can come back. */
	static ActivityController<Main> coldStart()
	{
		freshProcess();
		return AppRun.startMain();
	}

	static void freshProcess()
	{
		TuningState.prefsLoaded = false;
		TuningState.centsOffset = 0;
		TuningState.currentNote = 48;
		TuningState.currentPartial = 1;
		TuningState.bassInterval = TuningState.trebleInterval = 1;
		Arrays.fill(TuningState.noteOffsets, 0);
		System.arraycopy(TuningState.defaultPartials, 0, TuningState.partials, 0, 88);
		TuningState.tuningName = "";
		TuningState.subfolder = "";
		TuningState.folderPath = FileExplorer.rootPath;
		TuningState.nonEqualTemperament = false;
		TuningState.temperamentName = "";
		TuningState.unitsOffset = 0;
		Notations.savedNotations = null;
	}

	/** The screen Main (or any screen) just started, built from its intent. */
	static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> cls)
	{
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, r.intent).setup();
	}

	/** Closes a finished screen and hands its result to the screen that started it. */
	static void back(ActivityController<? extends Activity> child, Activity parent)
	{
		Activity a = child.get();
		int code = shadowOf(a).getResultCode();
		Intent data = shadowOf(a).getResultIntent();
		child.pause().stop().destroy();
		shadowOf(parent).receiveResult(a.getIntent(), code, data);
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void touch(View v, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void stateComesBackAfterRestart() throws Exception
	{
		ActivityController<Main> c = coldStart();
		Main m = c.get();
		setOffset(m, "3.5");
		spectrum(m, 0.75f, 0.75f, 0.75f); // a tap on the lower right: next note
		spectrum(m, 0.1f, 0.9f, 0.5f);
		assertEquals("A#4", text(m, R.id.currentNote));
		// Custom stretch of the current note, through Settings
		c.pause();
		m.findViewById(R.id.settingsButton).performClick();
		ActivityController<Settings> s = opened(m, Settings.class);
		ListView lv = s.get().getListView();
		lv.performItemClick(null, 14, 14);
		ActivityController<CustomStretch> cs = opened(s.get(), CustomStretch.class);
		((EditText) views(cs.get().getWindow().getDecorView(), EditText.class).get(49)).setText("2.25");
		cs.get().findViewById(R.id.mainButton).performClick();
		back(cs, s.get());
		back(s, m);
		c.resume();
		assertEquals("Cust   2.25\u00a2", text(m, R.id.customStretch));
		// Intervals: tuning curve screen, its interval button, IntSel
		c.pause();
		m.findViewById(R.id.tcurveButton).performClick();
		ActivityController<Tedit> t = opened(m, Tedit.class);
		t.get().findViewById(R.id.intsel).performClick();
		ActivityController<IntSel> is = opened(t.get(), IntSel.class);
		((Spinner) is.get().findViewById(R.id.bass)).setSelection(5);
		((Spinner) is.get().findViewById(R.id.treble)).setSelection(3);
		ShadowLooper.idleMainLooper();
		is.get().doneButtonOnClick(null);
		back(is, t.get());
		String intervals = text(t.get(), R.id.intsel);
		t.get().onBackPressed();
		back(t, m);
		c.resume();
		// the curve moved; the custom stretch keeps the note's target where it was
		String cust = text(m, R.id.customStretch);
		assertTrue(cust, cust.startsWith("Cust "));
		c.pause().stop().destroy();

		c = coldStart();
		m = c.get();
		assertEquals("A#4", text(m, R.id.currentNote));
		assertEquals("Offset   3.50\u00a2", text(m, R.id.offset));
		assertEquals(cust, text(m, R.id.customStretch));
		assertEquals("2nd partial", text(m, R.id.partial));
		c.pause();
		m.findViewById(R.id.tcurveButton).performClick();
		t = opened(m, Tedit.class);
		assertEquals(intervals, text(t.get(), R.id.intsel));
		t.pause().stop().destroy();
		c.stop().destroy();
	}

	/** Offset menu (a swipe from the note label up and right), value typed and Set. */
	static void setOffset(Main m, String cents)
	{
		View note = m.findViewById(R.id.currentNote);
		touch(note, MotionEvent.ACTION_UP, note.getWidth() * 1.5f, -note.getHeight());
		ShadowLooper.idleMainLooper();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.valField)).setText(cents);
		d.findViewById(R.id.setButton).performClick();
	}

	/** A touch on the spectrum from x0 to x1 (fractions of its size): a swipe to the right raises the partial. */
	static void spectrum(Main m, float x0, float x1, float y)
	{
		View sp = m.findViewById(R.id.spectrumDisplay);
		touch(sp, MotionEvent.ACTION_DOWN, sp.getWidth() * x0, sp.getHeight() * y);
		touch(sp, MotionEvent.ACTION_UP, sp.getWidth() * x1, sp.getHeight() * y);
	}

	/** An item of Main's Files menu (action bar "Files", then the popup). */
	static void filesMenu(Main m, int id)
	{
		m.onOptionsItemSelected(menuItem(m, R.id.action_files));
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
	}

	static MenuItem menuItem(Activity a, int id)
	{
		Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(menu);
		return menu.findItem(id);
	}

	/** Clicks the button showing this label. */
	static void click(Activity a, String label)
	{
		for (View v : views(a.getWindow().getDecorView(), Button.class))
			if (((Button) v).getText().toString().equals(label)) {
				v.performClick();
				return;
			}
		throw new AssertionError("no button " + label);
	}

	/** Position of a list row by its name, -1 if not listed. */
	static int row(ListView lv, String name)
	{
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (name.equals(lv.getAdapter().getItem(i)))
				return i;
		return -1;
	}

	static String title(AlertDialog d)
	{
		return shadowOf(d).getTitle().toString();
	}

	static java.util.List<View> views(View v, Class<?> cls)
	{
		java.util.List<View> l = new java.util.ArrayList<>();
		if (cls.isInstance(v))
			l.add(v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				l.addAll(views(((ViewGroup) v).getChildAt(i), cls));
		return l;
	}

}
