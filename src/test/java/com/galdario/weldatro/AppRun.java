package com.galdario.weldatro;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the app as the launcher does, feeds the microphone, lets time pass. */
final class AppRun
{
	static volatile double toneHz = 0;
	static volatile double toneAmp = 0;
	static volatile double toneB = 0; // inharmonicity of a piano-like tone; 0 = plain sine
	static volatile double noiseSigma = 0; // white Gaussian noise added to the tone, 16-bit units
	private static final java.util.Random random = new java.util.Random();
	private static double phase;

	static ActivityController<Main> startMain()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] a, int off, int n, boolean blocking)
			{
				fill(a, off, n, record.getSampleRate());
				return n;
			}
		});
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Main> c = Robolectric.buildActivity(Main.class, launch).setup();
		idle(300);
		return c;
	}

	/** startMain as in a new process on a first run: app statics outlive a test, its prefs and files do not. */
	static ActivityController<Main> firstRun(double hz, double amp) throws Exception
	{
		TuningState.prefsLoaded = false;
		TuningState.currentNote = 48;
		TuningState.currentPartial = 1;
		TuningState.soundGen = false;
		TuningState.measureMode = 0;
		Calibrator.calibrationStep = 0;
		Calibrator.calibrating = false;
		Main.holdCountdown = 0;
		java.lang.reflect.Field f = Main.class.getDeclaredField("failedMeasureCount");
		f.setAccessible(true);
		f.setInt(null, 0);
		tone(hz, amp, 0);
		return startMain();
	}

	/** Sine (or a stretched-partial piano tone when toneB > 0) at 16-bit, read by AudioRecord. */
	static synchronized void fill(short[] a, int off, int n, int rate)
	{
		for (int i = 0; i < n; i++) {
			double s = 0;
			if (toneAmp > 0) {
				if (toneB <= 0)
					s = Math.sin(phase);
				else
					for (int p = 1; p <= 8; p++)
						s += Math.sin(phase * p * Math.sqrt(1 + toneB * p * p)) / p;
				phase += 2 * Math.PI * toneHz / rate;
			}
			a[off + i] = (short) (s * toneAmp + noiseSigma * random.nextGaussian());
		}
		try {
			Thread.sleep(n * 1000L / rate / 4); // a little slower than real time keeps the threads fair
		} catch (InterruptedException ignored) {
		}
	}

	static void tone(double hz, double amp, double b)
	{
		toneHz = hz;
		toneB = b;
		toneAmp = amp;
	}

	/** Lets real time pass for the audio threads while the main looper runs its posted work. */
	static void idle(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException ignored) {
			}
		} while (System.currentTimeMillis() < end);
	}

	/** A touch on v that goes down at (x, y) and lifts at (upX, upY). */
	static void touch(View v, float x, float y, float upX, float upY)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, upX, upY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void png(Activity a, File f) throws Exception
	{
		View root = a.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
