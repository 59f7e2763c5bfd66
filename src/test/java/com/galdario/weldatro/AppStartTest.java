package com.galdario.weldatro;

import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.DropboxServer;
import standin.LicenceServer;
import standin.NtpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start: Main from the launcher intent, with the stand-ins running; writes a PNG of the
 * screen to the path in -Dapp.png (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@BeforeClass
	public static void standIns() throws Exception
	{
		NtpServer.start();
		LicenceServer.start();
		DropboxServer.start(new File("target/dropbox"));
	}

	@AfterClass
	public static void stop()
	{
		NtpServer.stop();
		LicenceServer.stop();
		DropboxServer.stop();
	}

	@Test
	public void launcherOpensMainScreen() throws Exception
	{
		ActivityController<Main> c = AppRun.startMain();
		Main m = c.get();
		assertEquals("A4", ((TextView) m.findViewById(R.id.currentNote)).getText().toString());
		assertTrue(((TextView) m.findViewById(R.id.freq)).getText().toString().contains("440"));
		AppRun.png(m, new File(System.getProperty("app.png", "target/main.png")));
	}
}
