/*
 * Tests ExtMem's copy to and load from external storage, with the storage state set through
 * ShadowEnvironment before the screen opens. extMem walks from Main to the screen. transfer builds
 * FileTransfer from the intent ExtMem started, records every status text in shown, and waits until
 * the button no longer reads Cancel. tuningFiles lists .tun, .tem and .txt files by relative path,
 * so two folders compare as sets. Other cases cover unmounted storage, an empty source, a blocked
 * target, a stale volume count and Cancel on a restarted copy; stop resets the executor and ends
 * the app after each test.
 */
package com.galdario.weldatro;

import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About → External memory: ExtMem and FileTransfer. */
@RunWith(RobolectricTestRunner.class)
public class ExternalMemoryTest
{
	/**
	 * Holds every status text shown across all transfers in one test, in order, so the last
	 * entries are the final messages.
	 */
	private final List<String> shown = new ArrayList<>();

	@After
	public void stop()
	{
		// Puts back the default AsyncTask executor, so the queue installed by the pause test does
		// not carry into later tests.
		ShadowPausedAsyncTask.overrideExecutor(null);
		Nav.end();
	}

	/** Main → gear → About → External memory. */
	private ActivityController<ExtMem> extMem()
	{
		Nav.start();
		About about = Nav.setting(20, About.class).get();
		Nav.click(about, "External memory");
		return Nav.open(about, ExtMem.class);
	}

	/** Runs the transfer ExtMem started (watching its status from the start) and returns its screen at the end. */
	private ActivityController<FileTransfer> transfer(ExtMem ext)
	{
		// The intent must name FileTransfer. The activity is built by hand so the watcher is
		// attached after create and before start, which catches the first status.
		Intent i = shadowOf(ext).getNextStartedActivity();
		assertEquals(FileTransfer.class.getName(), i.getComponent().getClassName());
		ActivityController<FileTransfer> c = Robolectric.buildActivity(FileTransfer.class, i).create();
		((TextView) c.get().findViewById(R.id.status)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int n) { }
			public void onTextChanged(CharSequence s, int a, int b, int n) { }
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		c.start().postCreate(null).resume().visible();
		Button b = c.get().findViewById(R.id.cancelButton);
		// Polls up to 100 times at 50 ms, about 5 s, until the button leaves Cancel, which marks
		// the end of the transfer.
		for (int n = 0; n < 100 && b.getText().toString().equals("Cancel"); n++)
			AppRun.idle(50);
		return c;
	}

	/**
	 * Recurses into folders and builds names with / separators relative to the starting folder, as
	 * in Reports/exam.txt.
	 */
	static TreeSet<String> tuningFiles(File root, String rel, TreeSet<String> into)
	{
		for (File f : root.listFiles()) {
			String name = rel + f.getName();
			if (f.isDirectory())
				tuningFiles(f, name + "/", into);
			else if (FileExplorer.isTunFile(name) || FileExplorer.isTemFile(name) || FileExplorer.isTxtFile(name))
				into.add(name);
		}
		return into;
	}

	@Test
	public void copyToExternalThenLoadBringsANewFileIntoTheTuningList() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ExtMem ext = extMem().get();
		File external = new File(ExtMem.externalPath);
		assertEquals(external.getPath(), ((TextView) ext.findViewById(R.id.editSDPath)).getText().toString());
		// A file inside a subfolder checks that the copy keeps folder paths.
		new File(FileExplorer.rootPath, "Reports").mkdirs();
		Files.write(new File(FileExplorer.rootPath, "Reports/exam.txt").toPath(), "exam".getBytes());
		TreeSet<String> app = tuningFiles(new File(FileExplorer.rootPath), "", new TreeSet<>());
		assertTrue(app.contains("Average.tun") && app.contains("Reports/exam.txt"));

		ext.findViewById(R.id.copyToExt).performClick();
		FileTransfer t = transfer(ext).get();
		assertEquals("Transfer Complete", shown.get(shown.size() - 1));
		// The line before the final status gives the count, which equals the number of matching
		// files in the app folder.
		assertEquals(app.size() + " files copied", shown.get(shown.size() - 2));
		// The external tree must hold exactly the same set of tuning, template and text files.
		assertEquals(app, tuningFiles(external, "", new TreeSet<>()));
		t.findViewById(R.id.cancelButton).performClick();
		assertTrue(t.isFinishing());

