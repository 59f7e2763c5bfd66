package com.galdario.weldatro;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Over-pull: pre-measuring every 4th key, then over-pull tuning with the option screens. */
@RunWith(RobolectricTestRunner.class)
public class OverpullTest
{
	static String right(int id)
	{
		return Nav.text(Nav.main, id).replaceAll(" +", " ");
	}

	/** The over-pull offset Main's right status shows, in cents. */
	static float offset()
	{
		String b = right(R.id.rightStatusBottom);
		assertTrue(b, b.endsWith(" " + Main.centSymbol));
		return Float.parseFloat(b.substring(0, b.length() - 2));
	}

	static void spin(Activity a, int id, int pos)
	{
		((Spinner) a.findViewById(id)).setSelection(pos);
		AppRun.idle(100);
	}

	/** From Main's left status: Overpull, then one of its option screens, set, Done, and back to Main. */
	static void option(String button, Class<? extends Activity> cls, int spinner, int pos)
	{
		Nav.main.findViewById(R.id.leftStatusLayout).performClick();
		ActivityController<Overpull> op = Nav.open(Nav.main, Overpull.class);
		Nav.click(op.get(), button);
		ActivityController<? extends Activity> c = Nav.open(op.get(), cls);
		spin(c.get(), spinner, pos);
		Nav.click(c.get(), "Done");
		c.pause().stop().destroy();
		Nav.back(Nav.main, op);
	}

	static List<String> rows(ListView list)
	{
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(list.getAdapter().getItem(i).toString());
		return out;
	}

	@Test
	public void premeasureThenOverpullTuningWithOptionsAndRestart()
	{
		Main m = Nav.start();
		ActivityController<Overpull> op = Nav.setting(3, Overpull.class);
		spin(op.get(), R.id.opStage, 3); // every 4th key
		op.get().findViewById(R.id.opPremeasure).performClick();
		Nav.toMain(op);
		assertEquals("Over-pull", Nav.text(m, R.id.leftStatusTop));
		assertEquals("pre-measuring", Nav.text(m, R.id.leftStatusBottom));

		// Each key's reading: 20 cents flat up to A2, 40 cents flat from C#3 up
		for (int key = 0; key <= 87; key = key == 84 ? 87 : key + 4) {
			String name = TuningState.noteName(key);
			assertEquals("Now Play " + name, right(R.id.rightStatusBottom));
			float c = key <= 24 ? -20 : -40;
			AppRun.tone(TuningState.stretchFactor * Math.pow(2, c / 1200.0), 8000, 0);
			String was = name + " was ";
			for (int t = 0; t < 80 && !right(R.id.rightStatusTop).startsWith(was) && TuningState.overpullMode == 1; t++)
				AppRun.idle(100);
			if (key == 87)
				break; // the last reading: over-pull tuning follows at once
			String top = right(R.id.rightStatusTop);
			assertTrue(top, top.startsWith(was));
			assertEquals(top, c, Float.parseFloat(top.substring(was.length(), top.length() - 1)), 1.0f);
		}
		AppRun.tone(0, 0, 0);
		assertEquals("tuning", Nav.text(m, R.id.leftStatusBottom));
		assertEquals(-40f, Overpull.pitches[87], 1f);
		assertEquals("A0", Nav.text(m, R.id.currentNote));
		assertEquals(20f, offset(), 0.5f);

		// Right status: the readings by section; one is deleted
		m.findViewById(R.id.rightStatusLayout).performClick();
		ActivityController<EdPremeasure> ed = Nav.open(m, EdPremeasure.class);
		ListView list = ed.get().findViewById(R.id.listView);
		List<String> rows = rows(list);
		assertTrue(rows.toString(), rows.get(0).startsWith("Bass Bridge (avg=-2"));
		assertTrue(rows.get(8).startsWith("C#3 was -4"));
		assertTrue(rows.get(9).startsWith("Tenor Bridge (avg=-4"));
		assertEquals(23 + 2, rows.size());
		Nav.pick(list, "A7 was");
		Nav.ok(Nav.dialog());
		assertFalse(rows(list).toString().contains("A7 was"));
		Nav.back(m, ed);

		// A#2 (no reading, between A2 and C#3): its offset as factor, breaks and limits change
		Nav.tap(0.9f, 0.25f);
		Nav.tap(0.9f, 0.25f);
		Nav.tap(0.6f, 0.75f);
		assertEquals("A#2", Nav.text(m, R.id.currentNote));
		assertEquals(25f, offset(), 0.5f);
		option("Over-pull factor", OPFactor.class, R.id.spin, 25); // 1.50
		assertEquals(37.5f, offset(), 0.75f);
		option("Bridge and strut breaks", OPHighestBass.class, R.id.bass, 9); // bass bridge ends at A2
		assertEquals("capped by the bass limit", 50f, offset(), 0f);
		assertEquals(0xffffb2b2, ((ColorDrawable) m.findViewById(R.id.rightStatusLayout).getBackground()).getColor());
		option("Safety limits", OPSafetyLimSel.class, R.id.bass, 21); // 115 cents
		assertEquals(60f, offset(), 1f);

		// A restart reads the readings back from Premeasure.otm
		Nav.end();
		Nav.restart();
		assertEquals(1, Overpull.hasPitch[0]);
		assertEquals(-20f, Overpull.pitches[0], 1f);
		assertEquals(1, Overpull.hasPitch[87]);
		assertEquals("deleted", 0, Overpull.hasPitch[84]);
		Nav.end();
	}

	@Test
	public void keysToPremeasureAndTrebleLimit()
	{
		int[] counts = { 88, 45, 30, 23 };
		for (int stage = 0; stage < 4; stage++) {
			Overpull.stage = stage;
			int n = -1, last = -1, count = 0;
			while ((n = Overpull.findSlot(n)) >= 0) {
				last = n;
				count++;
			}
			assertEquals("stage " + stage, counts[stage], count);
			assertEquals(87, last);
		}
		Overpull.clearAll();
		Overpull.pitches[60] = 45; // sharp: pulled down, above the wound strings by the treble limit
		Overpull.hasPitch[60] = 1;
		TuningState.opFactorIndex = 20;
		TuningState.trebleSafetyCents = 30;
		Overpull.computeOffset(60);
		assertEquals(-30f, Overpull.offsetValue, 0f);
		assertTrue(Overpull.active);
		Overpull.clearAll();
		Overpull.stage = 2;
	}
}
