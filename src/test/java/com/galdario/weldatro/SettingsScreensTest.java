/*
 * Walks from Main to each Settings row and the screens it opens, using the Nav helpers. Each test
 * then checks the effect back on Main, the engine, TuningState statics or saved files. Every test
 * begins with Nav.start, which gives fresh files and a new Main. The @After method ends Main. Row
 * positions are fixed indexes into the Settings list, matching the table in
 * eachRowOpensItsScreenOrDialog.
 */
package com.galdario.weldatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The gear button's Settings list and the small screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest
{
	@After
	public void stop()
	{
		// Tests leave Main's controller alive, and this ends it. The controller may be the one a
		// test created through Nav.restart.
		Nav.end();
	}

	@Test
	public void eachRowOpensItsScreenOrDialog()
	{
		Nav.start();
		Settings s = Nav.settings().get();
		ListView list = s.getListView();
		// A Class entry means the row starts that activity, a String means it shows a dialog with
		// that title, and null means a separator. The order must match the list, and the count is
		// checked next.
		Object[] rows = { SpectrumZoom.class, AutoNote.class, null, Overpull.class, null, FileExplorer.class, null,
				EdIHCons.class, EdMeasureSeq.class, null, EdPartials.class, AutoPartial.class,
				"Make partial changes persistent?", null, CustomStretch.class, "Select calibration source:", Exam.class,
				EnterGenLicense.class, "How to draw spectrum graph traces:", PhaseVel.class, About.class, DarkMode.class };
		assertEquals(rows.length, list.getCount());
		for (int pos = 0; pos < rows.length; pos++) {
			// The latest dialog is recorded so that a separator row can be shown to open no new
			// dialog.
			AlertDialog before = Nav.dialog();
			Nav.row(list, pos);
			if (rows[pos] instanceof Class) {
				@SuppressWarnings("unchecked")
				ActivityController<? extends Activity> c = Nav.open(s, (Class<? extends Activity>) rows[pos]);
				// Child screens are destroyed directly; their results are not passed back.
				c.pause().stop().destroy();
			} else if (rows[pos] != null) {
				AlertDialog d = Nav.dialog();
				assertEquals(rows[pos], shadowOf(d).getTitle().toString());
				d.dismiss();
			} else {
				assertNull("separator " + pos, shadowOf(s).getNextStartedActivity());
				assertEquals(before, Nav.dialog());
			}
		}
		// Nav.settings left Main paused and stopped, so it is brought back to resumed before the
		// @After teardown.
		Nav.mc.restart().resume();
	}

	@Test
	public void measureSequenceMarksReachC8AndAreKeptForTheNextStart()
	{
		Nav.start();
		// Zeroing this entry makes C8 start unmarked, as the " -  " text confirms. Key views use
		// key numbers as ids, and 87 is the top key.
		TuningState.measureSeq[2] = 0;
		ActivityController<EdMeasureSeq> c = Nav.setting(8, EdMeasureSeq.class);
		TextView c8 = c.get().findViewById(87);
		assertEquals(" -  ", c8.getText().toString());
		c8.performClick();
		assertEquals("M  ", c8.getText().toString());
		Nav.toMain(c);
		Nav.end();
		// Zeroed again so that the mark can only come back through what the restart reloads.
		TuningState.measureSeq[2] = 0; // a new process
		Nav.restart();
		assertTrue(TuningState.measureFlag(87) != 0);
	}

	/** Plays a tone for ms and returns the note Main then shows. */
	static String noteAfter(double hz, long ms)
	{
		// The tone is requested for 8000 ms but silenced after ms, so the note shown reflects only
		// ms of listening.
		AppRun.tone(hz, 8000, 0);
		AppRun.idle(ms);
		AppRun.tone(0, 0, 0);
		return Nav.text(Nav.main, R.id.currentNote);
	}

	@Test
	public void autoNoteOnOffAndDirectionReachMainAndEngine()
	{
		Main m = Nav.start();
		ActivityController<AutoNote> a = Nav.setting(1, AutoNote.class);
		a.get().findViewById(R.id.autoNoteOn).performClick();
		a.get().findViewById(R.id.autoDown).performClick();
		Nav.click(a.get(), "Main screen");
		Nav.toMain(a);
		assertEquals("Auto Down", Nav.text(m, R.id.autoNote));
		// 466.16 Hz is A#4, a semitone above A4, and Auto Down ignores it. 415.30 Hz is G#4, a
		// semitone below, and is followed.
		assertEquals("no switch upwards", "A4", noteAfter(466.16, 2500));
		assertEquals("G#4", noteAfter(415.30, 2500));

		a = Nav.setting(1, AutoNote.class);
		// A second click turns auto note off, so 392 Hz (G4) leaves G#4 in place.
		a.get().findViewById(R.id.autoNoteOn).performClick();
		Nav.toMain(a);
		assertEquals("Manual Note", Nav.text(m, R.id.autoNote));
		assertEquals("G#4", noteAfter(392.0, 2500));
	}

	@Test
	public void customOffsetShowsOnMainAndOutOfRangeIsZero()
	{
		Main m = Nav.start();
		ActivityController<CustomStretch> c = Nav.setting(14, CustomStretch.class);
		List<View> fields = Nav.views(c.get().getWindow().getDecorView(), EditText.class);
		// There is one field per key: index 48 is A4, the note Main starts on, and 49 is A#4.
		assertEquals(88, fields.size());
		((EditText) fields.get(48)).setText("2.5");
		((EditText) fields.get(49)).setText("150");
		Nav.click(c.get(), "Back to main");
		Nav.toMain(c);
		assertEquals("Cust 2.50" + Main.centSymbol, Nav.text(m, R.id.customStretch).replaceAll(" +", " "));
		// 150 cents is out of range and is stored as zero. Main's label shows only A4's 2.50.
		assertEquals(0f, TuningState.noteOffsets[49], 0f);
	}

	@Test
	public void ihConstantEditedIsWhatTeditAndSavedFileUse() throws Exception
	{
		Main m = Nav.start();
		// The file gives A4 an IH constant of 5.000 and puts A4 on its 2nd partial. It is loaded
		// through Files, Load tuning, and FileExplorer.
		try (FileWriter w = new FileWriter(new File(FileExplorer.rootPath, "IHtest.tun"))) {
			w.write("Ver 2.4\r\nIHCon A4 5.000\r\nA4  2    0.0   0.00\r\n");
		}
		Nav.menu(m, R.id.action_files, R.id.loadtuning);
		ActivityController<FileExplorer> fe = Nav.open(m, FileExplorer.class);
		Nav.pick(fe.get().getListView(), "IHtest.tun");
		Nav.back(m, fe);

		ActivityController<EdIHCons> e = Nav.setting(7, EdIHCons.class);
		ListView list = e.get().findViewById(R.id.ihconListView);
		for (String entry : new String[] { "45", "12.5" }) {
			Nav.row(list, 0);
			AlertDialog d = Nav.dialog();
			((EditText) d.findViewById(R.id.edTextNewCon)).setText(entry);
			Nav.ok(d);
			// 45 is refused and the engine keeps 5 for key 48. The next pass enters 12.5, which is
			// accepted.
			if (entry.equals("45")) {
				assertEquals("Invalid Entry", shadowOf(Nav.dialog()).getMessage().toString());
				assertEquals(5f, Main.fftEngine.GetIHConstantValue(48), 0f);
			}
		}
		assertTrue(list.getAdapter().getItem(0).toString(), list.getAdapter().getItem(0).toString().contains("12.500"));
		Nav.toMain(e);

		m.findViewById(R.id.tcurveButton).performClick();
		ActivityController<Tedit> t = Nav.open(m, Tedit.class);
		// 3 × 12.5 = 37.5 cents, within 0.01.
		assertEquals("A4 at its 2nd partial: 3 x the constant", 3 * 12.5f, t.get().keyCents[48], 0.01f);
		Nav.back(m, t);

		Nav.menu(m, R.id.action_files, R.id.savetuning);
		ActivityController<SaveFile> sf = Nav.open(m, SaveFile.class);
		((EditText) sf.get().findViewById(R.id.filename)).setText("IHsaved");
		Nav.click(sf.get(), "Save");
		Nav.back(m, sf);
		String saved = new String(Files.readAllBytes(new File(FileExplorer.rootPath, "IHsaved.tun").toPath()));
		// The saved file writes the constant with two spaces and three decimals, "12.500".
		assertTrue(saved, saved.contains("IHCon A4  12.500"));
	}

	@Test
	public void partialEditedInTableIsShownOnMain()
	{
		Main m = Nav.start();
		assertEquals("fundamental", Nav.text(m, R.id.partial).trim());
		ActivityController<EdPartials> c = Nav.setting(10, EdPartials.class);
		// Field id 48 is A4's cell. The plus button raises its partial from 1 to 2, and the main
		// button returns.
		c.get().findViewById(48).performClick();
		c.get().findViewById(R.id.plusButton).performClick();
		assertEquals("2", ((TextView) c.get().findViewById(48)).getText().toString().trim());
		c.get().findViewById(R.id.mainButton).performClick();
		Nav.toMain(c);
		assertEquals("2nd partial", Nav.text(m, R.id.partial));
	}

	@Test
	public void darkModeChoicesChangeMainBackground()
	{
		Main m = Nav.start();
		int[] ids = { R.id.dark1, R.id.dark0, R.id.dark2 };
		// Colours are aligned by index with ids. Under night qualifiers, dark1 and dark2 give
		// 0xff99aaa2 and dark0 gives 0xffbbc4b0.
		int[] colours = { 0xff99aaa2, 0xffbbc4b0, 0xff99aaa2 };
		RuntimeEnvironment.setQualifiers("+night");
		for (int i = 0; i < 3; i++) {
			ActivityController<DarkMode> d = Nav.setting(21, DarkMode.class);
			d.get().findViewById(ids[i]).performClick();
			Nav.toMain(d);
			assertEquals("choice " + i, colours[i], ((ColorDrawable) m.findViewById(R.id.mainLayout).getBackground()).getColor());
		}
		// Switched back to day qualifiers for the steps that follow.
		RuntimeEnvironment.setQualifiers("+notnight");
	}

	@Test
	public void aboutShowsVersionAndRateAndB7FixToggles()
	{
		Nav.start();
		ActivityController<About> a = Nav.setting(20, About.class);
		assertTrue(Nav.text(a.get(), R.id.build).startsWith("version 2.8"));
		assertEquals("--Audio sample rate using factory default--", Nav.text(a.get(), R.id.samRate));
		Nav.click(a.get(), "Advanced settings");
		ActivityController<AdvSettings> adv = Nav.open(a.get(), AdvSettings.class);
		ListView list = adv.get().getListView();
		// Each confirmed tap toggles the B7 fix, so it reads ON after the first tap and OFF after
		// the second.
		for (String state : new String[] { "ON", "OFF" }) {
			Nav.row(list, 0);
			Nav.ok(Nav.dialog());
			TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.itemtext);
			assertEquals("B7 problem fix (" + state + ")", row.getText().toString());
		}
		// AdvSettings is destroyed without handing back a result, and About then returns to Main
		// through Settings.
		adv.pause().stop().destroy();
		Nav.toMain(a);
	}
}
