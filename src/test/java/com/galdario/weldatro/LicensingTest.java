/*
 * Covers the licensing screen, with LicenceServer running for the whole class. Before each test,
 * freshProcess clears AndroidID's saved key and starts the app anew; tests call it again mid-run
 * to act as a restart. licensing opens the screen from Settings row 17, save enters a number and
 * returns the dialog it raised, and deviceId reads the id through Other Options. The cases are a
 * 20-digit number refused locally, a 12-digit one refused by the server, the id surviving a
 * restart and a build change, engine read-backs never equalling the key, and the trial hold.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.os.Build;
import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Random;
import java.util.zip.CRC32;

import standin.LicenceServer;
import weldatro.calibration.ServerVerifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings → Licensing, the device id, on-line verification against the refusing stand-in, the trial hold. */
@RunWith(RobolectricTestRunner.class)
public class LicensingTest
{
	@BeforeClass
	public static void server() throws Exception
	{
		LicenceServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		LicenceServer.stop();
	}

	@Before
	public void freshProcess()
	{
		// Clearing the cached key makes AndroidID load or build it again, as a restarted process
		// would.
		ReflectionHelpers.setStaticField(AndroidID.class, "savedKey", null);
		Nav.start();
	}

	@After
	public void stop()
	{
		Nav.end();
	}

	private static EnterGenLicense licensing()
	{
		EnterGenLicense e = Nav.setting(17, EnterGenLicense.class).get();
		// Lets posted work run so the startup dialog is showing before the test reads it.
		AppRun.idle(50);
		return e;
	}

	private static AlertDialog save(EnterGenLicense e, String number)
	{
		((EditText) e.findViewById(R.id.licnum)).setText(number);
		Nav.click(e, "Save");
		return Nav.dialog();
	}

	private static String message(AlertDialog d)
	{
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void notLicensedYetAndATwentyDigitNumberIsNotForThisDevice()
	{
		EnterGenLicense e = licensing();
		assertEquals("Not licensed yet", shadowOf(Nav.dialog()).getTitle().toString());
		AlertDialog d = save(e, "12345678901234567890");
		assertEquals("License number entered is not correct for this device.  Be sure all digits are entered correctly.", message(d));
	}

	@Test
	public void aTwelveDigitNumberIsVerifiedOnLineAndTheServerRefusesIt()
	{
		EnterGenLicense e = licensing();
		Nav.dialog().dismiss();
		AlertDialog ask = save(e, "123456789012");
		assertEquals("Verify now", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		Nav.ok(ask);
		AlertDialog d = Nav.dialog();
		// Re-reads the latest dialog up to 200 times until its positive button says Done, which
		// marks the end of the server exchange.
		for (int n = 0; n < 200 && !d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Done"); n++)
			d = Nav.dialog();
		assertEquals("License number not found in database", message(d));
		assertFalse(ServerVerifier.isVerified());
	}

	private static String deviceId(EnterGenLicense e)
	{
		Nav.click(e, "Other Options");
		shadowOf(Nav.dialog()).clickOnItem(2);
		AndroidID a = Nav.open(e, AndroidID.class).get();
		return Nav.text(a, R.id.idString);
	}

	@Test
	public void theDeviceIdStaysTheSameAcrossRestartsAndSystemUpdates() throws Exception
	{
		String id = deviceId(licensing());
		// The id is five groups of four hex digits. The last group is the low 16 bits of the CRC32
		// of the first sixteen digits, in upper-case hex.
		assertTrue(id, id.matches("[0-9A-F]{4}(-[0-9A-F]{4}){4}"));
		String plain = id.replace("-", "");
		CRC32 crc = new CRC32();
		crc.update(plain.substring(0, 16).getBytes("UTF-8"));
		assertEquals(String.format("%04X", crc.getValue() & 0xFFFF), plain.substring(16));
		String display = Build.DISPLAY;
		try {
			// Changes Build.DISPLAY and restarts to check that the id does not depend on it;
			// finally restores the field for other tests.
			ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display + " update");
			Nav.end();
			freshProcess();
			assertEquals(id, deviceId(licensing()));
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
		}
	}

	/** The engine's licence slots never grant: no stored number reads back as this device's key. */
	@Test
	public void noLicenceNumberMakesTheEngineReadBackMatchTheDeviceKey()
	{
		deviceId(licensing());
		BitWindow key = AndroidID.loadSavedKey();
		Random r = new Random(17);
		for (int n = 0; n < 3000; n++) {
			BitWindow w = new BitWindow();
			// Round 0 uses the saved key's own halves. The other 2999 rounds use random values
			// below 1e10 from seed 17, so every run tries the same values.
			w.high = n == 0 ? key.high : (long) (r.nextDouble() * 1e10);
			w.low = n == 0 ? key.low : (long) (r.nextDouble() * 1e10);
			for (int i = 0; i < 11; i++)
				Main.fftEngine.CPcomm(i + 11, w.shiftOut());
			w.high = w.low = 0;
			for (int i = 0; i < 11; i++)
				w.pushBit(Main.fftEngine.CPcomm(i, 0));
			assertNotEquals(key.high, w.high);
		}
		// Even with the key halves stored under Oct2 and Oct3, the restarted app still reports no
		// licence.
		Main.prefs.edit().putLong("Oct2", key.high).putLong("Oct3", key.low).commit();
		Nav.end();
		freshProcess();
		licensing();
		assertEquals("Not licensed yet", shadowOf(Nav.dialog()).getTitle().toString());
	}

	@Test
	public void afterThirteenNoteChangesTheTrialHoldsNoteSwitching()
	{
		// Zeroes the trial counters so the count of note changes starts from nothing.
		ReflectionHelpers.setStaticField(Main.class, "failedMeasureCount", 0);
		Main.holdCountdown = 0;
		try {
			for (int n = 0; n <= 13; n++) {
				// Before each tap, idles until silentTicks exceeds 18.
				while ((int) ReflectionHelpers.getStaticField(Main.class, "silentTicks") <= 18)
					AppRun.idle(100);
				int note = TuningState.currentNote;
				Nav.tap(0.55f, 0.75f);
				// Taps 0 to 12 each advance the note; the fourteenth tap, n = 13, leaves it
				// unchanged because the hold has begun.
				assertEquals(n < 13 ? note + 1 : note, TuningState.currentNote);
			}
			AlertDialog d = Nav.dialog();
			// The hold dialog may show only after some polling, so the latest dialog is read up to
			// 50 more times.
			for (int n = 0; n < 50 && !d.isShowing(); n++)
				d = Nav.dialog();
			assertEquals("Trial Wait...", shadowOf(d).getTitle().toString());
			assertTrue(Main.holdCountdown > 0);
			d.dismiss();
		} finally {
			// Clears the hold so later tests can switch notes.
			Main.holdCountdown = 0;
		}
	}
}
