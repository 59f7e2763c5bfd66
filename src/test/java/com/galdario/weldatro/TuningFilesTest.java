/*
 * Drives Main's Files menu, the file picker and the temperament screens, and checks both the files
 * under FileExplorer.rootPath and what Main shows afterwards. Each flow pauses the launching
 * screen, builds the launched one from its recorded intent with opened, and returns its result
 * with back before resuming, using TuningStateTest's helpers. The dialog helpers here run the main
 * looper so that work posted by a click has happened before the next step looks for it.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import weldatro.calibration.TemperamentOffsets;

import static com.galdario.weldatro.TuningStateTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: tuning files and temperaments, from Main's own menus. */
@RunWith(RobolectricTestRunner.class)
public class TuningFilesTest
{
	/**
	 * Top folder of the tuning and temperament files; the tests create, read and delete files
	 * under it to check what the screens did.
	 */
	static final File root = new File(FileExplorer.rootPath);

	static void press(AlertDialog d, int button)
	{
		d.getButton(button).performClick();
		// Runs the work the click posted, such as a follow-up dialog, before the caller looks for
		// it.
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog latest()
	{
		// Idles first so that a dialog shown by posted work is already the latest one.
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void firstStartLoadsAverage()
	{
		freshProcess();
		// Spoils the partials and clears the load flag, so the later assertions prove that the
		// first start itself loaded the shipped tuning and its default partials.
		Arrays.fill(TuningState.partials, 3);
		TuningState.templateLoaded = false;
		ActivityController<Main> c = AppRun.startMain();
		Main m = c.get();
		assertTrue(new File(root, "Average.tun").isFile());
		assertTrue(new File(root, "Werckmeister III.tem").isFile());
		assertEquals("Average", text(m, R.id.tuningFile));
		assertTrue(TuningState.templateLoaded);
		// the shipped tuning holds the app's own default partials
		assertArrayEquals(TuningState.defaultPartials, TuningState.partials);
		c.pause().stop().destroy();
	}

	@Test
	public void saveAsInNewFolderThenLoad() throws Exception
	{
		ActivityController<Main> c = coldStart();
		Main m = c.get();
		// Main is paused before each screen it opens and resumed after that screen's result comes
		// back.
		c.pause();
		filesMenu(m, R.id.notations);
		ActivityController<Notations> n = opened(m, Notations.class);
		((EditText) n.get().findViewById(R.id.editNotations)).setText("hello\nworld");
		back(n, m);
		c.resume();
		setOffset(m, "2");
		// A swipe from 10% to 90% of the width raises the partial, later seen as "2nd partial".
		spectrum(m, 0.1f, 0.9f, 0.5f);

		c.pause();
		filesMenu(m, R.id.savetuning);
		ActivityController<SaveFile> sf = opened(m, SaveFile.class);
		((EditText) sf.get().findViewById(R.id.filename)).setText("");
		click(sf.get(), "Save");
		assertEquals("No file name entered", title(latest()));
		click(sf.get(), "New folder");
		AlertDialog d = latest();
		((EditText) d.findViewById(R.id.edTextNewFolder)).setText("Clients");
		press(d, DialogInterface.BUTTON_POSITIVE);
		ListView lv = sf.get().getListView();
		// Opening the new folder makes it the save target, so the file lands in Clients.
		lv.performItemClick(null, row(lv, "Clients"), 0);
		((EditText) sf.get().findViewById(R.id.filename)).setText("Smith");
		click(sf.get(), "Save");
		assertTrue(new File(root, "Clients/Smith.tun").isFile());
		back(sf, m);
		c.resume();
		assertEquals("Smith !", text(m, R.id.tuningFile));

		// a new tuning drops the offset, the partial and the notations
		filesMenu(m, R.id.newtuning);
		// Confirms the new tuning; the partial and the notations saved with Smith can then come
		// back only from the file.
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("fundamental", text(m, R.id.partial));
		assertEquals(null, Notations.savedNotations);

		// a change, not saved: the load asks first, and No goes on to the picker
		spectrum(m, 0.1f, 0.9f, 0.5f);
		c.pause();
		filesMenu(m, R.id.loadtuning);
		d = latest();
		assertEquals("Save Tuning ?", title(d));
		press(d, DialogInterface.BUTTON_NEGATIVE);
		ActivityController<FileExplorer> fe = opened(m, FileExplorer.class);
		// The picker opens in the folder last saved to, and it lists only Smith.tun.
		assertEquals("(in: Clients)", text(fe.get(), R.id.path));
		lv = fe.get().getListView();
		assertEquals(Arrays.asList("Smith.tun"), Arrays.asList(lv.getAdapter().getItem(0)));
		lv.performItemClick(null, 0, 0);
		// 7 is the result the picker sets when a file is picked; back hands it to Main.
		assertEquals(7, shadowOf(fe.get()).getResultCode());
		back(fe, m);
		d = latest();
		assertEquals("Use Tuning File Offset?", title(d));
		// Accepting restores the offset stored in the file, so the 2.00 cents typed before saving
		// shows again.
		press(d, DialogInterface.BUTTON_POSITIVE);
		c.resume();
		assertEquals("Smith !", text(m, R.id.tuningFile));
		assertEquals("Offset   2.00\u00a2", text(m, R.id.offset));
		assertEquals("2nd partial", text(m, R.id.partial));
		c.pause();
		filesMenu(m, R.id.notations);
		n = opened(m, Notations.class);
		// Carriage returns and edge whitespace are dropped, so only the text lines are compared.
		assertEquals("hello\nworld", text(n.get(), R.id.editNotations).replace("\r", "").trim());
		n.pause().stop().destroy();
		// Main is still paused from opening Notations, so only stop and destroy remain.
		c.stop().destroy();
	}

	@Test
	public void searchRenameDelete() throws Exception
	{
		ActivityController<Main> c = coldStart();
		Main m = c.get();
		File dir = new File(root, "Clients");
		dir.mkdir();
		File smith = new File(dir, "Smith.tun"), jones = new File(dir, "Jones.tun"), smythe = new File(dir, "Smythe.tun");
		Files.copy(new File(root, "Average.tun").toPath(), smith.toPath());
		Files.copy(smith.toPath(), jones.toPath());
		c.pause();
		filesMenu(m, R.id.loadtuning);
		ActivityController<FileExplorer> fe = opened(m, FileExplorer.class);
		FileExplorer f = fe.get();
		ListView lv = f.getListView();
		lv.performItemClick(null, row(lv, "Clients"), 0);
		assertEquals(2, lv.getAdapter().getCount());

		f.onOptionsItemSelected(menuItem(f, R.id.action_search));
		AlertDialog d = latest();
		((EditText) d.findViewById(R.id.edText)).setText("sm");
		// The list filters as the text is typed: "sm" leaves only Smith.tun.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Smith.tun", lv.getAdapter().getItem(0));
		assertEquals("(1 found )", ((android.widget.TextView) d.findViewById(R.id.numFound)).getText().toString());
		press(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, lv.getAdapter().getCount());

		// rename: a taken name is refused, a free one renames the file
		for (String name : new String[] {"Jones", "Smythe"}) {
			// Smith.tun is still listed on the second pass because the rename to the taken name
			// Jones is refused.
			lv.getOnItemLongClickListener().onItemLongClick(lv, null, row(lv, "Smith.tun"), 0);
			// Item 1 of the long-click menu is rename; item 0, used below, is delete.
			shadowOf(latest()).clickOnItem(1);
			ShadowLooper.idleMainLooper();
			// The rename dialog is reached through the picker's renameDialog field.
			Dialog rd = f.renameDialog.getDialog();
			((EditText) rd.findViewById(R.id.edTextNewName)).setText(name);
			press((AlertDialog) rd, DialogInterface.BUTTON_POSITIVE);
			assertEquals(name.equals("Jones") ? "Name entered is a duplicate of one that already exists" : "Renaming Done", title(latest()));
		}
		assertFalse(smith.exists());
		assertTrue(smythe.isFile() && jones.isFile());
		assertEquals(Arrays.asList("Jones.tun", "Smythe.tun"), Arrays.asList(lv.getAdapter().getItem(0), lv.getAdapter().getItem(1)));

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row(lv, "Jones.tun"), 0);
		shadowOf(latest()).clickOnItem(0);
		// The second click answers the delete confirmation, which is also an item list.
		shadowOf(latest()).clickOnItem(0);
		assertFalse(jones.exists());
		assertEquals(1, lv.getAdapter().getCount());

		// a folder with files in it is deleted only after a second question
		click(f, "Back (up one folder)");
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row(lv, "Clients"), 0);
		shadowOf(latest()).clickOnItem(0);
		// Clients still holds Smythe.tun, so after the usual two choices a further dialog asks
		// again.
		shadowOf(latest()).clickOnItem(0);
		d = latest();
		assertEquals("Delete non-empty directory?", title(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dir.exists());
		assertEquals(-1, row(lv, "Clients"));
		fe.pause().stop().destroy();
		c.stop().destroy();
	}

	@Test
	public void newTemperament() throws Exception
	{
		ActivityController<Main> c = coldStart();
		Main m = c.get();
		c.pause();
		m.findViewById(R.id.settingsButton).performClick();
		ActivityController<Settings> s = opened(m, Settings.class);
		// Row 5 of Settings opens the picker for temperament files.
		s.get().getListView().performItemClick(null, 5, 5);
		ActivityController<FileExplorer> fe = opened(s.get(), FileExplorer.class);
		ListView lv = fe.get().getListView();
		assertTrue(row(lv, "Werckmeister III.tem") >= 0);
		click(fe.get(), "New");
		ActivityController<EnterHT> e = opened(fe.get(), EnterHT.class);
		click(e.get(), "Save");
		assertEquals("Invalid Temper. Name", title(latest()));
		((EditText) e.get().findViewById(R.id.offset3)).setText("-5.5");
		((EditText) e.get().findViewById(R.id.tempName)).setText("MyTemp");
		click(e.get(), "Save");
		String tem = FileExplorer.readFileText(new File(root, "MyTemp.tem"));
		// The file lists each note from A upward with its offset to two decimals; offset3 is the
		// fourth note, C.
		assertTrue(tem, tem.startsWith("A    0.00\nA#   0.00\nB    0.00\nC   -5.50\n"));
		back(e, fe.get());

		// After EnterHT saves, the picker goes on to the options screen.
		ActivityController<HTOptions> h = opened(fe.get(), HTOptions.class);
		Spinner rotate = h.get().findViewById(R.id.rotate);
		assertEquals("Rotate C to C#", rotate.getAdapter().getItem(1));
		((CheckBox) h.get().findViewById(R.id.aeqzero)).performClick();
		rotate.setSelection(2);
		ShadowLooper.idleMainLooper();
		click(h.get(), "Done");
		back(h, fe.get());
		back(fe, s.get());
		back(s, m);
		c.resume();
		assertEquals("MyTemp", text(m, R.id.temperament));
		assertEquals(1, TemperamentOffsets.mode);
		// The checked box and the spinner's position 2 come back as mode 1 and keyOffset 2.
		assertEquals(2, TemperamentOffsets.keyOffset);

		// a picked file: its options open as set; a file short of notes, or backing out of the
		// options, leaves the temperament off
		Files.write(new File(root, "Half.tem").toPath(), "A    1.00\nC   -5.50\n".getBytes());
		// Each pass repeats the whole Settings route, and the options screen must open with the
		// box and the rotation left from MyTemp.
		for (String name : new String[] {"Half.tem", "Vallotti.tem"}) {
			c.pause();
			m.findViewById(R.id.settingsButton).performClick();
			s = opened(m, Settings.class);
			s.get().getListView().performItemClick(null, 5, 5);
			fe = opened(s.get(), FileExplorer.class);
			lv = fe.get().getListView();
			lv.performItemClick(null, row(lv, name), 0);
			h = opened(fe.get(), HTOptions.class);
			assertTrue(((CheckBox) h.get().findViewById(R.id.aeqzero)).isChecked());
			assertEquals(2, ((Spinner) h.get().findViewById(R.id.rotate)).getSelectedItemPosition());
			if (name.equals("Half.tem"))
				click(h.get(), "Done");
			else
				h.get().onBackPressed();
			back(h, fe.get());
			back(fe, s.get());
			back(s, m);
			c.resume();
			// Done on the two-note file and Back on Vallotti both leave nonEqualTemperament false.
			assertFalse(name, TuningState.nonEqualTemperament);
		}
		c.pause().stop().destroy();
	}
}
