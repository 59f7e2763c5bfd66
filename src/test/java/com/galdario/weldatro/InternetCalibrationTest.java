/*
 * Runs the internet calibration screen against NtpServer with a simulated microphone that delivers
 * audio 1% fast. fastMicrophone paces direct-buffer reads in real time. After syncClock records
 * the clock offset, realTime keeps the paused main looper in step with the wall clock, so the
 * app's timers fire as the audio arrives. until polls a view's text in 200 ms steps of real time,
 * and number pulls one value out of a status line by regex. Each test's screen and Settings are
 * torn down in stop.
 */
package com.galdario.weldatro;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.NtpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings → Do a calibration → Internet Calibration, against the NTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InternetCalibrationTest
{
	/** The microphone's clock runs this much fast against true time. */
	private static final double MIC_ERROR = 0.01;
	/**
	 * These are kept between calls so ical can reuse Settings, and close and stop can tear down
	 * whatever a test opened.
	 */
	private ActivityController<Settings> settings;
	private ActivityController<ICal> ical;

	@BeforeClass
	public static void server() throws Exception
	{
		NtpServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		NtpServer.stop();
	}

	@After
	public void stop()
	{
		close();
		if (settings != null)
			settings.pause().stop().destroy();
		Nav.end();
	}

	/**
	 * Shared by the source's reads: start is when the first direct read happened, and bytes is the
	 * total delivered since then.
	 */
	private static long start, bytes;

	/** A microphone whose reads arrive at 44100 * (1 + MIC_ERROR) samples per real second. */
	private static void fastMicrophone()
	{
		// Reset on each call so pacing starts from this run's first read.
		start = bytes = 0;
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] a, int off, int n, boolean blocking)
			{
				// Short-array reads are filled at the record's rate and return at once; only
				// direct-buffer reads are paced.
				AppRun.fill(a, off, n, record.getSampleRate());
				return n;
			}

			@Override
			public int readInDirectBuffer(ByteBuffer b, int size, boolean blocking)
			{
				if (start == 0)
					start = System.nanoTime();
				bytes += size;
				// Halving bytes gives 16-bit samples, each due at 44100 × 1.01 = 44541 per second.
				// For example, 88200 bytes are 44100 samples, due after about 0.990 s.
				long due = start + (long) (bytes / 2 / (44100 * (1 + MIC_ERROR)) * 1e9);
				try {
					// Sleeps in 1 ms steps until the due time, which sets the real rate the app
					// measures.
					while (System.nanoTime() < due)
						Thread.sleep(1);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the reading thread still sees the interrupt.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	private ICal ical()
	{
		// Settings is opened once per test and reused by later calls.
		if (settings == null)
			settings = Nav.settings();
		// Row 15 opens a list dialog, and its item at index 4 starts ICal.
		Nav.row(settings.get().getListView(), 15);
		shadowOf(Nav.dialog()).clickOnItem(4);
		ical = Nav.open(settings.get(), ICal.class);
		return ical.get();
	}

	/** The calibration screen goes, and its audio thread with it. */
	private void close()
	{
		if (ical != null)
			ical.pause().stop().destroy();
		ical = null;
	}

	private static long lag;

	/** From here on realTime keeps the device's uptime clock in step with real time. */
	private static void syncClock()
	{
		// Records the gap between the wall clock and uptime now; any later growth of this gap is
		// how far the looper lags.
		lag = System.currentTimeMillis() - SystemClock.uptimeMillis();
	}

	/** Lets real time pass, the uptime clock with it. */
	private static void realTime(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException ignored) {
			}
			// ahead is how far real time has moved past the looper clock since syncClock. Idling
			// by it runs due tasks, and a negative gap idles by zero.
			long ahead = System.currentTimeMillis() - SystemClock.uptimeMillis() - lag;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(ahead, 0)));
		}
	}

	private static void until(ICal c, int id, String start, long ms)
	{
		// Gives up after ms of real time; the assert then reports the text actually shown.
		for (long t = 0; t < ms && !Nav.text(c, id).startsWith(start); t += 200)
			realTime(200);
		assertTrue(Nav.text(c, id), Nav.text(c, id).startsWith(start));
	}

	private static double number(String pattern, String text)
	{
		Matcher m = Pattern.compile(pattern).matcher(text);
		assertTrue(text, m.find());
		// The first group must parse as a decimal; a missing match fails with the whole text in
		// the message.
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void calibrationMeasuresTheMicrophoneAgainstTimeServersAndAcceptStoresIt()
	{
		Nav.start();
		fastMicrophone();
		ICal c = ical();
		syncClock();
		c.findViewById(R.id.beginButton).performClick();
		until(c, R.id.stat4, "Time server 4: Round-trip=", 10000);
		for (int id : new int[] { R.id.stat1, R.id.stat2, R.id.stat3 })
			assertTrue(Nav.text(c, id).matches("Time server \\d: Round-trip=\\d\\.\\d{3} sec\\."));
		until(c, R.id.stat5, "Initial audio block timing completed", 60000);
		until(c, R.id.beginButton, "End w/ ", 150000);
		c.findViewById(R.id.beginButton).performClick();
		until(c, R.id.stat5, "Final audio block timing completed", 60000);
		until(c, R.id.beginButton, "Accept the Results", 90000);
		String stat = Nav.text(c, R.id.stat5);
		// Audio is measured at 22050 Hz, so the fast clock should give 22050 × 1.01 = 22270.5,
		// within 22.05.
		assertEquals(22050 * (1 + MIC_ERROR), number("ASR=\\s*([0-9.]+)", stat), 22050 * 1e-3);
		assertEquals(1, number("nRatio=([0-9.]+)", stat), 1e-3);
		double cents = number("calibration \\((-?[0-9.]+) cents\\)", Nav.text(c, R.id.instructions));
		// A clock 1% fast is 1200 · log2(1.01) ≈ 17.2 cents; the check allows ±2.
		assertEquals(1200 * Math.log(1 + MIC_ERROR) / Math.log(2), cents, 2);

		c.findViewById(R.id.beginButton).performClick();
		assertTrue(c.isFinishing());
		close();
		Nav.row(settings.get().getListView(), 20);
		About about = Nav.open(settings.get(), About.class).get();
		assertEquals(String.format("Calibrated sample rate = %5.3f", Main.sampleRateActual), Nav.text(about, R.id.samRate));
		assertEquals(22050 * (1 + MIC_ERROR), Main.sampleRateActual, 22050 * 2e-3);
		// Accept stores the rate in prefs under ActSamRate, and it must equal Main's value
		// exactly.
		assertEquals(Main.sampleRateActual, Main.prefs.getFloat("ActSamRate", 0), 0);

		// Opening ICal again and pressing the default button sets the rate back to exactly 22050.
		ical().findViewById(R.id.defButton).performClick();
		assertEquals(22050, Main.sampleRateActual, 0);
		Nav.row(settings.get().getListView(), 20);
		assertEquals("--Audio sample rate using factory default--", Nav.text(Nav.open(settings.get(), About.class).get(), R.id.samRate));
	}

	/** Leaving the screen while the audio blocks are timed ends the calibration, without a crash. */
	@Test
	public void pauseWhileTimingAudioEndsTheCalibration() throws Exception
	{
		Nav.start();
		fastMicrophone();
		ICal c = ical();
		syncClock();
		c.findViewById(R.id.beginButton).performClick();
		// Waits up to 30 s of real time for the audio-block countdown to start.
		for (long t = 0; t < 30000 && !Nav.text(c, R.id.stat5).endsWith("audio blocks remaining"); t += 200)
			realTime(200);
		assertTrue(Nav.text(c, R.id.stat5), Nav.text(c, R.id.stat5).endsWith("audio blocks remaining"));
		Thread.sleep(1500); // the timer posts its ticks meanwhile
		ical.pause();
		// Runs what the pause posted before resuming, so the resume finds the calibration already
		// ended.
		shadowOf(Looper.getMainLooper()).idle();
		ical.resume();
		assertEquals("Calibration was interrupted.  If you want to do a calibration you will have to start it from the beginning again.",
				shadowOf(Nav.dialog()).getMessage().toString());
	}

	/** A time server that answers late: its reply is not taken as the next server's. */
	@Test
	public void aLateReplyIsNotTakenForTheNextServers() throws Exception
	{
		Nav.start();
		NtpServer.stop();
		List<DatagramSocket> servers = new ArrayList<>();
		List<Thread> threads = new ArrayList<>();
		try {
			// The first server replies 900 ms late and the second 300 ms late. Server 1's late
			// answer may land during server 2's query, so server 2's round trip must still be at
			// least 0.25 s.
			long[] delays = { 900, 300, 0, 0 };
			// Binds one socket per address NtpServer.HOST resolves to, on its port; NtpServer is
			// stopped first so those ports are free.
			InetAddress[] hosts = InetAddress.getAllByName(NtpServer.HOST);
			for (int i = 0; i < hosts.length; i++) {
				servers.add(new DatagramSocket(new InetSocketAddress(hosts[i], NtpServer.PORT)));
				threads.add(slowServer(servers.get(i), delays[i]));
			}
			ICal c = ical();
			syncClock();
			c.findViewById(R.id.beginButton).performClick();
			until(c, R.id.stat2, "Time server 2: Round-trip=", 10000);
			assertTrue(Nav.text(c, R.id.stat2), number("Round-trip=([0-9.]+)", Nav.text(c, R.id.stat2)) >= 0.25);
		} finally {
			// Closing each socket makes receive throw, which ends its thread so join returns;
			// NtpServer is then restarted for other tests.
			for (DatagramSocket s : servers)
				s.close();
			for (Thread t : threads)
				t.join();
			NtpServer.start();
		}
	}

	/** A time server on this socket that answers each request after delay ms, with this machine's clock. */
	private static Thread slowServer(DatagramSocket socket, long delay)
	{
		Thread t = new Thread(() -> {
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(new byte[48], 48);
					socket.receive(p);
					Thread.sleep(delay);
					byte[] out = new byte[48];
					out[0] = 0x24; // leap 0, version 4, server
					out[1] = 1;    // stratum 1
					// Unix seconds plus 2208988800 gives seconds since 1900, the NTP epoch.
					// Shifting left by 32 places them in the integer half of the 64-bit timestamp,
					// with a zero fraction.
					long now = (System.currentTimeMillis() / 1000 + 2208988800L) << 32;
					for (int i = 0; i < 8; i++)
						out[32 + i] = out[40 + i] = (byte) (now >>> (56 - 8 * i));
					socket.send(new DatagramPacket(out, 48, p.getSocketAddress()));
				}
			} catch (Exception closed) {
			}
		});
		// A daemon thread does not keep the JVM alive if a socket stays open.
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	public void withoutTimeServersTheCalibrationCannotStart() throws Exception
	{
		Nav.start();
		NtpServer.stop();
		try {
			ICal c = ical();
			syncClock();
			c.findViewById(R.id.beginButton).performClick();
			// With no servers the query fails within 30 s, and this message replaces the
			// instructions.
			until(c, R.id.instructions, "Internet Time Query failed", 30000);
			assertEquals("Internet Time Query failed.  Internet access time too slow.  Calibration cannot be completed at this time.  Check Internet connection.",
					Nav.text(c, R.id.instructions));
		} finally {
			NtpServer.start();
		}
	}
}
