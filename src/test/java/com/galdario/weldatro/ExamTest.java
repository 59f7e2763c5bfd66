/*
 * Drives the exam flow through the Nav helpers. It saves the untouched tuning as Master, sets one
 * custom stretch field to 3 and saves the result as Exam1, then switches Exam modes and checks
 * Main's status text. A long press on the status opens Exam. There, report picks Master.tun in the
 * file explorer, and shown reads the text screen that follows and returns to Exam. The report must
 * match the saved Exam1.txt, and its difference table must score A4 with the 3 cents. A partials
 * change that moves A4 off the master's partial blocks the report until the exam partials are set.
 */
package com.galdario.weldatro;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PTG tuning exam: exam modes on Main, a report against a master tuning, reports listed. */
@RunWith(RobolectricTestRunner.class)
public class ExamTest
{
	/**
	 * Saves the current tuning under name through Files → Save tuning. Call it with Main in front;
	 * it returns there.
	 */
	static void saveAs(String name)
	{
		Nav.menu(Nav.main, R.id.action_files, R.id.savetuning);
		ActivityController<SaveFile> sf = Nav.open(Nav.main, SaveFile.class);
		((EditText) sf.get().findViewById(R.id.filename)).setText(name);
		Nav.click(sf.get(), "Save");
		Nav.back(Nav.main, sf);
	}

	/** Exam's "Generate a report" with Master.tun picked in ExamTemp's file list. */
	static void report(Exam exam)
	{
		Nav.click(exam, "Generate a report");
		ActivityController<ExamTemp> t = Nav.open(exam, ExamTemp.class);
		Nav.click(t.get(), "Pick the master tuning");
		ActivityController<FileExplorer> fe = Nav.open(t.get(), FileExplorer.class);
		Nav.pick(fe.get().getListView(), "Master.tun");
		Nav.back(t.get(), fe);
		Nav.back(exam, t);
	}

	/**
	 * Opens the text screen Exam started and returns its text with Exam back in front; the title
	 * check ties every call to the Exam1 report.
	 */
	static String shown(Exam exam)
	{
		ActivityController<DispTxt> d = Nav.open(exam, DispTxt.class);
		String text = Nav.text(d.get(), R.id.txtView);
		assertEquals("Exam report for Exam1", d.get().getTitle().toString());
		Nav.back(exam, d);
		return text;
	}

	@Test
	public void examModesReportAgainstMasterAndReportList() throws Exception
	{
		Main m = Nav.start();
		saveAs("Master");
		ActivityController<CustomStretch> cs = Nav.setting(14, CustomStretch.class);
		((EditText) Nav.views(cs.get().getWindow().getDecorView(), EditText.class).get(48)).setText("3");
		Nav.toMain(cs);
		saveAs("Exam1");

		ActivityController<Exam> e = Nav.setting(16, Exam.class);
		e.get().findViewById(R.id.detune).performClick();
		Nav.click(e.get(), "Main screen");
		Nav.toMain(e);
		assertEquals("Exam Mode", Nav.text(m, R.id.rightStatusTop));
		// Detune mode shows its fixed -4 cents, while capture mode below shows the 3.0 entered in
		// the stretch screen.
		assertEquals("detune  -4" + Main.centSymbol, Nav.text(m, R.id.rightStatusBottom));
		m.findViewById(R.id.rightStatusLayout).performClick();
		e = Nav.open(m, Exam.class);
		e.get().findViewById(R.id.examCapture).performClick();
		Nav.click(e.get(), "Main screen");
		Nav.back(m, e);
		assertEquals("Exam Mode", Nav.text(m, R.id.rightStatusTop));
		assertEquals("3.0" + Main.centSymbol, Nav.text(m, R.id.rightStatusBottom));

		m.findViewById(R.id.rightStatusLayout).performLongClick();
		e = Nav.open(m, Exam.class);
		report(e.get());
		String text = shown(e.get());
		// The screen text uses CRLF line ends, so it is converted to LF before comparing with the
		// file read back.
		assertEquals(FileExplorer.readFileText(new File(FileExplorer.rootPath, "Exam1.txt")), text.replace("\r\n", "\n"));
		String[] lines = text.split("\r\n");
		int d = 0;
		while (!lines[d].startsWith("Difference and Points"))
			d++;
		String a = lines[d + 2 + 9]; // row A of the differences; A4 is in octave column 4
		assertTrue(a, a.startsWith("A "));
		// Columns are fixed width: characters 32 to 42 hold octave 4 and 22 to 32 octave 3, so a
		// trimmed slice reads difference and points together.
		assertEquals("A4 scores its 3 cents", "3.0 3", a.substring(32, 42).trim());
		assertEquals("A3 in tune", "0.0", a.substring(22, 32).trim());

		Nav.click(e.get(), "View report");
		ActivityController<FileExplorer> fe = Nav.open(e.get(), FileExplorer.class);
		// Only the report is listed; the .tun files saved earlier do not appear in this explorer.
		assertEquals("only the report is listed", "[Exam1.txt]", Arrays.toString(fileNames(fe.get())));
		Nav.pick(fe.get().getListView(), "Exam1.txt");
		Nav.back(e.get(), fe);
		assertEquals(text.replace("\r\n", "\n"), shown(e.get()));

		Nav.click(e.get(), "Main screen");
		Nav.back(m, e);

		// A4 at another partial than in the master: no report, until the exam partials are set
		ActivityController<EdPartials> p = Nav.setting(10, EdPartials.class);
		// Relies on EdPartials having a view whose id is the plain number 48.
		p.get().findViewById(48).performClick();
		p.get().findViewById(R.id.plusButton).performClick();
		Nav.toMain(p);
		m.findViewById(R.id.rightStatusLayout).performLongClick();
		e = Nav.open(m, Exam.class);
		report(e.get());
		// The refusal shows as a dialog, and no text screen is started.
		assertEquals("Not allowed", shadowOf(Nav.dialog()).getTitle().toString());
		assertNull(shadowOf(e.get()).getNextStartedActivity());
		Nav.click(e.get(), "Set the exam partials");
		Nav.ok(Nav.dialog());
		report(e.get());
		// After the exam partials are set, the new report equals the first one exactly, CRLF ends
		// included.
		assertEquals(text, shown(e.get()));
		Nav.back(m, e);
		Nav.end();
	}

	/**
	 * Reads the adapter items as strings in adapter order; an empty list gives an empty array.
	 */
	static String[] fileNames(FileExplorer fe)
	{
		String[] out = new String[fe.getListView().getAdapter().getCount()];
		for (int i = 0; i < out.length; i++)
			out[i] = String.valueOf(fe.getListView().getAdapter().getItem(i));
		return out;
	}
}