		// A file that exists only on external storage, made from Average.tun's bytes, must arrive
		// in the app folder on load.
		Files.write(new File(external, "New piano.tun").toPath(),
				Files.readAllBytes(new File(FileExplorer.rootPath, "Average.tun").toPath()));
		ext.findViewById(R.id.loadFromExt).performClick();
		transfer(ext);
		assertEquals("Transfer Complete", shown.get(shown.size() - 1));
		assertTrue(new File(FileExplorer.rootPath, "New piano.tun").isFile());

		// Main restarts with its folder pointed at the app root, so the load list reads that
		// folder afresh.
		TuningState.folderPath = FileExplorer.rootPath;
		Nav.mc.restart().resume();
		Nav.menu(Nav.main, R.id.action_files, R.id.loadtuning);
		FileExplorer load = Nav.open(Nav.main, FileExplorer.class).get();
		List<String> listed = new ArrayList<>();
		for (int i = 0; i < load.getListAdapter().getCount(); i++)
			listed.add(load.getListAdapter().getItem(i).toString());
		assertTrue(listed.toString(), listed.contains("New piano.tun"));
	}

	@Test
	public void unmountedStorageIsRefusedAndAnEmptyFolderHasNothingToLoad()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ExtMem ext = extMem().get();
		ext.findViewById(R.id.copyToExt).performClick();
		assertEquals("Error: External memory not available for writing", ShadowToast.getTextOfLatestToast());
		ext.findViewById(R.id.loadFromExt).performClick();
		assertEquals("Error: External memory not available for reading", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Empties external storage so loading finds nothing; the status then ends on the no-files
		// message, and the button turns to Back.
		for (File f : new File(ExtMem.externalPath).listFiles())
			f.delete();
		ext.findViewById(R.id.loadFromExt).performClick();
		FileTransfer t = transfer(ext).get();
		assertEquals("No files were found to copy!", shown.get(shown.size() - 1));
		assertEquals("Back", ((Button) t.findViewById(R.id.cancelButton)).getText().toString());
	}

	/** A file that can't be written stops the copy with its name instead of reporting it complete. */
	@Test
	public void aFileThatCannotBeWrittenFailsTheCopy()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ExtMem ext = extMem().get();
		new File(ExtMem.externalPath, "Average.tun").mkdirs(); // a folder stands where the copy goes
		ext.findViewById(R.id.copyToExt).performClick();
		FileTransfer t = transfer(ext).get();
		// The failing file's name is the final status, with no Transfer Complete after it.
		assertEquals("Error copying Average.tun", shown.get(shown.size() - 1));
		assertEquals("Back", ((Button) t.findViewById(R.id.cancelButton)).getText().toString());
	}

	/** A card taken out while the screen is open: Change counts the volumes again. */
	@Test
	public void changeAfterACardIsRemovedCountsTheVolumesAgain()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ExtMem ext = extMem().get();
		// Sets the private count as if two volumes had been found earlier, so Change must count
		// again and find one.
		ReflectionHelpers.setStaticField(ExtMem.class, "volumeCount", 2); // counted with the card in
		ext.findViewById(R.id.updateSDPath).performClick();
		assertEquals("Only one choice", shadowOf(Nav.dialog()).getTitle().toString());
	}

	/** A copy restarted after a pause keeps its own state: Cancel then stops it instead of closing. */
	@Test
	public void cancelAfterAPausedCopyRestartsStopsTheNewCopy()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ExtMem ext = extMem().get();
		List<Runnable> queued = new ArrayList<>();
		// Queues AsyncTask work instead of running it, so the copy has not begun when the screen
		// pauses and resumes.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		ext.findViewById(R.id.copyToExt).performClick();
		ActivityController<FileTransfer> c = Nav.open(ext, FileTransfer.class);
		c.pause().resume();
		AppRun.idle(50);
		FileTransfer t = c.get();
		t.findViewById(R.id.cancelButton).performClick();
		// Cancel on the running copy stops it instead of closing the screen.
		assertFalse(t.isFinishing());
		// The queued work then runs on the test thread, and the status ends on the cancel message.
		for (Runnable r : queued)
			r.run();
		AppRun.idle(50);
		assertEquals("Cancelled!", ((TextView) t.findViewById(R.id.status)).getText().toString());
	}
}
