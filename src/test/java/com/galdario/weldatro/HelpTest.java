/*
 * Checks the Help menu and Up navigation through Robolectric shadows. helpPage selects the options
 * menu's help item, picks a popup entry when one is given, and expects a view intent for the
 * numbered topic page. ticks waits for Main's display ticks so the help reminder dialog can
 * appear, and reminderShown reads its title. settingsItem taps a Settings row and returns the
 * intent it starts for a result. The Up test runs this for fourteen rows and expects thirteen of
 * them to be BaseActivity screens that finish on Up.
 */
package com.galdario.weldatro;

import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import weldatro.calibration.BaseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help pages from Main, Settings and a screen's help icon; Up from the screens Settings opens. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest
{
	private static final String reminder = "Help is available";

	/** Lets n of Main's display ticks pass (the frame runnable counts offsetHintCounter down). */
	private static void ticks(int n)
	{
		// Sets the counter high so n decrements can be measured. The loop stops once the counter
		// falls to 10000 - n, or after 300 idles of 100 ms; for n = 30 it ends at 9970.
		Main.offsetHintCounter = 10000;
		for (int i = 0; i < 300 && Main.offsetHintCounter > 10000 - n; i++)
			AppRun.idle(100);
	}

	private static String reminderShown()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns empty when no dialog has shown or the latest one is closed, so callers compare
		// the result with the reminder title.
		return d != null && d.isShowing() ? shadowOf(d).getTitle().toString() : "";
	}

	private static void helpPage(Activity a, int popupItem, int topic)
	{
		Menu menu = shadowOf(a).getOptionsMenu();
		a.onOptionsItemSelected(menu.findItem(R.id.action_help));
		// A popupItem of 0 means the help item opens the page directly, as it does on AutoNote.
		if (popupItem != 0) {
			PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
			shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(popupItem));
		}
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.tuner-support.example/help/" + topic, view.getDataString());
	}

	private static Intent settingsItem(ActivityController<Settings> sc, int pos)
	{
		ListView list = sc.get().getListView();
		// Passes null for the view; the position also serves as the row id.
		list.performItemClick(null, pos, pos);
		return shadowOf(sc.get()).getNextStartedActivityForResult().intent;
	}

	@Test
	public void helpPagesStopTheReminder() throws Exception
	{
		ActivityController<Main> c = AppRun.firstRun(0, 0);
		Main m = c.get();
		ticks(30);
		assertEquals(reminder, reminderShown());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		helpPage(m, R.id.menu_help_this_page, 2);
		c.pause().resume(); // back from the browser: the reminder count starts again
		ticks(30);
		// Once a help page has been opened, no reminder appears after another 30 ticks.
		assertNotEquals(reminder, reminderShown());

		m.findViewById(R.id.settingsButton).performClick();
		Intent si = shadowOf(m).getNextStartedActivityForResult().intent;
		ActivityController<Settings> sc = Robolectric.buildActivity(Settings.class, si).setup();
		helpPage(sc.get(), R.id.menu_help_this_page, 3);
		ActivityController<AutoNote> ac = Robolectric.buildActivity(AutoNote.class, settingsItem(sc, 1)).setup();
		helpPage(ac.get(), 0, 33);
		c.pause().stop().destroy();
	}

	@Test
	public void settingsScreensReturnWithUp() throws Exception
	{
		ActivityController<Main> c = AppRun.firstRun(0, 0);
		Main m = c.get();
		m.findViewById(R.id.settingsButton).performClick();
		Intent si = shadowOf(m).getNextStartedActivityForResult().intent;
		ActivityController<Settings> sc = Robolectric.buildActivity(Settings.class, si).setup();
		int screens = 0;
		for (int pos : new int[] {0, 1, 3, 5, 7, 8, 10, 11, 14, 16, 17, 19, 20, 21}) {
			Intent i = settingsItem(sc, pos);
			Class<?> cls = Class.forName(i.getComponent().getClassName());
			// Rows that open screens outside BaseActivity are skipped and not counted.
			if (!BaseActivity.class.isAssignableFrom(cls))
				continue;
			@SuppressWarnings("unchecked")
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) cls, i).setup().get();
			// The action bar must offer Up, and choosing home must finish the screen.
			assertTrue(cls.getName(), (a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
			shadowOf(a).clickMenuItem(android.R.id.home);
			assertTrue(cls.getName(), a.isFinishing());
			screens++;
		}
		assertEquals(13, screens);
		c.pause().stop().destroy();
	}
}
