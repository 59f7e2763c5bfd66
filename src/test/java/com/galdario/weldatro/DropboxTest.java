/*
 * Runs Main's Dropbox screens end to end against DropboxServer, which serves a temporary folder as
 * the account, so a test can see what the app sent and change it directly. @Before starts the
 * server and Nav. @After shuts both down, along with any DropboxOps left open. linked signs in
 * through AuthActivity by following the server's redirect back into the app. transfer runs one
 * upload or download with a chosen option and returns the progress text once Cancel reads "Done".
 * Tests cover linking and unlinking, full and selective sync both ways, a download broken midway,
 * the day-count dialog and a rejected credential.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import standin.DropboxServer;

/** Main's Files menu → Dropbox, against the Dropbox stand-in server on a local folder. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File account;
	private ActivityController<DropboxOps> ops;

	@Before
	public void account() throws Exception
	{
		account = tmp.newFolder("dropbox");
		DropboxServer.start(account);
		Nav.start();
	}

	@After
	public void stop()
	{
		// Null when a test never opened the Dropbox screen.
		if (ops != null)
			ops.pause().stop().destroy();
		Nav.end();
		DropboxServer.stop();
	}

	private DropboxOps openOps()
	{
		Nav.menu(Nav.main, R.id.action_files, R.id.dropboxOps);
		ops = Nav.open(Nav.main, DropboxOps.class);
		return ops.get();
	}

	/** Link: the sign-in screen sends the browser to Dropbox, which grants and sends it back; the Dropbox screen resumes linked. */
	private DropboxOps linked() throws Exception
	{
		DropboxOps o = openOps();
		assertFalse(o.findViewById(R.id.copy2dropbox).isEnabled());
		// While unlinked, this button leads to sign-in. The Dropbox screen is paused and stopped,
		// so it can be restarted once sign-in returns.
		o.findViewById(R.id.unlink).performClick();
		ops.pause().stop();
		ActivityController<AuthActivity> auth = Nav.open(o, AuthActivity.class);
		Intent browser = shadowOf(auth.get()).getNextStartedActivity();
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the 302's Location, which leads back into the app, can be
		// delivered to AuthActivity as a VIEW intent.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		assertTrue(auth.get().isFinishing());
		auth.pause().stop().destroy();
		ops.restart().resume();
		return o;
	}

	/** Upload or download with one of the radio choices; returns the final progress text. */
	private String transfer(DropboxOps o, int button, int choice)
	{
		o.findViewById(button).performClick();
		ActivityController<DBXfer> c = Nav.open(o, DBXfer.class);
		DBXfer x = c.get();
		x.findViewById(choice).performClick();
		x.findViewById(R.id.ok).performClick();
		Button cancel = x.findViewById(R.id.cancel);
		// Polls up to 200 rounds of at least 50 ms of real time each, so about ten seconds, for
		// the button to read "Done".
		for (int n = 0; n < 200 && !cancel.getText().toString().equals("Done"); n++)
			AppRun.idle(50);
		String result = Nav.text(x, R.id.progress);
		cancel.performClick();
		assertTrue(x.isFinishing());
		c.pause().stop().destroy();
		return result;
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void linkEnablesTheTransferButtonsAndUnlinkDisablesThem() throws Exception
	{
		DropboxOps o = linked();
		assertTrue(o.findViewById(R.id.copy2dropbox).isEnabled());
		assertTrue(o.findViewById(R.id.copyFromdropbox).isEnabled());
		assertTrue(Main.prefs.getString("DBcredential", null) != null);
		o.findViewById(R.id.unlink).performClick();
		AlertDialog d = Nav.dialog();
		assertEquals("Unlinking!", shadowOf(d).getTitle().toString());
		Nav.ok(d);
		assertFalse(o.findViewById(R.id.copy2dropbox).isEnabled());
		assertFalse(o.findViewById(R.id.copyFromdropbox).isEnabled());
		assertNull(Main.prefs.getString("DBcredential", null));
	}

	@Test
	public void uploadAllThenDownloadOnlyNewerFilesUnlessAll() throws Exception
	{
		File root = new File(FileExplorer.rootPath);
		new File(root, "Church").mkdirs();
		Files.write(new File(root, "Church/organ.tun").toPath(), read(new File(root, "Average.tun")).getBytes());
		// An hour old, so the Dropbox copy rewritten later in the test is newer for the
		// recent-files download.
		new File(root, "Church/organ.tun").setLastModified(System.currentTimeMillis() - 3600000);
		TreeSet<String> app = ExternalMemoryTest.tuningFiles(root, "", new TreeSet<>());
		DropboxOps o = linked();
		assertEquals("Done. " + app.size() + " files uploaded", transfer(o, R.id.copy2dropbox, R.id.xferAll));
		// After "all", the account holds exactly the app's set of tuning files.
		assertEquals(app, ExternalMemoryTest.tuningFiles(account, "", new TreeSet<>()));

		File newer = new File(account, "Church/organ.tun"), same = new File(account, "Vallotti.tem");
		long sameTime = same.lastModified();
		Files.write(newer.toPath(), "changed on Dropbox".getBytes());
		Files.write(same.toPath(), "changed, same time".getBytes());
		// Vallotti.tem keeps its old time while its contents change, so the recent download skips
		// it and fetches only organ.tun, hence "1 files".
		same.setLastModified(sameTime);
		assertEquals("Done. 1 files downloaded", transfer(o, R.id.copyFromdropbox, R.id.xferRecent));
		assertEquals("changed on Dropbox", read(new File(root, "Church/organ.tun")));
		assertFalse(read(new File(root, "Vallotti.tem")).startsWith("changed"));

		// "All" ignores times, so it also restores the file whose time did not change.
		assertEquals("Done. " + app.size() + " files downloaded", transfer(o, R.id.copyFromdropbox, R.id.xferAll));
		assertEquals("changed, same time", read(new File(root, "Vallotti.tem")));
	}

	/** A download cut short is removed, so the next sync of recent files fetches it again. */
	@Test
	public void aFailedDownloadIsFetchedAgainByTheNextSync() throws Exception
	{
		File local = new File(FileExplorer.rootPath, "Vallotti.tem"), remote = new File(account, "Vallotti.tem"), away = new File(account, "away");
		String content = read(local);
		Files.copy(local.toPath(), remote.toPath());
		// Remote one day old, local two days, so the recent-files download picks the file.
		long remoteTime = System.currentTimeMillis() - 86400000L;
		remote.setLastModified(remoteTime);
		local.setLastModified(remoteTime - 86400000L);
		DropboxOps o = linked();
		o.findViewById(R.id.copyFromdropbox).performClick();
		ActivityController<DBXfer> c = Nav.open(o, DBXfer.class);
		DBXfer x = c.get();
		x.findViewById(R.id.xferRecent).performClick();
		// With pause on, each info report waits for OK. The loop presses OK until the "(DL):
		// Vallotti.tem" line appears.
		x.findViewById(R.id.pause).performClick();
		x.findViewById(R.id.ok).performClick();
		for (int n = 0; n < 200 && !Nav.text(x, R.id.progress).contains("(DL): Vallotti.tem"); n++) {
			if (x.findViewById(R.id.ok).getVisibility() == View.VISIBLE)
				x.findViewById(R.id.ok).performClick();
			AppRun.idle(50);
		}
		// Moved away while the transfer is held, so the download that follows fails.
		assertTrue(remote.renameTo(away)); // the file can't be had while it downloads
		x.findViewById(R.id.pause).performClick();
		AlertDialog d = null;
		for (int n = 0; n < 100 && (d == null || !d.isShowing()); n++)
			d = Nav.dialog();
		assertEquals("Error downloading Vallotti.tem", shadowOf(d).getMessage().toString());
		Nav.ok(d); // Skip
		Button cancel = x.findViewById(R.id.cancel);
		for (int n = 0; n < 200 && !cancel.getText().toString().equals("Done"); n++)
			AppRun.idle(50);
		cancel.performClick();
		c.pause().stop().destroy();
		// Choosing Skip leaves no local copy, partial or old.
		assertFalse(local.exists());

		assertTrue(away.renameTo(remote));
		remote.setLastModified(remoteTime);
		assertEquals("Done. 1 files downloaded", transfer(o, R.id.copyFromdropbox, R.id.xferRecent));
		assertEquals(content, read(local));
	}

	@Test
	public void dayCountRefusesZeroAnd10000AndSelectsTheRecentFiles() throws Exception
	{
		File old = new File(FileExplorer.rootPath, "Vallotti.tem");
		// Ten days old, so a 3-day window leaves it out, giving all - 1 uploads and no Dropbox
		// copy.
		old.setLastModified(System.currentTimeMillis() - 10 * 86400000L);
		int all = ExternalMemoryTest.tuningFiles(new File(FileExplorer.rootPath), "", new TreeSet<>()).size();
		DropboxOps o = linked();
		o.findViewById(R.id.copy2dropbox).performClick();
		ActivityController<DBXfer> c = Nav.open(o, DBXfer.class);
		DBXfer x = c.get();
		x.findViewById(R.id.xferNdays).performClick();
		String before = Nav.text(x, R.id.xferNdays);
		for (String entry : new String[] { "0", "10000", "3" }) {
			x.findViewById(R.id.xferNdays).performClick();
			AlertDialog d = Nav.dialog();
			((EditText) d.findViewById(R.id.edTextNewN)).setText(entry);
			Nav.ok(d);
			if (!entry.equals("3")) {
				AlertDialog e = Nav.dialog();
				// 0 and 10000 both fall outside 1 to 9999, and the option's label stays as before.
				assertEquals("Invalid entry.  Number of days must be between 1 and 9999.", shadowOf(e).getMessage().toString());
				e.dismiss();
				assertEquals(before, Nav.text(x, R.id.xferNdays));
			}
		}
		assertEquals("Transfer files less than 3 days old.", Nav.text(x, R.id.xferNdays));
		c.pause().stop().destroy();
		assertEquals("Done. " + (all - 1) + " files uploaded", transfer(o, R.id.copy2dropbox, R.id.xferNdays));
		assertFalse(new File(account, "Vallotti.tem").exists());
	}

	@Test
	public void aRevokedLinkFailsTheTransferAndLeavesDropboxUnlinked()
	{
		// Stores a credential whose token is "revoked", so the upload takes the invalid-token
		// path, as the dialog text shows.
		Main.prefs.edit().putString("DBcredential", new DbxCredential("revoked").toString()).commit();
		DropboxOps o = openOps();
		o.findViewById(R.id.copy2dropbox).performClick();
		ActivityController<DBXfer> c = Nav.open(o, DBXfer.class);
		c.get().findViewById(R.id.ok).performClick();
		AlertDialog d = null;
		// Up to 100 tries for a showing dialog; a latest dialog that is not showing is discarded.
		for (int n = 0; n < 100 && d == null; n++)
			if ((d = Nav.dialog()) != null && !d.isShowing())
				d = null;
		assertEquals("Dropbox Access Token is invalid.  It is necessary to link to Dropbox again before uploading.",
				shadowOf(d).getMessage().toString());
		Nav.ok(d);
		// After OK, the task finishes and the progress text becomes "failed".
		for (int n = 0; n < 100 && !Nav.text(c.get(), R.id.progress).equals("failed"); n++)
			AppRun.idle(50);
		assertEquals("failed", Nav.text(c.get(), R.id.progress));
		c.pause().stop().destroy();
		// Pausing and resuming the Dropbox screen refreshes its buttons against the cleared
		// credential.
		ops.pause().resume();
		assertFalse(o.findViewById(R.id.copy2dropbox).isEnabled());
		assertNull(Main.prefs.getString("DBcredential", null));
	}
}
