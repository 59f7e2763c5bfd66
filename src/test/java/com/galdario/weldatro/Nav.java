package com.galdario.weldatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: moves between the app's screens as a user does, from Main's start. */
final class Nav
{
	static ActivityController<Main> mc;
	static Main main;

	/** A fresh start of the app (Main reloads its preferences), in silence. */
	static Main start()
	{
		freshFiles();
		return restart();
	}

	/** A new process of the app over the files (and preferences) it left. */
	static Main restart()
	{
		Overpull.clearAll(); // as in a new process (these statics outlive a test)
		TuningState.bassSafetyCents = 50;
		TuningState.trebleSafetyCents = 30;
		try {
			mc = AppRun.firstRun(0, 0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return main = mc.get();
	}

	/**
	 * Robolectric gives each test a new, empty files folder, but FileExplorer.rootPath keeps the one
	 * of the JVM's first test: the test's folder is made a link to that one, emptied.
	 */
	static void freshFiles()
	{
		try {
			File files = RuntimeEnvironment.getApplication().getFilesDir(), root = new File(FileExplorer.rootPath);
			root.mkdirs();
			if (!files.getCanonicalFile().equals(root.getCanonicalFile())) {
				delete(files);
				Files.createSymbolicLink(files.toPath(), root.toPath());
			}
			for (File f : root.listFiles())
				delete(f);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	static void delete(File f)
	{
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}

	static void end()
	{
		mc.pause().stop().destroy();
	}

	/** The screen `from` started last, built as the system does; Main is paused and stopped then. */
	static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls)
	{
		AppRun.idle(50);
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull(cls.getSimpleName() + " started", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		if (from == main)
			mc.pause().stop();
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** Closes a screen as the system does and hands its result to the screen that asked for it. */
	static void back(Activity parent, ActivityController<? extends Activity> child)
	{
		Activity a = child.get();
		if (!a.isFinishing())
			a.onBackPressed();
		ShadowActivity s = shadowOf(a);
		child.pause().stop().destroy();
		if (parent == main)
			mc.restart();
		shadowOf(parent).receiveResult(a.getIntent(), s.getResultCode(), s.getResultIntent());
		if (parent == main)
			mc.resume();
		AppRun.idle(100);
	}

	/** Gear button, Settings, the row at pos: the screen it opens. */
	static ActivityController<Settings> settings()
	{
		main.findViewById(R.id.settingsButton).performClick();
		return open(main, Settings.class);
	}

	static void row(ListView list, int pos)
	{
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		AppRun.idle(50);
	}

	/** Opens row pos of Settings and returns its screen; its result goes back through Settings to Main. */
	static <T extends Activity> ActivityController<T> setting(int pos, Class<T> cls)
	{
		ActivityController<Settings> s = settings();
		row(s.get().getListView(), pos);
		ActivityController<T> c = open(s.get(), cls);
		pending = s;
		return c;
	}

	private static ActivityController<Settings> pending;

	/** Closes a screen opened by setting() and returns to Main through Settings. */
	static void toMain(ActivityController<? extends Activity> child)
	{
		back(pending.get(), child);
		back(main, pending);
	}

	static AlertDialog dialog()
	{
		AppRun.idle(50);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog d)
	{
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle(50);
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A tap on the spectrum at the given fractions of its size (Main's note zones). */
	static void tap(float fx, float fy)
	{
		View v = main.findViewById(R.id.spectrumDisplay);
		float x = fx * v.getWidth(), y = fy * v.getHeight();
		long t = System.currentTimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppRun.idle(100);
	}

	/** Picks an item of a's options menu (inflated by a itself), then, if given, an item of the popup it opens. */
	static void menu(Activity a, int item, int popupItem)
	{
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(item));
		if (popupItem != 0) {
			PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
			shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(popupItem));
		}
		AppRun.idle(50);
	}

	/** Clicks the button showing this text. */
	static void click(Activity a, String label)
	{
		for (View v : views(a.getWindow().getDecorView(), Button.class))
			if (((Button) v).getText().toString().equals(label)) {
				v.performClick();
				AppRun.idle(50);
				return;
			}
		throw new AssertionError("no button " + label);
	}

	static List<View> views(View root, Class<?> cls)
	{
		List<View> out = new ArrayList<>();
		if (cls.isInstance(root))
			out.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
		return out;
	}

	/** Clicks the row of a list whose text contains part. */
	static void pick(ListView list, String part)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(list.getAdapter().getItem(i)).contains(part)) {
				row(list, i);
				return;
			}
		throw new AssertionError("no row " + part);
	}
}
