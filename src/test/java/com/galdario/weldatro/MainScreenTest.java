/*
 * Drives Main in Robolectric through the AppRun helpers, starting in silence with
 * AppRun.firstRun(0, 0), touching views, and reading labels with text(). Dialogs and popups are
 * found through ShadowAlertDialog and ShadowPopupMenu and then clicked directly. TuningState
 * statics are checked where Main keeps its state. Each test tears its controller down with pause,
 * stop and destroy.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main's own jobs: note picking, quarter taps, the offset menu, New tuning, the crash log. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	private static String text(Main m, int id)
	{
		// Runs of spaces are collapsed and the ends trimmed, so padded labels such as "2nd
		// partial" compare with plain strings.
		return ((TextView) m.findViewById(id)).getText().toString().replaceAll(" +", " ").trim();
	}

	/**
	 * AppRun.touch goes down and up at the same point. The tests show what each zone does: upper
	 * left goes down an octave (C4 to C3), lower left down a semitone (C3 to B2), lower right up a
	 * semitone, and upper right up an octave.
	 */
	private static void tapQuarter(Main m, float fx, float fy)
	{
		View sp = m.findViewById(R.id.spectrumDisplay);
		AppRun.touch(sp, sp.getWidth() * fx, sp.getHeight() * fy, sp.getWidth() * fx, sp.getHeight() * fy);
	}

	@Test
	public void noteLabelOpensKeyboardAndQuarterTapsStep() throws Exception
	{
		ActivityController<Main> c = AppRun.firstRun(0, 0);
		Main m = c.get();
		View label = m.findViewById(R.id.currentNote);
		AppRun.touch(label, 10, 10, 10, 10);
		// The label tap starts PickNote for a result. Its intent both builds PickNote and keys the
		// result handed back to Main.
		Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
		// Main is paused before PickNote is set up, as the system orders it.
		c.pause();
		ActivityController<PickNote> pc = Robolectric.buildActivity(PickNote.class, i).setup();
		AppRun.touch(pc.get().findViewById(R.id.pickNoteView), PickNoteV.keyWidth / 2, PickNoteV.keyboardHeight * 0.8F,
				PickNoteV.keyWidth / 2, PickNoteV.keyboardHeight * 0.8F); // C of octave 4
		// A key tap finishes PickNote without any further action.
		assertTrue(pc.get().isFinishing());
		// Only the result code is passed back, with null data, and Main still ends on C4.
		shadowOf(m).receiveResult(i, shadowOf(pc.get()).getResultCode(), null);
		c.resume();
		assertEquals("C4", text(m, R.id.currentNote));
		// In equal temperament C4 is 440 × 2^(-9/12) = 261.63 Hz. The label ends in "Hz.", which
		// is stripped, and the 1 Hz tolerance covers small deviations from that value.
		assertEquals(261.63, Float.parseFloat(text(m, R.id.freq).replace("Hz.", "")), 1.0);

		tapQuarter(m, 0.25F, 0.25F);
		assertEquals("C3", text(m, R.id.currentNote));
		tapQuarter(m, 0.25F, 0.75F);
		assertEquals("B2", text(m, R.id.currentNote));
		tapQuarter(m, 0.75F, 0.75F);
		assertEquals("C3", text(m, R.id.currentNote));
		tapQuarter(m, 0.75F, 0.25F);
		assertEquals("C4", text(m, R.id.currentNote));
		View sp = m.findViewById(R.id.spectrumDisplay);
		// The swipe at the top edge, from 10% to 90% of the width, raises the partial from
		// fundamental to 2nd.
		AppRun.touch(sp, sp.getWidth() * 0.1F, 10, sp.getWidth() * 0.9F, 10); // swipe to the right
		assertEquals("2nd partial", text(m, R.id.partial));
		float w = label.getWidth(), h = label.getHeight();
		AppRun.touch(label, w / 2, h / 2, w * 1.2F, h / 2); // lifted off the right edge
		assertEquals("Auto Up", text(m, R.id.autoNote));
		AppRun.touch(label, w / 2, h / 2, -10, h / 2); // off the left edge
		assertEquals("Manual Note", text(m, R.id.autoNote));
		c.pause().stop().destroy();
	}

	/**
	 * Returns the latest dialog after Set is clicked. That is an error dialog if the value was
	 * refused.
	 */
	private static AlertDialog setOffset(String cents)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.valField)).setText(cents);
		d.findViewById(R.id.setButton).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * action_files opens a PopupMenu, whose listener is fired with the chosen item. The idle lets
	 * the dialogs the item shows appear.
	 */
	private static void files(Main m, int item)
	{
		Menu menu = shadowOf(m).getOptionsMenu();
		m.onOptionsItemSelected(menu.findItem(R.id.action_files));
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
		AppRun.idle(100);
	}

	@Test
	public void offsetMenuAndNewTuning() throws Exception
	{
		ActivityController<Main> c = AppRun.firstRun(0, 0);
		Main m = c.get();
		TextView label = m.findViewById(R.id.currentNote);
		View offset = m.findViewById(R.id.offset);
		float w = label.getWidth(), h = label.getHeight();
		// Lifting the finger above and to the right of the label opens the offset dialog that
		// setOffset fills.
		AppRun.touch(label, w / 2, h / 2, w * 1.5F, -h); // lifted off the label's upper right
		setOffset("5.5");
		assertEquals("Offset 5.50\u00a2", text(m, R.id.offset));
		AppRun.touch(offset, 5, 5, 5, 5);
		AlertDialog err = setOffset("250");
		assertEquals("Offset entered is out of range", shadowOf(err).getMessage().toString());
		assertEquals("Offset 5.50\u00a2", text(m, R.id.offset));
		AppRun.touch(offset, 5, 5, 5, 5);
		// The transfer moves the offset into the custom stretch, so the offset label is hidden.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.xferButton).performClick();
		assertEquals("Cust 5.50\u00a2", text(m, R.id.customStretch));
		assertEquals(View.INVISIBLE, offset.getVisibility());

		View phase = m.findViewById(R.id.phaseDisplay);
		long t = SystemClock.uptimeMillis();
		// The first 50 px move only asks for permission and changes nothing.
		phase.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		phase.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 10, 0));
		assertEquals("Allow offset adjust?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(50);
		// 200 × 200 / 7000 = 5.714, shown as 5.71. The earlier 5.50 is not added, so the drag
		// starts from zero after the transfer.
		phase.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, 10, 0)); // 200 px: 200^2/7000 cents
		assertEquals("Offset 5.71\u00a2", text(m, R.id.offset));
		assertEquals("Average", text(m, R.id.tuningFile));
		// New tuning first offers to save, which is declined, and then asks to zero the offset.
		// Confirming clears the tuning name and hides both labels.
		files(m, R.id.newtuning);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // don't save
		AppRun.idle(100);
		AlertDialog zero = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Zero Current Offset?", shadowOf(zero).getTitle().toString());
		zero.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(100);
		assertEquals(View.INVISIBLE, m.findViewById(R.id.tuningFile).getVisibility());
		assertEquals("", TuningState.tuningName);
		assertEquals(View.INVISIBLE, offset.getVisibility());
		c.pause().stop().destroy();
	}

	@Test
	public void crashOnMainThreadLeavesStackFile() throws Exception
	{
		// A one-element array lets the lambda store the exception it receives.
		Throwable[] passedOn = new Throwable[1];
		// Installed before Main starts, so the assertion below shows that the handler in place
		// afterwards passes exceptions on to this one.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
		ActivityController<Main> c = AppRun.firstRun(0, 0);
		Main m = c.get();
		m.uiHandler.post(() -> {
			throw new IllegalStateException("test crash");
		});
		RuntimeException crash = null;
		try {
			// The exception thrown inside the posted runnable escapes from idling the looper and
			// is caught here.
			AppRun.idle(100);
		} catch (RuntimeException e) {
			crash = e;
		}
		// what the runtime does with an exception leaving the main thread's loop
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(crash, passedOn[0]);
		// Exactly one file ending in Stack.txt must exist in ExtMem.externalPath. It holds the
		// message and this test's stack frames.
		File[] logs = new File(ExtMem.externalPath).listFiles((d, n) -> n.endsWith("Stack.txt"));
		assertEquals(1, logs.length);
		String log = new String(Files.readAllBytes(logs[0].toPath()));
		assertTrue(log.contains("test crash") && log.contains("MainScreenTest"));
		// The default handler is JVM-wide, so it is reset before the next test.
		Thread.setDefaultUncaughtExceptionHandler(null);
		c.pause().stop().destroy();
	}
}
