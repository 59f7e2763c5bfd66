/*
 * Main screen of a tuning app. It opens either microphone capture or tone playback, passes the
 * engine's results to the on-screen readouts, and turns taps, swipes and pinches into note,
 * partial, offset and zoom changes. onCreate binds the views and builds the Runnables. onResume
 * loads a stored key into the engine, redraws the state and starts audio plus a 46 ms poll loop.
 * onPause stops the poll and most audio and writes settings back through savePreferences. Most
 * state sits in public static fields that TuningState, Calibrator, Overpull and the audio threads
 * also read and write, so the order of updates matters more than the ownership of any one field.
 */
package com.galdario.weldatro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;

import audio.AudioOutputThread;
import weldatro.calibration.ServerVerifier;
import weldatro.calibration.TemperamentOffsets;

/**
 * Shared state is static, so it outlives any one activity instance and is still there when the
 * activity is recreated. Per-instance fields hold only views, listeners and touch-tracking values.
 */
public class Main extends Activity implements View.OnLongClickListener {

	/**
	 * One engine for the whole process, created when the class loads. Values passed to it through
	 * CPcomm in onCreate and onResume stay in place across activity recreation.
	 */
	public static final FFTLib fftEngine = new FFTLib();
	public static long timestamp;
	public static int counter;
	public static boolean showOverpullDetails = false;
	/**
	 * Cleared by the dialog's dismiss listener and by every note change that gets through
	 * advanceNote.
	 */
	private static boolean trialDialogShown = false; // Prevent repeated dialog showing while it is already being displayed.
	/**
	 * Holds a default until onCreate reads the display metrics. Below 350 pixels, onResume
	 * shortens the title.
	 */
	private static int screenWidth = 320;

	// Changeable by calibration:
	public static float sampleRateActual = 0.0F;
	/**
	 * Read from "PhaseVelMul" and reset to 1 when outside 0.2 to 4. pollRunnable multiplies the
	 * measured samples per block by it to set the phase display speed.
	 */
	public static float phaseVelocityMul = 1.0F;
	/**
	 * Set to 22050 in onCreate. Playback opens at this rate, while capture asks for twice it.
	 */
	public static int sampleRate;

	public static float scaledDensity;
	/**
	 * advanceNote sets it to 323 and frameRunnable lowers it once per tick. Only a flag bit
	 * (0x100) is saved, so a restart with any time left restores the full 323.
	 */
	public static int holdCountdown = 0; // Countdown while note switching is suppressed
	/**
	 * Counts unlicensed note changes made after a quiet spell of more than 18 ticks. advanceNote
	 * starts a hold once it reaches 13.
	 */
	private static int failedMeasureCount = 0;
	private static int silentTicks = 0; // Display ticks since the last note change
	/**
	 * Same bit layout that loadPreferences unpacks and savePreferences packs.
	 */
	private static int settingBits = 0; // Last loaded or saved settings bits
	public static boolean measuring = false;
	public static boolean darkMode; // true if should show dark screen.
	public static boolean darkThemeSetting;
	static boolean followSystemTheme; // Follow the system night mode on Android 10 and later
	public static boolean calibrationSaved;
	public static boolean helpShown = false;
	public static boolean paused = true;
	public static boolean unprocessedMic = false;
	public static boolean tuningSavePending;
	public static int overpullState;
	private static boolean silentSetting;
	/**
	 * While nonzero, swiping the phase display changes the offset without asking. frameRunnable
	 * counts it down one per tick.
	 */
	public static int offsetHintCounter; // Countdown from 121
	/**
	 * A 16-bit phase. Masking with 0xffff wraps it, and dividing by 65536 turns it into a fraction
	 * of a full turn for the phase display.
	 */
	public static int phaseAccumulator;
	public static int sampleAccumulator; // Sum of samples since last phase step taken
	public static int blockCounter; // Segment reads since last phase step
	public static int progressValue;
	private static int flashCounter;
	private static int tickCounter;
	/**
	 * advanceNote sets this to 1 on every call, before any hold check.
	 */
	public static int noteChangeFlag = 0;

	/**
	 * Created on first use in startAudioStream and then kept for reuse; stopAudio only tells it to
	 * stop capturing.
	 */
	private static volatile AudioInputThread listenerThread = null;
	private static volatile AudioOutputThread toneThread = null;
	/**
	 * Volatile because audio threads read it while the UI thread replaces or releases it. It is
	 * assigned only after recording has started.
	 */
	public static volatile AudioRecord recorder = null;
	public static volatile AudioTrack tonePlayer = null;
	/**
	 * stopAudio holds this lock while it stops and releases the recorder.
	 */
	public static final Object audioLock = new Object();

	// Preference file access
	public static SharedPreferences prefs;
	/**
	 * Weak, so a static field can reach the live activity without keeping a finished one from
	 * being collected.
	 */
	public static WeakReference<Main> instanceRef;

	@SuppressWarnings("deprecation")
	private static final Spanned centSpanned = Html.fromHtml("&cent;");
	public static final String centSymbol = centSpanned.toString(); // Get cent sign

	/**
	 * Set when the microphone request is refused. onResume then skips one microphone start and
	 * clears the flag, so the request returns on a later resume.
	 */
	private boolean micPermissionDenied;
	private ImageButton measureButton;
	private ImageButton speakerButton;
	private ImageButton lockButton;
	private ImageButton tcurveButton;
	private ImageButton settingsButton;
	Runnable phaseRunnable;
	Runnable frameRunnable;
	public Runnable measureStepTask;
	Runnable analysisRunnable;
	private Runnable pollRunnable;
	private DialogInterface.OnDismissListener dismissListener;
	/**
	 * Kept between polls, so when no blocks arrive the phase keeps moving at the last measured
	 * speed.
	 */
	private float phaseStep; // phase increment per poll based on measured sample rate
	/**
	 * x position where the current swipe segment began. PhaseTouchListener moves it to the last x
	 * whenever the swipe changes direction.
	 */
	private float dragOrigin;
	private float touchLastX;
	/**
	 * Zone code recorded at ACTION_DOWN. It is set to 0 when a second finger lands, which cancels
	 * the tap action for that gesture.
	 */
	private int touchZone;
	private int measureState; // 1 when licensed, 2 when the stored signature matches, else 0
	/**
	 * Both values are loaded in onResume from AndroidID.loadSavedKey(). advanceNote compares them
	 * with a value built from the engine.
	 */
	private long pitchSignature;
	/**
	 * Holds 101 or 103 while SaveTuningDialog is open, so its Yes button and onActivityResult
	 * continue the right action; the save menu item sets 100.
	 */
	private int requestCode;
	private long pitchSignatureCheck;
	/**
	 * Tick count that the help reminder in frameRunnable measures from. onResume resets it to the
	 * current tick.
	 */
	private int lastTickStamp;
	private View mainLayout;
	private TextView tuningFileLabel;
	private TextView offsetLabel;
	private TextView customStretchLabel;
	private TextView tcurveLabel;
	private TextView temperOffsetLabel;
	private TextView freqLabel;
	private TextView currentNoteLabel;
	private TextView partialLabel;
	private TextView temperamentLabel;
	private TextView autoNoteLabel;
	private TextView leftStatusTop;
	private TextView leftStatusBottom;
	private TextView rightStatusTop;
	private TextView rightStatusBottom;
	private ProgressBar blushBar;
	private LinearLayout leftStatusLayout;
	private LinearLayout rightStatusLayout;
	private PhaseDisplayV phaseDisplay;
	private SpectrumDisplayV spectrumDisplay;
	private Animation busyAnimation;
	private AlertDialog microphoneDialog;
	/**
	 * Finger spacing measured when the second pointer lands. It is compared with the spacing when
	 * a pointer lifts to decide a pinch zoom.
	 */
	private float pinchDistance = 1.0F;
	private View animatedView = null;
	/**
	 * Result of the height test in the last classifyTouchZone call. It is passed on to
	 * flashTallyRect so the flash matches the layout that was hit.
	 */
	private boolean narrowLayout = true;
	/**
	 * Both handlers are created with the activity, so their Runnables run on the UI thread.
	 */
	public final Handler uiHandler = new Handler();
	private final Handler pollHandler = new Handler();
	/**
	 * 1 if the previous move went left, else 0. A change starts a new swipe segment.
	 */
	private int lastSide = 0;
	private float offsetAtTouch = 0.0F;
	/**
	 * Lets only one showMessage or swipe-permission dialog show at a time; dismissListener clears
	 * it.
	 */
	private boolean dialogShowing = false;
	/**
	 * Set by refreshRightStatus only when no over-pull or exam mode is active. While true,
	 * frameRunnable writes the live cents deviation into the right status each tick.
	 */
	private boolean showTemperReadout = true;
	/**
	 * Redraws are deferred to the next frameRunnable tick, so several changes in a row cost a
	 * single spectrum draw.
	 */
	private boolean spectrumRedrawNeeded = false;

	/**
	 * Load and new tuning first check TuningState.dialogBusy. When it is nonzero, SaveTuningDialog
	 * asks about saving with code 101 or 103, and its No button or onActivityResult later resumes
	 * the chosen action.
	 */
	private void handleFilesMenu(int actionId) {
		Intent intent = null;
		if (actionId == R.id.loadtuning) {
			if (TuningState.dialogBusy != 0)
				showSaveDialog(101);
			else
			{
				FileExplorer.pickMode = 1;
				intent = FileExplorer.intentFor(this);
			}
		} else if (actionId == R.id.savetuning) {
			// Save skips the save question and opens SaveFile with request 100. The early return
			// keeps the shared start at the end from launching a second activity.
			SaveFile.saveMode = 1;
			intent = new Intent(this, SaveFile.class);
			requestCode = 100;
			startActivityForResult(intent, 100);
			return;
		} else if (actionId == R.id.newtuning) {
			if (TuningState.dialogBusy != 0)
				showSaveDialog(103);
			else
				startNewTuning();
		} else if (actionId == R.id.notations)
			intent = new Intent(this, Notations.class);
		else if (actionId == R.id.dropboxOps)
			intent = new Intent(this, DropboxOps.class);
		// Items that only need an activity opened share request code 0, which onActivityResult
		// handles only by the result code.
		if (intent != null)
			startActivityForResult(intent, 0);
	}

	/**
	 * Maps each help menu item to a topic id for Help.showTopic. Items not listed are ignored.
	 */
	private void handleHelpMenu(int actionId) {
		int id;
		if (actionId == R.id.menu_help_all_topics)
			id = 1;
		else if (actionId == R.id.menu_help_this_page)
			id = 2;
		else if (actionId == R.id.menu_help_faq)
			id = 36;
		else return;
		Help.showTopic(this, id);
	}

	/**
	 * Popup is anchored to topAnchor rather than the action item. Each choice goes to
	 * handleFilesMenu.
	 */
	private void showFilesMenu() {
		PopupMenu popup = new PopupMenu(this, findViewById(R.id.topAnchor));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.filesmenu, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				handleFilesMenu(item.getItemId());
				return true;
			}
		});
		popup.show();
	}

	/**
	 * Same pattern as the files menu, with choices going to handleHelpMenu.
	 */
	private void showHelpMenu(View v) {
		PopupMenu popup = new PopupMenu(this, findViewById(R.id.topAnchor));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.helpmainmenu, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				handleHelpMenu(item.getItemId());
				return true;
			}
		});
		popup.show();
	}

	/**
	 * Microphone and tone playback are mutually exclusive, so any start first stops both through
	 * stopAudio. On failure a message is shown and neither recorder nor tonePlayer is set, so
	 * later code sees no running stream.
	 */
	private void startAudioStream(boolean wantSquarewave) {
		// Playback already running means nothing to do.
		if (wantSquarewave) {
			if (tonePlayer != null) return;
		} else {
			// Returns without change when a listener thread exists but reports itself inactive.
			if (listenerThread != null && !listenerThread.isActive()) return;
		}
		stopAudio();
		fftEngine.CPcomm(105, 0);
		if (!wantSquarewave) {
			// Runtime microphone permission is needed only from Android 6. Older versions go
			// straight to opening the recorder.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					// A second call while the prompt is up must not stack another dialog.
					if (microphoneDialog != null && microphoneDialog.isShowing())
						return;
					microphoneDialog = new AlertDialog.Builder(this).create();
					microphoneDialog.setTitle("Need Microphone");
					microphoneDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Request 116 is answered in onRequestPermissionsResult, which calls
							// this method again when permission is granted.
							requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 116);
						}});
					microphoneDialog.setMessage("This app needs to use the microphone to listen to the piano.");
					microphoneDialog.show();
					return;
				}
				// Permission is held, so the old prompt reference is dropped.
				microphoneDialog = null;
			}
			// Capture runs at twice sampleRate, which is 44100 with the 22050 set in onCreate.
			// getMinBufferSize reports errors as values below 1.
			int bufferSize = AudioRecord.getMinBufferSize(sampleRate * 2,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (bufferSize < 1) {
				showMessage("Audio System Error", "Unable to access the microphone at 44100 samples per second.  Piano Tuner will not run on this device.");
				return;
			}
			// The capture thread is started once and reused. Each new recorder is handed to it
			// through startCapture after recorder is set.
			if (listenerThread == null)
			{
				listenerThread = new AudioInputThread();
				listenerThread.start();
			}
			AudioRecord record = null;
			try {
				int sizewanted = sampleRate * 2;
				// When unprocessedMic is set, the voice-recognition source is used instead of the
				// plain microphone.
				record = new AudioRecord(unprocessedMic ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC,
						sizewanted,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						bufferSize);
				int actualRate = record.getSampleRate();
				// The device can open the recorder at a rate other than the one asked for. Any
				// mismatch is refused and the recorder released, because later timing assumes the
				// exact rate.
				if (actualRate != sizewanted) {
					showMessage("Audio System Error", String.format("Piano Tuner requested an audio sample rate of %1d, but the actual audio sample rate was %1d.  Piano Tuner will not run on this device", sizewanted, actualRate));
					record.release();
					return;
				}
				record.startRecording();
			} catch (IllegalArgumentException ex) {
				showMessage("Audio System Error", String.format("Piano Tuner is unable to access the microphone with %1d buffered samples.", bufferSize));
				return;
			}
			catch (IllegalStateException ex) {
				showMessage("Audio System Error", "Piano Tuner is unable to start listening to the microphone");
				if (record != null)
					record.release();
				return;
			}
			// Published only after startRecording succeeded, so stopAudio never stops a recorder
			// that failed to start.
			recorder = record;
			listenerThread.startCapture();
		} else {
			// Playback runs at sampleRate itself, half the capture rate.
			int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (bufferSize < 1) {
				showMessage("Audio System Error", "Unable to generate sounds at 22050 samples per second.  Piano Tuner will not run on this device.");
				return;
			}
			// Like the capture thread, the tone thread is created once and reused through
			// startPlayback and stopPlayback.
			if (toneThread == null)
			{
				toneThread = new AudioOutputThread();
				toneThread.start();
			}
			AudioTrack track = null;
			try {
				track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						bufferSize,
						AudioTrack.MODE_STREAM); // Play audio as it arrives
				int actualRate = track.getSampleRate();
				int requestedRate = sampleRate;
				if (actualRate != requestedRate) {
					showMessage("Audio System Error", String.format("Piano Tuner requested an audio sample rate of %1d, but the actual audio sample rate was %1d.  Piano Tuner will not run on this device", requestedRate, actualRate));
					track.release();
					return;
				}
				track.play();
			}
			catch (Throwable t) {
				showMessage("Audio System Error", String.format("Unable to generate sounds with %1d buffered samples.", bufferSize));
				if (track != null)
					track.release();
				return;
			}
			tonePlayer = track;
			toneThread.startPlayback();
		}
	}

	/**
	 * Loads preferences if not previously loaded.
	 */
	private void loadPreferences() {
		// TuningState.prefsLoaded is set only at the very end. A recreated activity therefore
		// keeps its in-memory state instead of reloading from preferences.
		if (TuningState.prefsLoaded)
			return;
		// A stored path is used only when longer than two characters. Otherwise the default
		// external storage path is used and ExtMem.pathReset stays true.
		String extPath = prefs.getString("ExtMemPath", null);
		ExtMem.pathReset = true;
		ExtMem.externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (extPath != null && extPath.length() > 2) {
			ExtMem.externalPath = extPath;
			ExtMem.pathReset = false;
		}
		Sel3part.unpackSettings(prefs.getInt("ThreePartParms", -1534836159));
		// Bit 31 holds flagInverted and bit 30 helpShown. Two-bit fields sit at 28, 26, 24, 22, 20
		// and 14, with a 3-bit temperMode at 17 and one bit at 16. Single flags run from 0x2000
		// down to 0x40. savePreferences writes the same layout.
		settingBits = prefs.getInt("settingBits", 0x0800A040);
		TuningState.stage = 0;
		TuningState.flagInverted = (settingBits & 0x80000000) != 0;
		helpShown = (settingBits & 0x40000000) != 0;
		TuningState.overpullMode = (settingBits >> 28) & 3;
		Overpull.stage = (settingBits >> 26) & 3;
		TuningState.dialogBusy = (settingBits >> 24) & 3;
		TuningState.examMode = (settingBits >> 22) & 3;
		Tedit.adjustMode = (settingBits >> 20) & 3;
		TuningState.temperMode = (settingBits >> 17) & 7;
		TuningState.autoEnabled = (settingBits >> 16) & 1;
		TuningState.autoLevel = (settingBits >> 14) & 3;
		// Stage comes from two flags. 0x2000 gives 1, and 0x200 is tested later so it wins with 2.
		// Since savePreferences sets both bits for stage 2, a value of 2 round-trips.
		if ((settingBits & 0x2000) != 0) TuningState.stage = 1;
		darkThemeSetting = (settingBits & 0x1000) != 0;
		silentSetting = (settingBits & 0x800) != 0;
		unprocessedMic = (settingBits & 0x400) != 0;
		if ((settingBits & 0x200) != 0) TuningState.stage = 2;
		// Any hold left when settings were saved restarts at the full 323 ticks.
		if ((settingBits & 0x100) != 0) holdCountdown = 323;
		Tedit.showFundamentals = (settingBits & 0x80) != 0;
		followSystemTheme = (settingBits & 0x40) != 0;

		// If the installed version changes, refresh the sample files.
		if (prefs.getInt("LastInstalledVersion", 0) != 6) {
			FileExplorer.copySamplesFromAssets();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("LastInstalledVersion", 6);
			editor.apply();
		}
		// Pre-measured over-pull pitches are reloaded when the file can be ensured.
		// savePreferences writes the same file when Overpull.pending is set.
		File f = new File(FileExplorer.rootPath, "Premeasure.otm");
		if (FileExplorer.ensureFile(f))
		{
			FileExplorer.loadPitches(f);
		}

		Overpull.pending = false;
		TuningState.tuningName = prefs.getString("curTuning", TuningState.tuningName);
		String folderName = prefs.getString("curFolder", null);
		// -777 marks a missing key. Values outside 0 to 87 leave the current note unchanged, and
		// the -777 case also switches the tuning name to "Average" further down.
		int note = prefs.getInt("currentNote", -777);
		if (note >= 0 && note < 88) TuningState.currentNote = note;
		if (folderName != null) {
			TuningState.subfolder = folderName;
			updateTuningPath();
		}
		TuningState.spectrumZoom = prefs.getInt("spectrumZoomMode", TuningState.spectrumZoom);
		TuningState.bassInterval = prefs.getInt("BassSel", TuningState.bassInterval);
		TuningState.defaultIntervalSelFirst = prefs.getInt("DefaultBassSel", TuningState.defaultIntervalSelFirst);
		TuningState.trebleInterval = prefs.getInt("TrebleSel", TuningState.trebleInterval);
		TuningState.defaultIntervalSelSecond = prefs.getInt("DefaultTrebleSel", TuningState.defaultIntervalSelSecond);
		// Four byte-sized fields in one int. For example 0x01020304 gives partA 1, partB 2, partC
		// 3 and partD 4, and savePreferences packs them back with the same shifts.
		int eParts = prefs.getInt("devBTpar12", 0x08040402);
		TuningState.partA = (eParts >> 24) & 0xff;
		TuningState.partB = (eParts >> 16) & 0xff;
		TuningState.partC = (eParts >> 8) & 0xff;
		TuningState.partD = eParts & 0xff;
		TuningState.autoPartialBelow = prefs.getInt("AutoPartialBelow", TuningState.autoPartialBelow);
		TuningState.autoPartialNumLim = prefs.getInt("AutoPartialNumLim", TuningState.autoPartialNumLim);
		// temperMode 0 is not a valid choice. It is raised to 1, the start of the 1 to 4 cycle in
		// NoteTouchListener.
		if (TuningState.temperMode == 0)
			TuningState.temperMode = 1;
		TuningState.bassBridgeHighest = prefs.getInt("BassBridgeHighestNN", TuningState.bassBridgeHighest);
		TuningState.woundHighest = prefs.getInt("WoundHighestNN", TuningState.woundHighest);
		TuningState.opFactorIndex = prefs.getInt("opFactorIndex", 0);
		// Anything below 5, including the missing-key default of 0, is replaced by 20.
		if (TuningState.opFactorIndex < 5)
			TuningState.opFactorIndex = 20;

		// Over-pull mode 1 is never restored. The app starts in mode 0 instead.
		if (TuningState.overpullMode == 1)
			TuningState.overpullMode = 0;
		Overpull.setMode(TuningState.overpullMode);
		TuningState.currentPartial = prefs.getInt("CurrentPartial", TuningState.currentPartial);
		TuningState.pcnStartNote = prefs.getInt("ExamTempBase", TuningState.pcnStartNote);
		phaseVelocityMul = prefs.getFloat("PhaseVelMul", 1.0F);
		if (phaseVelocityMul < 0.2F || phaseVelocityMul > 4.0F)
			phaseVelocityMul = 1.0F;
		// A stored rate of 0 means no calibration was saved. The current sampleRateActual is kept
		// and calibrationSaved records that.
		float savedRate = prefs.getFloat("ActSamRate", 0.0F);
		calibrationSaved = true;
		if (savedRate == 0.0F)
		{
			savedRate = sampleRateActual;
			calibrationSaved = false;
		}
		sampleRateActual = savedRate;
		TuningState.measureSeq[0] = prefs.getInt("MSeq0", TuningState.measureSeq[0]);
		TuningState.measureSeq[1] = prefs.getInt("MSeq1", TuningState.measureSeq[1]);
		TuningState.measureSeq[2] = prefs.getInt("MSeq2", TuningState.measureSeq[2]);
		EdPartials.loadDefaults();
		AutoNote.sendAutoNoteParms();
		if (note == -777)
			TuningState.tuningName = "Average";
		// TuningState.dialogBusy is saved and restored around the load because loading a tuning
		// may change it. The named file is tried only when it is 0. Pending.tux is loaded when it
		// is nonzero or when the named load returns a negative result.
		int saveStateSave = TuningState.dialogBusy;
		int loaded = saveStateSave == 0 ? FileExplorer.loadNamedTuning(TuningState.tuningName + ".tun", false) : -1;
		if (loaded < 0)
			FileExplorer.loadNamedTuning("Pending.tux", true);
		TuningState.dialogBusy = saveStateSave;
		// Read after the tuning file loads, so the saved offset overrides whatever the file set.
		TuningState.centsOffset = prefs.getFloat("mainOffset", 0.0F);
		TuningState.prefsLoaded = true; // Prevent reloading values when we lose and regain focus
		ServerVerifier.loadSettings();
	}

	/**
	 * Works out one button state from the active modes, then sets each button's icon and
	 * visibility from it. It ends in updateStatusLabels, which also raises pending flag 1.
	 */
	private void updateButtons() {
		int stopImageId;
		int rulerImageId;
		int lockImageId;
		int speakerImageId;
		int tcurveImageId;
		if (darkMode) {
			stopImageId = R.drawable.stopsignselector_dark;
			rulerImageId = R.drawable.rulerselector_dark;
			lockImageId = R.drawable.lockselector_dark;
			speakerImageId = R.drawable.speakerselector_dark;
			tcurveImageId = R.drawable.tuningcurveselector_dark;
		} else {
			stopImageId = R.drawable.stopsignselector;
			rulerImageId = R.drawable.rulerselector;
			lockImageId = R.drawable.lockselector;
			speakerImageId = R.drawable.speakerselector;
			tcurveImageId = R.drawable.tuningcurveselector;
		}
		// 0: idle, 1: measuring, 2: calibrating, 3: sound generator, 4: pre-measuring, 5: over-pull tuning or exam
		int overpullMode = TuningState.overpullMode;
		// Each later test overrides the earlier ones, so measuring beats calibrating, which beats
		// sound generation, which beats over-pull tuning or exam, which beats pre-measuring. For
		// example, sound generation with measureMode 1 gives state 1.
		int buttonState = overpullMode == 1 ? 4 : 0;
		if (overpullMode == 2 || TuningState.examMode == 2)
			buttonState = 5;
		if (TuningState.soundGen)
			buttonState = 3;
		if (Calibrator.calibrationStep != 0 || Calibrator.calibrating)
			buttonState = 2;
		// The busy animation and unblanked phase display apply only outside calibration and
		// outside measureMode 2. Otherwise the stop icon switches to its busy variant.
		boolean allowAnimation = Calibrator.calibrationStep == 0;
		int measureMode = TuningState.measureMode;
		if (measureMode != 0)
			buttonState = 1;
		if (measureMode == 2) {
			PhaseDisplayV.setBlanked(true);
			allowAnimation = false;
		}
		if (allowAnimation)
		{
			PhaseDisplayV.setBlanked(false);
			clearAnimation();
		}
		else
			stopImageId = R.drawable.stopbusyselector;
		PhaseDisplayV.resetPhase();
		tcurveButton.setImageResource(tcurveImageId);
		// A button shows the stop icon when its own mode is the active state. Measure counts both
		// plain measuring and state 5 as its own.
		measureButton.setImageResource(buttonState == 1 || buttonState == 5 ? stopImageId : rulerImageId);
		lockButton.setImageResource(buttonState == 2 || buttonState == 4 ? stopImageId : lockImageId);
		speakerButton.setImageResource(buttonState == 3 ? stopImageId : speakerImageId);

		// States 0 and 5 count as idle, so all three buttons stay visible in them. In state 3, for
		// example, measure and lock are hidden and only the speaker shows.
		boolean anyActive = buttonState != 0 && buttonState != 5;
		boolean hideMeasure = buttonState != 1 && buttonState != 5 && anyActive;
		// Pre-measuring hides the measure button even though state 4 would otherwise show it.
		if (TuningState.overpullMode == 1)
			hideMeasure = true;
		measureButton.setVisibility(hideMeasure ? View.INVISIBLE : View.VISIBLE);
		lockButton.setVisibility(buttonState != 2 && buttonState != 4 && anyActive ? View.INVISIBLE : View.VISIBLE);
		speakerButton.setVisibility(buttonState == 3 || !anyActive ? View.VISIBLE : View.INVISIBLE);

		updateStatusLabels();
	}

	private void savePreferences() {
		// When bit 2 of dialogBusy or tuningSavePending is set, the working tuning goes to
		// Pending.tux. dialogBusy then drops to 1, so loadPreferences still sees a nonzero value
		// and reloads Pending.tux.
		if ((TuningState.dialogBusy & 2) != 0 || tuningSavePending) {
			File f = new File(FileExplorer.rootPath, "Pending.tux");
			if (FileExplorer.ensureFile(f))
				FileExplorer.writeTuningFile(f);
			if ((TuningState.dialogBusy & 2) != 0)
				TuningState.dialogBusy = 1;
			tuningSavePending = false;
			silentSetting = true;
		}

		// Over-pull readings marked pending by handleOverpullReading are written once and the mark
		// cleared.
		if (Overpull.pending) {
			File f = new File(FileExplorer.rootPath, "Premeasure.otm");
			if (FileExplorer.ensureFile(f))
				FileExplorer.writePitches(f);
			Overpull.pending = false;
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ThreePartParms", Sel3part.packedSettings);
		editor.putString("curFolder", TuningState.subfolder);
		editor.putString("curTuning", TuningState.tuningName);
		editor.putInt("spectrumZoomMode", TuningState.spectrumZoom);
		editor.putInt("BassSel", TuningState.bassInterval);
		editor.putInt("DefaultBassSel", TuningState.defaultIntervalSelFirst);
		editor.putInt("TrebleSel", TuningState.trebleInterval);
		editor.putInt("DefaultTrebleSel", TuningState.defaultIntervalSelSecond);
		// Mirrors the unpacking in loadPreferences; each part must fit in a byte or it spills into
		// the next field.
		int eBTparms = (TuningState.partA << 24) | (TuningState.partB << 16) | (TuningState.partC << 8) | TuningState.partD;
		editor.putInt("devBTpar12", eBTparms);
		editor.putInt("AutoPartialBelow", TuningState.autoPartialBelow);
		editor.putInt("AutoPartialNumLim", TuningState.autoPartialNumLim);
		editor.putInt("currentNote", TuningState.currentNote);
		editor.putInt("BassBridgeHighestNN", TuningState.bassBridgeHighest);
		editor.putInt("WoundHighestNN", TuningState.woundHighest);
		editor.putInt("opFactorIndex", TuningState.opFactorIndex);
		editor.putInt("CurrentPartial", TuningState.currentPartial);
		editor.putInt("ExamTempBase", TuningState.pcnStartNote);
		editor.putFloat("mainOffset", TuningState.centsOffset);
		editor.putFloat("PhaseVelMul", phaseVelocityMul);
		// Fields are shifted without masking, so each must fit its width: 2 bits, or 3 for
		// temperMode and 1 for autoEnabled. A larger value would corrupt the field above it.
		int bitsToSave = TuningState.flagInverted ? 0x80000000 : 0;
		if (helpShown) bitsToSave |= 0x40000000;
		bitsToSave |= (TuningState.overpullMode << 28)
				| (Overpull.stage << 26)
				| (TuningState.dialogBusy << 24)
				| (TuningState.examMode << 22)
				| (Tedit.adjustMode << 20)
				| (TuningState.temperMode << 17)
				| (TuningState.autoEnabled << 16)
				| (TuningState.autoLevel << 14);
		int stage = TuningState.stage;
		if (stage > 0) bitsToSave |= 0x2000;
		if (darkThemeSetting) bitsToSave |= 0x1000;
		if (silentSetting) bitsToSave |= 0x800;
		if (unprocessedMic) bitsToSave |= 0x400;
		if (stage > 1) bitsToSave |= 0x200;
		if (holdCountdown > 0) bitsToSave |= 0x100;
		if (Tedit.showFundamentals) bitsToSave |= 0x80;
		if (followSystemTheme) bitsToSave |= 0x40;
		// The last written bits are kept so later code can compare against what was saved.
		settingBits = bitsToSave;
		editor.putInt("settingBits", bitsToSave);
		editor.apply();
	}

	private void updateTuningPath() {
		// The path is built by plain concatenation of the root path and subfolder.
		TuningState.folderPath = FileExplorer.rootPath + TuningState.subfolder;
	}

	private void turnOnMeasure(int newState) {
		// Mode is set in TuningState and in the engine before updateButtons, because the button
		// state is read from TuningState.measureMode.
		TuningState.measureMode = newState;
		fftEngine.SetMeasureState(newState);
		updateButtons();
	}

	private static void setTextOrHide(TextView field, String str) {
		// INVISIBLE keeps the label's layout space. The old text stays in the view but is not
		// shown.
		if (str.length() == 0)
			field.setVisibility(View.INVISIBLE);
		else {
			field.setVisibility(View.VISIBLE);
			field.setText(str);
		}
	}

	private void clearTuningFileHighlight() {
		tuningFileLabel.setBackgroundColor(0);
	}

	private void updateAutoNoteLabel() {
		// Manual when auto is off. Otherwise temperMode 1 to 3 have their own names and any other
		// value shows "Auto All".
		String result;
		if (TuningState.autoEnabled == 0)
			result = "Manual Note";
		else
			switch (TuningState.temperMode) {
				case 1: result = "Auto Up"; break;
				case 2: result = "Auto Down"; break;
				case 3: result = "Auto Both"; break;
				default: result = "Auto All"; break;
			}
		autoNoteLabel.setText(result);
	}

	private void validateReferencePitch() {
		// After clamping, the reference must lie strictly between 25.4 and highestReference. The
		// negated comparisons also send NaN to 440. recomputeDemod then refreshes the engine and
		// readouts.
		TuningState.clampReference();
		float reference = TuningState.referencePitch;
		if (!(reference > 25.4F) || !(reference < TuningState.highestReference))
			TuningState.referencePitch = 440.0F;
		recomputeDemod();
	}

	private void showMessage(String greeting, String text) {
		// Only one message at a time. A call made while one is showing is dropped, not queued.
		// dismissListener clears the flag and refreshes the buttons.
		if (!dialogShowing) {
			dialogShowing = true;
			AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle(greeting);
			dlg.setMessage(text);
			dlg.setButton(Dialog.BUTTON_POSITIVE, "OK", (Message) null);
			dlg.setOnDismissListener(dismissListener);
			// The help icon is chosen by matching the title text exactly.
			if (greeting.contentEquals("Help is available"))
				dlg.setIcon(R.drawable.help);
			dlg.show();
		}
	}

	private void showSaveDialog(int reqCode) {
		// The request code goes into the fragment's arguments so it survives fragment recreation.
		DialogFragment newFragment = SaveTuningDialog.newInstance(reqCode);
		newFragment.show(getFragmentManager(), "dialog");
	}

	private void refreshTuningState() {
		// Over-pull tuning that has just taken a reading (state 2) goes back to state 1 at note 0.
		// If Overpull.span() exceeds 80, EdPremeasure opens with its warning flag set.
		if (TuningState.overpullMode == 2 && overpullState == 2)
		{
			overpullState = 1;
			TuningState.currentNote = 0;
			if (Overpull.span() > 80.0F)
			{
				EdPremeasure.warningPending = 1;
				startActivityForResult(new Intent(this, EdPremeasure.class), 0);
			}
		}
		TuningState.refreshState();
		validateReferencePitch();
		updateAutoNoteLabel();
		// Setting -1 hides the "was" line of the pre-measure status.
		Overpull.pendingIndex = -1;
	}

	private void updateReadouts() {
		// TuningState is synced first so every label below reads consistent values.
		TuningState.syncState();

		String noteName;
		String freqText;
		String partialText;
		// During a calibration step all three readouts show dashes instead of note data.
		if (Calibrator.calibrationStep != 0) {
			noteName = "---";
			freqText = "---";
			partialText = "---";
		}
		else {
			noteName = TuningState.noteName(TuningState.currentNote);
			// measureState 0 adds a trailing period to the Hz text, and state 2 capitalizes
			// "Fundamental". Partial 2 reads "2nd", 3 reads "3rd", and every other number above 1
			// uses the "th" form.
			freqText = String.format(measureState == 0 ? "%7.2f Hz." : "%7.2f Hz", TuningState.stretchFactor);
			int curPartial = TuningState.currentPartial;
			partialText = String.format(curPartial == 1 ? (measureState == 2 ? "Fundamental" : "fundamental")
					: curPartial == 2 ? "2nd partial" : curPartial == 3 ? "3rd partial" : "%1dth partial", curPartial);
		}
		currentNoteLabel.setText(noteName);
		freqLabel.setText(freqText);
		partialLabel.setText(partialText);

		if (TuningState.centsOffset != 0.0F) {
			String text = String.format("Offset %6.2f" + centSymbol, TuningState.centsOffset);
			offsetLabel.setText(text);
			offsetLabel.setVisibility(View.VISIBLE);
			offsetLabel.setBackgroundColor(0xffeeeeee);
		} else {
			offsetLabel.setVisibility(View.INVISIBLE);
		}
		// A nonzero per-note offset is shown in yellow. Otherwise a split point shows the two
		// notes on either side of Tedit.baseKey. With neither, the label is hidden.
		float custStretch = TuningState.noteOffsets[TuningState.currentNote];
		String customText;
		if (custStretch != 0.0F) {
			customText = String.format("Cust %6.2f" + centSymbol, custStretch);
			customStretchLabel.setBackgroundColor(darkMode ? 0xffdddd00 : 0xffffff00);
		} else if (Tedit.baseKey > 0) {
			customText = "Split: " + TuningState.noteName(Tedit.baseKey - 1) + "/" + TuningState.noteName(Tedit.baseKey);
			customStretchLabel.setBackgroundColor(0xffd0d0ff);
		} else
			customText = "";
		setTextOrHide(customStretchLabel, customText);
		String temperText = TuningState.nonEqualTemperament ? String.format("Temper %6.2f" + centSymbol, TuningState.temperOffset) : "";
		setTextOrHide(temperOffsetLabel, temperText);
		// A single space, not an empty string, so the TCurve label keeps its height;
		// onWindowFocusChanged reads that height.
		String tcurveText = TuningState.tcurveValue != 0.0F ? String.format("TCurve %6.2f" + centSymbol, TuningState.tcurveValue) : " ";
		tcurveLabel.setText(tcurveText);
		refreshRightStatus();
		// The spectrum is normally redrawn on the next frame tick. In sound generation it is drawn
		// at once.
		spectrumRedrawNeeded = true;
		if (TuningState.soundGen) spectrumDisplay.drawSpectrum();
	}

	private void showOffsetMenu() {
		OffsetMenuDialog.newInstance().show(getFragmentManager(), null);
	}

	private void recomputeDemod() {
		// Order matters: the display scale is updated, then the engine gets parameters for the
		// current reference, then updateReadouts shows the result.
		SpectrumDisplayV.updateScale();
		fftEngine.CalcDemodParms(TuningState.referencePitch);
		updateReadouts();
	}

	private void showTrialDialog() {
		// trialDialogShown is cleared on dismiss and by advanceNote, so at most one of these
		// dialogs is open.
		if (trialDialogShown)
			return;

		int verificationSource = ServerVerifier.getVerificationState();
		String explanation;
		// The message is chosen by ServerVerifier state: above 1, then above 0, else trial mode.
		if (verificationSource > 1)
			explanation = "This license number has been misused in multiple devices too many times. Please contact us for a new license number. Switching to different notes is being suppressed for two minutes.";
		else if (verificationSource > 0)
			explanation = "This license number is in use on another device. This device is no longer licensed. Switching to different notes is being suppressed for two minutes.";
		else
			explanation = "Switching to different notes is being suppressed for two minutes because it is operating in free-trial mode. After the two-minute pause normal note switching will be resumed.  Enter your license number on the Licensing page switch to paid mode.";
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle("Trial Wait...");
		dlg.setMessage(explanation);
		dlg.setButton(Dialog.BUTTON_POSITIVE, "OK", (Message) null);
		dlg.setButton(Dialog.BUTTON_NEUTRAL, "Licensing info", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Help.showTopic(Main.this, 337);
			}
		});
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				trialDialogShown = false;
			}
		});
		trialDialogShown = true;
		dlg.show();
	}

	// Returns the touched spectrum zone: low bits pick the note step, 0x20 left part, 0x10 right part
	private int classifyTouchZone(float x, float y) {
		float width = spectrumDisplay.getWidth();
		float height = spectrumDisplay.getHeight();
		int zone = 0;
		int primary = 1;
		// A strip counts as narrow when height is under 21% of width. Narrow strips split into
		// four columns coded 2, 4, 8, 1 from left to right. Otherwise quadrants give top-left 2,
		// bottom-left 4, bottom-right 8, top-right 1. Touches above or below the view return 0.
		boolean narrow = height < 0.21F * width;
		narrowLayout = narrow;
		if (y > 0.0F && y < height) {
			float halfWidth = width * 0.5F;
			float halfHeight = height * 0.5F;
			if (narrow) {
				if (x < 0.25F * width)
					primary = 2;
				else if (x < halfWidth)
					primary = 4;
				else if (x < 0.75F * width)
					primary = 8;
			} else if (x < halfWidth) {
				primary = y < halfHeight ? 2 : 4;
			} else if (!(y < halfHeight)) {
				primary = 8;
			}
			// Left 40% adds 0x20 and right 40% adds 0x10, and the middle fifth gets neither. For
			// example, in a 1000 by 150 view x=300 is narrow column 4 in the left part, giving
			// 0x24.
			zone = x < 0.4F * width ? primary | 0x20 : primary;
			if (x > width * 0.6F)
				zone |= 0x10;
		}
		return zone;
	}

	private void stopAudio() {
		// Cleared before teardown, so pollRunnable stops moving the phase display.
		measuring = false;
		synchronized (audioLock) {
			if (recorder != null) {
				// The listener is told to stop before the recorder is stopped and released, and
				// all of it happens under audioLock. The threads themselves stay alive for the
				// next start.
				listenerThread.stopCapture();
				recorder.stop();
				recorder.release();
				recorder = null;
			}
		}
		// Playback is torn down outside the lock in the same order: thread first, then track.
		if (tonePlayer != null) {
			toneThread.stopPlayback();
			tonePlayer.stop();
			tonePlayer.release();
			tonePlayer = null;
		}
	}

	private void cancelPendingModes() {
		// Pre-measuring is cancelled only once it has begun (overpullState above 0). Calibration
		// is always switched off.
		if (TuningState.overpullMode == 1 && overpullState > 0)
			Overpull.setMode(0);
		Calibrator.setCalibrating(false);
	}

	private void updateStatusLabels() {
		// Pending flag 1 is raised on every call. processPendingFlags therefore re-reads
		// TuningState.pendingFlags after updateButtons instead of its saved copy.
		TuningState.setPendingFlag(1);
		int bg = darkMode ? 0xffdddd00 : 0xffffff00;
		leftStatusTop.setBackgroundColor(bg);
		leftStatusBottom.setBackgroundColor(bg);
		leftStatusLayout.setBackgroundColor(0xffccffcc);
		boolean hidden;
		// Colors follow the same precedence as the button state: calibrating, then measuring, then
		// over-pull, then sound generation. Idle hides the panel on a white background.
		if (Calibrator.calibrating) {
			bg = 0xff99b2ff;
			hidden = false;
		}
		else
		{
			int measureMode = TuningState.measureMode;
			if (measureMode == 1) {
				bg = 0xffffff66;
				hidden = false;
			}
			else if (measureMode == 2) {
				bg = 0xff19f219;
				startBusyAnimation(measureButton);
				hidden = false;
			}
			else
			{
				int overpullMode = TuningState.overpullMode;
				if (overpullMode == 1)
					hidden = false; // Keep looks the same while overpulling
				else if (overpullMode == 2) {
					bg = 0xffd0ffd0;
					hidden = false;
				}
				else if (!TuningState.soundGen) {
					bg = 0xffffffff;
					hidden = true;
				}
				else {
					bg = 0xffccff99;
					hidden = false;
				}
			}
		}
		leftStatusLayout.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		leftStatusLayout.setBackgroundColor(bg);
		leftStatusTop.setBackgroundColor(bg);
		leftStatusBottom.setBackgroundColor(bg);
		leftStatusBottom.setText("");
		if (TuningState.measureMode == 0) {
			int overpullMode = TuningState.overpullMode;
			if (overpullMode == 1) {
				leftStatusTop.setText("Over-pull");
				leftStatusBottom.setText("pre-measuring");
			}
			else if (overpullMode == 2)
			{
				leftStatusTop.setText("Over-pull");
				leftStatusBottom.setText("tuning");
			}
			else if (TuningState.soundGen)
			{
				leftStatusTop.setText("Sound-Gen");
			}
			else if (Calibrator.calibrating) {
				leftStatusTop.setText("Locking");
				if (Calibrator.calibrationStep != 0)
					leftStatusTop.setText("Calibration");
				// Shows Calibrator.stableCount plus one '+' signs. The source string has 13, so
				// stableCount must stay at 12 or below for substring to succeed.
				leftStatusBottom.setText("+++++++++++++".substring(0, Calibrator.stableCount + 1));
			}
		}
		else
		{
			leftStatusTop.setText("Measuring..");
			leftStatusBottom.setText(TuningState.measureMode == 1 ? "(trigger?)" : "(listening)");
		}
	}

	private void stopMeasuring() {
		if (TuningState.measureMode != 0)
			turnOnMeasure(0);
	}

	private void showCalibrationDialog() {
		// pollCalibration returns text only when a calibration result is ready. Otherwise only the
		// readouts and labels below are refreshed.
		String outString = Calibrator.pollCalibration();
		if (outString != null) {
			refreshTuningState();
			updateButtons();
			AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle("Accept Calibration?");
			dlg.setMessage(outString);
			dlg.setButton(Dialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int i) {
					double rate = sampleRate;
					// The accepted rate is sampleRate times exp(calibrationOffset × a fixed
					// negative factor). An offset of 0 stores 22050 unchanged, and a positive
					// offset stores a lower rate.
					ICal.saveCalibration((float) (rate * Math.exp(Calibrator.calibrationOffset * -0.0005776227F)), true);
					validateReferencePitch();
				}});
			dlg.setButton(Dialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int i) {
				}});
			dlg.show();
		}
		updateReadouts();
		updateStatusLabels();
	}

	private void handleOverpullReading() {
		// Values at or below -99990 mean the engine has no reading, the same convention
		// frameRunnable uses for the deviation.
		float reading = fftEngine.IHform(1014);
		if (reading > -99990.0F) {
			Overpull.value = reading;
			Overpull.pitches[TuningState.currentNote] = reading;
			Overpull.hasPitch[TuningState.currentNote] = 1;
			Overpull.pending = true;
			Overpull.pendingIndex = TuningState.currentNote;
			// State 2 tells refreshTuningState that a reading just landed. Over-pull tuning mode
			// then restarts at note 0.
			overpullState = 2;
			// Moves to the next note Overpull.findSlot returns. When it returns a negative value,
			// Overpull switches to mode 2 instead.
			int nextNote = Overpull.findSlot(TuningState.currentNote);
			if (nextNote >= 0)
				TuningState.currentNote = nextNote;
			else
				Overpull.setMode(2);
			refreshTuningState();
			updateButtons();
		}
	}

	private void startNewTuning() {
		// A nonzero offset is carried into the new tuning only if the user declines. Yes clears
		// both the main and floating offsets before resetting.
		if (TuningState.centsOffset != 0.0F)
		{
			AlertDialog dlg = new AlertDialog.Builder(this).create();
			String fin = String.format("You currently have an offset of %5.2f%s in effect. Do you wish to reset the current offset to zero for the new tuning you are starting?", TuningState.centsOffset, centSymbol);
			dlg.setTitle("Zero Current Offset?");
			dlg.setMessage(fin);
			dlg.setButton(Dialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int i) {
					TuningState.centsOffset = 0.0F;
					TuningState.unitsOffset = 0.0F;
					resetTuning();
					updateReadouts();
				}});
			dlg.setButton(Dialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int i) {
					resetTuning();
				}});
			dlg.show();
		} else
			resetTuning();
	}

	private void resetTuning() {
		// File state, temperament offsets and over-pull data are cleared before the labels.
		// setNote(-1) and refreshTuningState then rebuild the note state from scratch.
		FileExplorer.resetTuning();
		TemperamentOffsets.reset();
		Overpull.setMode(0);
		TuningState.tuningName = "";
		setTextOrHide(tuningFileLabel, "");
		setTextOrHide(temperamentLabel, "");
		Overpull.clearAll();
		TuningState.offsetReset = true;
		TuningState.setNote(-1);
		TuningState.templateLoaded = false;
		refreshTuningState();
		updateButtons();
	}

	private void refreshRightStatus() {
		showTemperReadout = false;
		// Yellow is the default for pre-measuring and for exam mode 2 with a nonzero offset. The
		// examMode 0 value 0x446688 has no alpha byte, so it draws fully transparent.
		int bg = darkMode ? 0xffdddd00 : 0xffffff00;
		int overpullMode = TuningState.overpullMode;
		if (overpullMode != 1) {
			if (overpullMode == 2) {
				bg = Overpull.active ? 0xffffb2b2 : 0xffd0ffd0;
			}
			else {
				int examMode = TuningState.examMode;
				if (examMode == 0) {
					bg = 0x446688;
					showTemperReadout = true;
				}
				else if (examMode == 2) {
					if (TuningState.centsOffset == 0.0F)
						bg = 0xff19ffff;
				}
				else
					bg = 0xffff7c7c;
			}
		}
		rightStatusLayout.setBackgroundColor(bg);
		rightStatusTop.setBackgroundColor(bg);
		rightStatusBottom.setBackgroundColor(bg);
		String t = "";
		String b;
		overpullMode = TuningState.overpullMode;
		if (overpullMode == 1) {
			int pd = Overpull.pendingIndex;
			// The reading just taken is shown only while Overpull.pendingIndex names a note, which
			// refreshTuningState resets to -1.
			if (pd >= 0)
				t = String.format("%s was %3.1f" + centSymbol, TuningState.noteName(pd), Overpull.value);
			b = String.format("Now Play %s", TuningState.noteName(TuningState.currentNote));
		}
		else if (overpullMode == 2) {
			// When showOverpullDetails is set, the over-pull offset and the note's old value are
			// shown. Otherwise only the offset is shown, under a fixed caption.
			if (showOverpullDetails) {
				b = String.format("OP=%3.1f " + centSymbol, Overpull.offsetValue);
				t = String.format("old=%3.1f " + centSymbol, Overpull.valueAt(TuningState.currentNote));
			}
			else {
				b = String.format("%3.1f " + centSymbol, Overpull.offsetValue);
				t = "over-pull offset";
			}
		}
		else {
			int examMode = TuningState.examMode;
			if (examMode != 0) {
				// Exam mode 1 shows the detune amount, and mode 2 shows the exam base plus the
				// current offset.
				b = examMode == 1 ? String.format("detune %3.0f" + centSymbol, TuningState.detuneAmount())
						: String.format("%3.1f" + centSymbol, TuningState.examBase + TuningState.centsOffset);
				t = "Exam Mode";
			}
			else
				b = "";
		}
		rightStatusTop.setText(t);
		rightStatusBottom.setText(b);
	}

	private void openInharmonicityResults() {
		// The engine's inharmonicity analysis is stored first so IHRes can read it when it opens
		// under request 112.
		TuningState.ihResult = fftEngine.AnalyzeForIH();
		startActivityForResult(new Intent(this, IHRes.class), 112);
	}

	private void advanceNote(int toneOffset) {
		noteChangeFlag = 1;
		long high = 0L;
		long low = 0L;
		// Builds a 66-bit value from 11 engine values, six bits each. It is split into two 33-bit
		// halves, and each step moves the top six bits of low (bits 27 to 32) into high.
		for (int i = 0; i < 11; i++) {
			long next = low << 6 | fftEngine.GetPitch(i);
			high = (high << 6 | low >> 27 & 0x3fL) & 0x1ffffffffL;
			low = next & 0x1ffffffffL;
		}
		// This matches only when high equals pitchSignature and high XOR low equals
		// pitchSignatureCheck. Both stored values are set in onResume from
		// AndroidID.loadSavedKey().
		boolean signatureMatches = pitchSignature == high && pitchSignatureCheck == (high ^ low);
		// Verified: state 1, with a day check once the notes have been quiet more than 18 ticks
		// and the signature differs. Signature match only: state 2. Neither: state 0 and the hold
		// logic below.
		if (ServerVerifier.isVerified()) {
			measureState = 1;
			if (silentTicks > 18 && !signatureMatches)
				ServerVerifier.checkDaysSinceVerified(this);
		} else if (signatureMatches) {
			measureState = 2;
		} else {
			measureState = 0;
			if (!TuningState.soundGen) {
				// The count is checked before it is raised, so the 14th call after 13 counted
				// changes starts the 323-tick hold. During the hold, every change returns here
				// without moving the note.
				if (holdCountdown == 0 && failedMeasureCount >= 13) {
					failedMeasureCount = 0;
					holdCountdown = 323;
				}
				if (holdCountdown > 0) {
					TuningState.setChannelMode(2);
					return;
				}
				if (silentTicks > 18)
					failedMeasureCount++;
			}
		}
		trialDialogShown = false;
		silentTicks = 0;
		int nextNote = TuningState.currentNote + toneOffset;
		// Targets above 87 are ignored and the note stays put, while targets below 0 clamp to 0.
		// For example, from 80 a +12 step does nothing, and from 5 a -12 step lands on 0.
		if (nextNote <= 87) {
			TuningState.currentNote = nextNote >= 0 ? nextNote : 0;
		}
		refreshTuningState();
	}

	private void jumpToDetectedNote() {
		// A negative value means the engine found no note. Otherwise the jump goes through
		// advanceNote, so its holds and checks still apply.
		int tuneNote = fftEngine.GetPitch(71);
		if (tuneNote >= 0) {
			advanceNote(tuneNote - TuningState.currentNote);
		}
	}

	private void handleCorrectionPitch() {
		int newPartial = fftEngine.GetPitch(72);
		// The partial is switched at most once per note (pitchTested) and only for notes with no
		// flag set.
		if (newPartial >= 0 && !TuningState.pitchTested && TuningState.noteFlags[TuningState.currentNote] == 0)
		{
			TuningState.shiftPartial(newPartial - TuningState.currentPartial);
			// 18 polls of the partial label flashing, counted down in pollRunnable.
			flashCounter = 18;
			validateReferencePitch();
			TuningState.pitchTested = true;
		}
	}

	private void processDetectorFlags() {
		// Each bit of this code triggers one action, all tested independently in the fixed order
		// below, so one poll can start several actions.
		int changeCode = fftEngine.GetPitch(63);

		if ((changeCode & 4) != 0)
		{
			Calibrator.resetReadings();
			updateButtons();
			updateReadouts();
		}
		if ((changeCode & 8) != 0)
			Calibrator.commitReading();
		if ((changeCode & 0x10) != 0)
			Calibrator.shiftHistory();
		if ((changeCode & 0x20) != 0)
			showCalibrationDialog();
		if ((changeCode & 0x40) != 0)
			jumpToDetectedNote();
		if ((changeCode & 0x200) != 0)
			handleCorrectionPitch();
		if ((changeCode & 0x80) != 0 && Calibrator.calibrationStep != 0)
		{
			int fre = fftEngine.GetPitch(70);
			if (fre != 0)
			{
				float reference;
				// During a calibration step, any nonzero engine value other than 500 selects 600
				// as the reference.
				if (fre == 500)
					reference = 500.0F;
				else
					reference = 600.0F;
				Calibrator.baseOffset = reference;
				TuningState.referencePitch = reference;
				recomputeDemod();
			}
		}
		if ((changeCode & 0x100) != 0)
			handleOverpullReading();
		// Runs after the flag handlers so flags they raise through TuningState are acted on in the
		// same pass.
		processPendingFlags();
	}

	private void processPendingFlags() {
		int pendingFlags = TuningState.pendingFlags;
		if (pendingFlags != 0) // True if immediate actions requested
		{
			if ((pendingFlags & 1) != 0)
				updateButtons();
			// This re-reads TuningState.pendingFlags instead of using the local copy, because the
			// updateButtons call above reaches updateStatusLabels, which calls setPendingFlag.
			if ((TuningState.pendingFlags & 2) != 0) {
				TuningState.setPendingFlag(2);
				showTrialDialog();
			}
		}
	}

	private void clearAnimation() {
		// Only the view recorded by startBusyAnimation has its animation cleared.
		View view = animatedView;
		if (view != null) {
			view.clearAnimation();
			animatedView = null;
		}
	}

	private void showNoteLabel(String text) {
		// A trailing " !" marks that Notations holds saved notations.
		String str = Notations.savedNotations != null ? text + " !" : text;
		setTextOrHide(tuningFileLabel, str);
	}

	private void applyOffsetDelta(float delta) {
		// The amount moves from the global offset into the current note's own offset, so their sum
		// does not change. dialogBusy 3 sets bit 2, which makes savePreferences write Pending.tux.
		Calibrator.setCalibrating(false);
		TuningState.noteOffsets[TuningState.currentNote] += delta;
		TuningState.dialogBusy = 3;
		TuningState.centsOffset -= delta;
		validateReferencePitch();
		updateReadouts();
	}

	private float touchSpacing(MotionEvent event) {
		// Straight-line distance between the first two pointers, so the event must carry at least
		// two.
		float d0 = event.getX(0) - event.getX(1);
		float d1 = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(d0 * d0 + d1 * d1);
	}

	private void openSettings(boolean topMenu) {
		// Settings opens with measuring and audio stopped. A topMenu call reopens the last
		// selection and tells Settings to finish once that page returns.
		stopMeasuring();
		stopAudio();
		int initialSel = topMenu ? Settings.lastSelection : -1;
		Settings.pendingSelection = initialSel;
		Settings.finishOnResult = initialSel >= 0;
		startActivityForResult(new Intent(this, Settings.class), 111);
	}

	private void startBusyAnimation(View view) {
		// Only one view animates at a time; the previous one is cleared first.
		clearAnimation();
		view.startAnimation(busyAnimation);
		animatedView = view;
	}

	private void changePartial(int step) {
		// Exam mode blocks partial changes. Otherwise the label flashes for 26 polls, and with
		// flagInverted the note is flagged so handleCorrectionPitch will skip it.
		if (TuningState.examMode == 0) {
			TuningState.shiftPartial(step);
			flashCounter = 26;
			validateReferencePitch();
			TuningState.pitchTested = true;
			if (TuningState.flagInverted)
				TuningState.noteFlags[TuningState.currentNote] = 1;
		} else
			showMessage("Not Allowed", "You cannot change partials in Exam Mode.");
	}

	public void lockButtonOnClick(View v) {
		// During pre-measuring the lock button cancels over-pull. Otherwise it stops measuring and
		// toggles calibration.
		if (TuningState.overpullMode == 1)
			Overpull.setMode(0);
		else {
			stopMeasuring();
			Calibrator.setCalibrating(!Calibrator.calibrating);
		}
		updateButtons();
		refreshTuningState();
	}

	public void measureButtonOnClick(View v) {
		// In order: stop an active measurement, leave over-pull tuning, start measuring (asking
		// first if a loaded template has no pending changes), or leave exam mode 2.
		if (TuningState.measureMode != 0)
			stopMeasuring();
		else if (TuningState.overpullMode == 2) {
			Overpull.setMode(0);
			refreshTuningState();
		}
		else if (TuningState.examMode != 2)
		{
			if (TuningState.templateLoaded && TuningState.dialogBusy == 0) {
				AlertDialog dlg = new AlertDialog.Builder(this).create();
				dlg.setTitle("Add measurement?");
				dlg.setMessage("Are you sure you want to add an inharmonicity measurement to the existing tuning file?");
				dlg.setButton(Dialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						TuningState.addMeasure = false;
						TuningState.templateLoaded = false;
						turnOnMeasure(1);
						updateButtons();
					}});
				dlg.setButton(Dialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
					}});
				dlg.show();
			}
			else
			{
				TuningState.addMeasure = false;
				turnOnMeasure(1);
			}
		}
		else
		{
			TuningState.examMode = 0;
			refreshTuningState();
		}
		updateButtons();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 101) {
			if (resultCode == Activity.RESULT_OK) {
				FileExplorer.pickMode = 1;
				startActivityForResult(FileExplorer.intentFor(this), 0);
			}
		} else if (requestCode == 103) {
			if (resultCode == Activity.RESULT_OK)
				startNewTuning();
		} else if (resultCode == 3) {
			TuningState.setNote(TuningState.currentNote);
			refreshTuningState();
		} else if (resultCode == 4) {
			advanceNote(0);
		} else if (resultCode == 7) { // File load return
			updateButtons();
			// After a load, the user is asked only when the loaded file's offset differs from the
			// one in effect. The wording changes when the file has no offset at all.
			if (TuningState.centsOffset != TuningState.loadedBasicOffset) {
				AlertDialog dlg = new AlertDialog.Builder(this).create();
				String fin = String.format("Tuning file you just loaded contains an offset of %5.2f%s.  Do you want to use that offset?", TuningState.loadedBasicOffset, centSymbol);
				String title;
				if (TuningState.loadedBasicOffset == 0.0F) {
					fin = String.format("You currently have an offset of %5.2f%s in effect.  But the tuning file you just loaded has no offset.  Do you wish to reset the current offset to zero?", TuningState.centsOffset, centSymbol);
					title = "Zero Current Offset?";
				}
				else
					title = "Use Tuning File Offset?";
				dlg.setTitle(title);
				dlg.setMessage(fin);
				dlg.setButton(Dialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						TuningState.centsOffset = TuningState.loadedBasicOffset;
						updateReadouts();
					}});
				dlg.setButton(Dialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
					}});
				dlg.show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// prefs must be set before loadPreferences, and setContentView before any findViewById.
		// The Runnables built below read views bound earlier in this method.
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		scaledDensity = displayMetrics.scaledDensity;
		// Average of horizontal and vertical dots per inch, used to size the phase display.
		float scaledApproxDensity = (displayMetrics.xdpi + displayMetrics.ydpi) * 0.5F;
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		setContentView(R.layout.main);
		loadPreferences();
		mainLayout = findViewById(R.id.mainLayout);
		tuningFileLabel = (TextView) findViewById(R.id.tuningFile);
		temperamentLabel = (TextView) findViewById(R.id.temperament);
		freqLabel = (TextView) findViewById(R.id.freq);
		partialLabel = (TextView) findViewById(R.id.partial);
		offsetLabel = (TextView) findViewById(R.id.offset);
		customStretchLabel = (TextView) findViewById(R.id.customStretch);
		autoNoteLabel = (TextView) findViewById(R.id.autoNote);
		tcurveLabel = (TextView) findViewById(R.id.tcurve);
		temperOffsetLabel = (TextView) findViewById(R.id.temperOffset);

		leftStatusTop = (TextView) findViewById(R.id.leftStatusTop);
		leftStatusBottom = (TextView) findViewById(R.id.leftStatusBottom);

		rightStatusTop = (TextView) findViewById(R.id.rightStatusTop);
		rightStatusBottom = (TextView) findViewById(R.id.rightStatusBottom);

		settingsButton = (ImageButton) findViewById(R.id.settingsButton);
		measureButton = (ImageButton) findViewById(R.id.measureButton);
		speakerButton = (ImageButton) findViewById(R.id.speakerButton);
		lockButton = (ImageButton) findViewById(R.id.lockButton);
		tcurveButton = (ImageButton) findViewById(R.id.tcurveButton);
		phaseDisplay = (PhaseDisplayV) findViewById(R.id.phaseDisplay);
		spectrumDisplay = (SpectrumDisplayV) findViewById(R.id.spectrumDisplay);

		blushBar = (ProgressBar) findViewById(R.id.blush);
		leftStatusLayout = (LinearLayout) findViewById(R.id.leftStatusLayout);
		rightStatusLayout = (LinearLayout) findViewById(R.id.rightStatusLayout);

		currentNoteLabel = (TextView) findViewById(R.id.currentNote);
		currentNoteLabel.setBackgroundColor(0xffb0e0ff);
		settingsButton.setLongClickable(true);
		settingsButton.setOnLongClickListener(this);
		phaseDisplay.setOnTouchListener(new PhaseTouchListener());
		phaseDisplay.setClickable(true);
		rightStatusLayout.setClickable(true);
		rightStatusLayout.setOnClickListener(new RightStatusClickListener());
		rightStatusLayout.setOnLongClickListener(this);
		leftStatusLayout.setClickable(true);
		leftStatusLayout.setOnClickListener(new OverpullClickListener());
		spectrumDisplay.setOnTouchListener(new SpectrumTouchListener());
		spectrumDisplay.setClickable(true);
		currentNoteLabel.setOnTouchListener(new NoteTouchListener());
		currentNoteLabel.setClickable(true);

		OffsetTouchListener offsetListener = new OffsetTouchListener();

		offsetLabel.setOnTouchListener(offsetListener);
		offsetLabel.setClickable(true);

		// Compute screen dependent button size
		ViewGroup.LayoutParams gp = speakerButton.getLayoutParams();
		int buttonSize;
		// Portrait: a fifth of the width. Landscape: the larger of 60 scaled pixels and 10.4% of
		// the width, also applied to the width. For example, 1920 wide at density 3 gives max(180,
		// 199.68) = 199.
		if (screenWidth <= screenHeight)
			buttonSize = screenWidth / 5;
		else {
			float densitySize = scaledDensity * 60.0F;
			float widthSize = screenWidth * 0.104F;
			buttonSize = (int) (densitySize < widthSize ? widthSize : densitySize);
			gp.width = buttonSize;
		}
		gp.height = buttonSize;

		speakerButton.setLayoutParams(gp);
		settingsButton.setLayoutParams(gp);
		tcurveButton.setLayoutParams(gp);
		lockButton.setLayoutParams(gp);
		measureButton.setLayoutParams(gp);

		gp = phaseDisplay.getLayoutParams();
		// 0.35 × average dpi, raised to at least 18.5% of the width, then capped at 12.5% of the
		// height. For example, 400 dpi on 1080 by 2280 gives 140, raised to 199, under the 285
		// cap.
		int newHeight = (int) (scaledApproxDensity * 0.35);
		int minHeight = (int) (screenWidth * 0.185F);
		int maxHeight = (int) (screenHeight * 0.125F);
		if (minHeight >= newHeight)
			newHeight = minHeight;
		gp.height = newHeight <= maxHeight ? newHeight : maxHeight;
		phaseDisplay.setLayoutParams(gp);

		busyAnimation = AnimationUtils.loadAnimation(this, R.anim.busy_indicator);
		TuningState.setChannelMode(1);
		Tedit.applyParameters();

		sampleRate = 22050;
		// The 22050 default applies only when no calibrated rate was loaded.
		if (sampleRateActual == 0.0F) sampleRateActual = 22050;
		SpectrumDisplayV.updateScale();
		// The engine reads audio from the shared buffer as 16-bit samples at the calibrated rate.
		fftEngine.setAudioBlockAddress(TuningState.audioBuffer.asShortBuffer(), sampleRateActual);
		phaseRunnable = new Runnable() {
			@Override
			public void run() {
				// The low 16 bits of the phase become a fraction from 0 to 1 for the display.
				phaseDisplay.setPhaseTo((phaseAccumulator & 0xffff) / 65536.0F);
				phaseDisplay.invalidate();
				blushBar.setProgress(progressValue);
			}
		};

		BitWindow cachedW = new BitWindow();
		// Two stored longs fill a BitWindow, and 11 values shifted out of it go to engine slots 11
		// to 21.
		cachedW.high = prefs.getLong("Oct2", 0L);
		cachedW.low = prefs.getLong("Oct3", 0L);
		for (int i = 0; i < 11; i++) {
			int w = cachedW.shiftOut();
			fftEngine.CPcomm(i + 11, w);
		}
		frameRunnable = new Runnable() {
			@Override
			public void run() {
				if (spectrumRedrawNeeded) {
					spectrumRedrawNeeded = false;
					spectrumDisplay.drawSpectrum();
				}
				spectrumDisplay.invalidate();
				tickCounter++;
				// The reminder appears 27 ticks after the stamp and only until help has been
				// viewed. Moving the stamp 1614 ticks ahead spaces later reminders about 1642
				// ticks apart.
				if (!helpShown && tickCounter - lastTickStamp > 27) {
					showMessage("Help is available", "The Help button is the blue '?' in a circle as shown here.  Tap the Help button to get help on a the current page or to browse all the help topics.  When you view some Help page these reminders will stop.");
					lastTickStamp = tickCounter + 1614;
				}
				if (holdCountdown > 0) {
					--holdCountdown;
				}
				silentTicks++;
				if (showTemperReadout) {
					float deviation = TuningState.centsDeviation;
					// Deviations below -99990 mean no reading and blank the field.
					rightStatusBottom.setText(deviation < -99990.0F ? "" : String.format("%3.1f\u00a2", deviation));
				}
				// Pending flags are handled on every frame tick as well as after detector flags.
				processPendingFlags();

				if (offsetHintCounter != 0)
					--offsetHintCounter;

				phaseDisplay.advancePhase();
			}
		};
		analysisRunnable = new Runnable() {
			@Override
			public void run() {
				processDetectorFlags();
			}
		};
		measureStepTask = new Runnable() {
			@Override
			public void run() {
				// Does nothing once measuring has stopped. A pending value of 3 ends the
				// measurement and opens the inharmonicity results. Any other value becomes the new
				// measure mode.
				if (TuningState.measureMode != 0) {
					int pendingMeasure = TuningState.pendingMeasure;
					if (pendingMeasure == 3) {
						turnOnMeasure(0);
						openInharmonicityResults();
					}
					else
						turnOnMeasure(pendingMeasure);
				}
			}
		};
		dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Shared by showMessage and the swipe prompt: clears the one-dialog guard and
				// refreshes buttons.
				dialogShowing = false;
				updateButtons();
			}
		};
		pollRunnable = new Runnable() {
			@Override
			public void run() {
				// Removing before reposting keeps exactly one pending copy, spaced 46 ms apart,
				// even if the Runnable was posted twice.
				pollHandler.removeCallbacks(this);
				pollHandler.postDelayed(this, 46L);
				if (measuring) {
					int blocksReceived = blockCounter;
					int sampleCount = sampleAccumulator;
					if (blocksReceived != 0) {
						// Average samples per block since the last step, scaled by the calibration
						// multiplier. For example, 6 blocks totalling 1536 samples give a step of
						// 256 at a multiplier of 1.
						phaseStep = (float) sampleCount / blocksReceived * phaseVelocityMul;
						// The consumed counts are subtracted rather than zeroed, so blocks the
						// audio thread adds in the meantime are kept for the next poll.
						blockCounter -= blocksReceived;
						sampleAccumulator -= sampleCount;
					}
					phaseAccumulator = (phaseAccumulator + (int) phaseStep) & 0xffff;

					phaseDisplay.setPhaseTo((0xffff & phaseAccumulator) / 65536.0F);
					phaseDisplay.invalidate();
					blushBar.setProgress(progressValue);
				}
				if (flashCounter > 0) {
					--flashCounter;
					// The low two bits of the countdown drive the flash: 2 sets yellow and 0
					// clears, so the color changes every two polls and ends cleared at 0.
					int n = flashCounter & 3;
					if (n == 0)
						partialLabel.setBackgroundColor(0);
					if (n == 2)
						partialLabel.setBackgroundColor(0xffffff80);
				}
			}
		};
		instanceRef = new WeakReference<>(this);
		// Installed once per process, so recreating the activity does not chain a second handler
		// onto the first.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogHandler))
			Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// Handle long click
	@Override
	public boolean onLongClick(View v) {
		// A long press on settings reopens the last settings page, if one is recorded. On the
		// right status it opens the exam page, but only in exam mode. Returning false lets normal
		// click handling run.
		if (v == settingsButton) {
			if (Settings.lastSelection >= 0) {
				openSettings(true);
				return true;
			}
		}
		else if (v == rightStatusLayout && TuningState.examMode != 0)
		{
			startActivityForResult(new Intent(this, Exam.class), 21);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_help) {
			showHelpMenu(findViewById(R.id.action_help));
		} else if (id == R.id.action_files) {
			showFilesMenu();
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onPause() {
		// The permission prompt is dismissed so it cannot outlive the paused activity.
		if (microphoneDialog != null && microphoneDialog.isShowing())
			microphoneDialog.dismiss();
		microphoneDialog = null;
		// Pre-measuring and calibration are cancelled only when a stream was running.
		if (recorder != null || tonePlayer != null)
			cancelPendingModes();
		paused = true;
		// An active measurement keeps the microphone open across the pause. Sound generation and
		// idle listening are stopped.
		if (TuningState.soundGen || TuningState.measureMode == 0)
			stopAudio();
		pollHandler.removeCallbacks(pollRunnable);
		clearAnimation();
		super.onPause();
		// Called after super.onPause, while the static state still holds this session's values.
		savePreferences();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 116) {
			boolean denied;
			// A grant restarts the microphone unless the activity is finishing. A refusal is
			// recorded so the next onResume does not prompt again at once.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				denied = false;
				if (!isFinishing())
					startAudioStream(false);
			} else
				denied = true;
			micPermissionDenied = denied;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		darkMode = darkThemeSetting;
		// On API 29 and up, following the system theme reads the night-mode bits of uiMode, where
		// 0x20 means night.
		if (Build.VERSION.SDK_INT >= 29 && followSystemTheme)
			darkMode = (getResources().getConfiguration().uiMode & 0x30) == 32;
		mainLayout.setBackgroundColor(darkMode ? 0xff99aaa2 : 0xffbbc4b0);
		if (screenWidth < 350)
			setTitle("PT");
		paused = false;
		super.onResume();
		BitWindow idWindow = AndroidID.loadSavedKey();
		// The key's two halves are kept for the signature comparison in advanceNote. Then 11
		// values shifted out of it go to engine slots 22 to 32.
		pitchSignature = idWindow.high;
		pitchSignatureCheck = idWindow.low;
		for (int i = 0; i < 11; i++) {
			int w = idWindow.shiftOut();
			fftEngine.CPcomm(i + 22, w);
		}
		showNoteLabel(TuningState.tuningName);
		clearTuningFileHighlight();
		setTextOrHide(temperamentLabel, TuningState.nonEqualTemperament ? TuningState.temperamentName : "");
		// The state is refreshed before updateButtons so the buttons reflect the modes just
		// restored.
		refreshTuningState();
		updateButtons();
		// A calibration waiting at step 1 moves to step 2 here, with its base frequency applied as
		// the reference.
		if (Calibrator.calibrationStep == 1) {
			Calibrator.calibrationStep = 2;
			TuningState.referencePitch = Calibrator.baseOffset;
			recomputeDemod();
		}
		// The split-scale notice appears once per change because the flag is cleared first.
		if (Tedit.splitChanged) {
			Tedit.splitChanged = false;
			int splitKey = Tedit.baseKey;
			if (splitKey > 0)
				showMessage("Tuning is Split-Scale",
						String.format("The current tuning is now a split-scale tuning with the break at %s/%s.  If this is not what you intended, then go to \"Edit IH Constants\" and delete one of the two measurements at that break.",
								TuningState.noteName(splitKey - 1), TuningState.noteName(Tedit.baseKey)));
		}
		currentNoteLabel.setKeepScreenOn(true);
		// Polling starts 50 ms after resume and then reschedules itself every 46 ms until onPause
		// removes it.
		pollHandler.postDelayed(pollRunnable, 50L);
		// Playback always restarts, but the microphone is skipped right after a refused
		// permission. Clearing the flag lets the next resume try again.
		if (!micPermissionDenied || TuningState.soundGen)
			startAudioStream(TuningState.soundGen);
		micPermissionDenied = false;
		lastTickStamp = tickCounter;
		spectrumDisplay.drawSpectrum();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The label's height is known only after layout, so it is passed to both displays once the
		// window has focus.
		if (hasFocus) {
			spectrumDisplay.setTextHeight(tcurveLabel.getHeight());
			phaseDisplay.setTextHeight(tcurveLabel.getHeight());
		}
	}

	public void settingsButtonOnClick(View v) {
		openSettings(false);
	}

	public void speakerButtonOnClick(View v) {
		// startAudioStream stops the other direction first, so turning sound generation off also
		// switches back to the microphone.
		TuningState.soundGen = !TuningState.soundGen;
		updateButtons();
		startAudioStream(TuningState.soundGen);
		spectrumDisplay.drawSpectrum();
		spectrumDisplay.invalidate();
	}

	public void tcurveButtonOnClick(View v) {
		// Measuring and audio are stopped before the tuning-curve editor opens under request 114.
		stopMeasuring();
		stopAudio();
		startActivityForResult(new Intent(this, Tedit.class), 114);
	}

	/**
	 * Writes the exception, its cause chain and its stack frames to a text file in the external
	 * folder, then passes the crash to the handler that was default when this one was created.
	 */
	public class CrashLogHandler implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			StackTraceElement[] arr = throwable.getStackTrace();
			StringBuilder report = new StringBuilder(200);

			report.append("Trace: ");
			report.append(throwable);
			report.append("\r\n");
			for (Throwable cause = throwable.getCause(); cause != null; cause = cause.getCause()) {
				report.append(cause);
				report.append("\r\n");
			}
			for (StackTraceElement el : arr) {
				report.append(el.toString());
				report.append("\r\n");
			}
			// The file name starts with the current date's text form, so each crash gets its own
			// file.
			String filename = Calendar.getInstance().getTime() + "Stack.txt";
			ExtMem.checkExternalStorage();
			ExtMem.detectExternalDirs(Main.this);
			String fullFolderPath = ExtMem.externalPath;
			try {
				FileExplorer.ensureDirectory(new File(fullFolderPath));
				File f = new File(fullFolderPath, filename);
				OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
				// The report is written only when FileExplorer.ensureFile succeeds. Any exception
				// while writing is swallowed so the crash still reaches the previous handler.
				if (FileExplorer.ensureFile(f)) {
					os.write(report.toString().getBytes());
					os.close();
				}
			}
			catch (Exception e) {
				// Already had an exception
			}
			defaultHandler.uncaughtException(thread, throwable);
		}
	}

	/**
	 * Offers four offset actions: zero it, set a typed value, transfer it to the current note, or
	 * toggle the floating reference.
	 */
	public static class OffsetMenuDialog extends DialogFragment {

		public static OffsetMenuDialog newInstance() {
			return new OffsetMenuDialog();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Main m = (Main) getActivity();
			View dialogView = getActivity().getLayoutInflater().inflate(R.layout.offset_menu, null, false);
			Button zeroButton = (Button) dialogView.findViewById(R.id.zeroButton);
			Button setButton = (Button) dialogView.findViewById(R.id.setButton);
			Button xferButton = (Button) dialogView.findViewById(R.id.xferButton);
			Button floatButton = (Button) dialogView.findViewById(R.id.floatButton);
			final EditText valueField = (EditText) dialogView.findViewById(R.id.valField);
			ImageButton exitButton = (ImageButton) dialogView.findViewById(R.id.action_exit);
			valueField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED |
					InputType.TYPE_NUMBER_FLAG_DECIMAL);
			String floatLabel;
			// Labels depend on the floating reference: zero offers to store the current offset as
			// one, nonzero shows it and offers to reset it.
			if (TuningState.unitsOffset == 0.0F) {
				xferButton.setText(String.format("Transfer offset to %s", TuningState.noteName(TuningState.currentNote)));
				floatLabel = "Save offset as floating pitch";
			}
			else {
				xferButton.setText(String.format("Transfer offset from \nfloating reference to %s", TuningState.noteName(TuningState.currentNote)));
				floatLabel = String.format("Floating reference is %3.2f%s.\n Reset it to zero.", TuningState.unitsOffset, centSymbol);
			}
			floatButton.setText(floatLabel);
			zeroButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calibrator.setOffset(0.0F);
					m.updateReadouts();
					dismiss();
				}
			});
			exitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			setButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String cents = valueField.getText().toString();
					String result = "Invalid offset entered";
					try {
						float newVal = TuningState.parseFloat(cents);
						// Only values strictly between -199 and 199 are taken. A parse failure
						// leaves the "Invalid offset entered" message in place.
						if (newVal > -199.0F && newVal < 199.0F) {
							Calibrator.setOffset(newVal);
							m.updateReadouts();
							result = null;
						}
						else
							result = "Offset entered is out of range";
					} catch (Exception ignored) {}
					if (result != null)
						new AlertDialog.Builder(m).setTitle("Error").setMessage(result).setPositiveButton("OK", null).create().show();
					dismiss();
				}
			});

			xferButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the part above the floating reference moves. For example, an offset of
					// 5 with a reference of 2 adds 3 to the current note and leaves 2.
					m.applyOffsetDelta(TuningState.centsOffset - TuningState.unitsOffset);
					dismiss();
				}
			});
			floatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the floating reference: a nonzero value is cleared, zero takes the
					// current offset.
					if (TuningState.unitsOffset != 0.0F)
						TuningState.unitsOffset = 0.0F;
					else
						TuningState.unitsOffset = TuningState.centsOffset;
					dismiss();
				}
			});
			return new AlertDialog.Builder(m).setView(dialogView).setTitle("Offset menu").create();
		}
	}

	/**
	 * Reads taps, pinches and swipes from the spectrum view. Every path returns false, so the
	 * view's own click handling still gets each event.
	 */
	private class SpectrumTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			int action = event.getAction() & 0xff;
			if (action == MotionEvent.ACTION_DOWN) {
				touchZone = classifyTouchZone(x, y);
				return false;
			}
			if (action == MotionEvent.ACTION_POINTER_DOWN) {
				// A second finger records the starting spacing and clears touchZone, which cancels
				// the tap test when the gesture ends.
				pinchDistance = touchSpacing(event);
				touchZone = 0;
				return false;
			}
			if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP)
				return false;
			if (action == MotionEvent.ACTION_POINTER_UP) {
				float nextSpacing = touchSpacing(event);
				float zoomThreshold = spectrumDisplay.getWidth() * 0.3F;
				int zoomChange = 0;
				// A pinch needs one of the spacings above 30% of the width and a change of more
				// than 20%. For example, at width 1000, going from 250 to 400 zooms in one step;
				// the level stays within 0 to 5.
				if (nextSpacing > zoomThreshold || pinchDistance > zoomThreshold) {
					if (nextSpacing > pinchDistance * 1.2F)
						zoomChange = 1;
					if (pinchDistance > nextSpacing * 1.2F)
						zoomChange = -1;
				}
				if (zoomChange != 0)
				{
					TuningState.spectrumZoom += zoomChange;
					if (TuningState.spectrumZoom > 5)
						TuningState.spectrumZoom = 5;
					if (TuningState.spectrumZoom < 0)
						TuningState.spectrumZoom = 0;
					spectrumRedrawNeeded = true;
				}
			}
			int curZone = classifyTouchZone(x, y);
			if (curZone != 0 && touchZone != 0) {
				// Lifting in the same zone as the press steps the note: 1 up an octave, 2 down an
				// octave, 4 down one, 8 up one. Zones 4 and 8 are renumbered 3 and 4 for
				// flashTallyRect.
				if (((curZone ^ touchZone) & 0xf) == 0) {
					// Up in the same primary zone as down
					int tally = curZone & 0xf;
					if (tally == 1)
						advanceNote(12);
					else if (tally == 2)
						advanceNote(-12);
					else if (tally == 4) {
						advanceNote(-1);
						tally = 3;
					}
					else if (tally == 8) {
						advanceNote(1);
						tally = 4;
					}
					fftEngine.flashTallyRect(tally, narrowLayout ? 1 : 0);
					spectrumDisplay.invalidate();
				} else if ((touchZone & 0x20) != 0 && (curZone & 0x10) != 0)
					changePartial(1);
				else if ((touchZone & 0x10) != 0 && (curZone & 0x20) != 0)
					changePartial(-1);
			}
			return false;
		}
	}

	// Handle click on overpull status
	private class OverpullClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the over-pull page only while an over-pull mode is active.
			if (TuningState.overpullMode != 0)
				startActivityForResult(new Intent(Main.this, Overpull.class), 0);
		}
	}

	private class RightStatusClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int examMode = TuningState.examMode;
			// Exam mode 2 moves the whole offset into the current note. Exam mode 1 opens the exam
			// page under request 21. Over-pull tuning opens the pre-measure editor. Otherwise
			// nothing happens.
			if (examMode == 2)
				applyOffsetDelta(TuningState.centsOffset);
			else
			{
				Activity target;
				Intent intent;
				int requestCode;
				if (examMode == 1)
				{
					target = Main.this;
					intent = new Intent(Main.this, Exam.class);
					requestCode = 21;
				}
				else if (TuningState.overpullMode == 2)
				{
					target = Main.this;
					intent = new Intent(Main.this, EdPremeasure.class);
					requestCode = 0;
				}
				else return;
				target.startActivityForResult(intent, requestCode);
			}
		}
	}

	private class OffsetTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The menu opens as the finger goes down; returning false leaves the event to the
			// label.
			if ((event.getAction() & 0xff) == MotionEvent.ACTION_DOWN)
				showOffsetMenu();
			return false;
		}
	}

	private class NoteTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			int eventCode = event.getAction();
			float width = currentNoteLabel.getWidth();
			float height = currentNoteLabel.getHeight();
			// Acts on finger lift, using coordinates relative to the label, so sliding off an edge
			// before lifting selects a different action.
			if ((eventCode & 0xff) == MotionEvent.ACTION_UP) {
				if (0.0F < y && y < height) {
					// Lifting past the left edge turns auto note off. Past the right edge it turns
					// auto on, or cycles temperMode 1 to 4, so 4 wraps to 1.
					if (x < 0.0F) {
						TuningState.autoEnabled = 0;
					} else if (x > width) {
						if (TuningState.autoEnabled != 0) {
							int newMode = TuningState.temperMode + 1;
							TuningState.temperMode = newMode <= 4 ? newMode : 1;
						} else
							TuningState.autoEnabled = 1;
					} else {
						// During a hold, the note picker cannot be used to get around it.
						if (holdCountdown > 0) {
							TuningState.setChannelMode(2);
							return false;
						}
						stopMeasuring();
						stopAudio();
						startActivityForResult(new Intent(Main.this, PickNote.class), 113);
						return false;
					}
					AutoNote.sendAutoNoteParms();
					updateAutoNoteLabel();
				} else if (y < height * -0.9F && x > width * 1.3F) {
					showOffsetMenu();
				}
			}
			return false;
		}
	}

	private class PhaseTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float xVal = event.getX();
			int action = event.getAction() & 0xff;
			if (action == MotionEvent.ACTION_MOVE) {
				// The first swipe asks permission unless in exam mode 2. Each allowed swipe resets
				// the 121-tick countdown, so the question returns only after that many ticks
				// without a swipe.
				if (offsetHintCounter == 0 && TuningState.examMode != 2) {
					if (!dialogShowing) {
						dialogShowing = true;
						AlertDialog dlg = new AlertDialog.Builder(Main.this).create();
						dlg.setTitle("Allow offset adjust?");
						dlg.setMessage("Do you want to allow the offset to be adjusted by swiping across the Phase Display, as you have just done?");
						dlg.setButton(Dialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int i) {
								offsetHintCounter = 121;
							}});
						dlg.setButton(Dialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int i) {
							}});
						dlg.setOnDismissListener(dismissListener);
						dlg.show();
					}
				}
				else {
					int side = xVal < touchLastX ? 1 : 0;
					if ((lastSide ^ side) != 0) {
						// Direction changed: restart the drag from here
						dragOrigin = touchLastX;
						offsetAtTouch = TuningState.centsOffset;
					}
					float moved = xVal - dragOrigin;
					// The offset grows with the square of the drag. For example, 140 pixels to the
					// right adds 140²/7000 = 2.8, and the same drag leftward subtracts it.
					float squared = moved * moved / 7000.0F;
					Calibrator.setOffset(offsetAtTouch + (moved < 0.0F ? -squared : squared));
					updateReadouts();
					touchLastX = xVal;
					lastSide = side;
					offsetHintCounter = 121;
				}
			} else if (action == MotionEvent.ACTION_DOWN) {
				dragOrigin = xVal;
				touchLastX = xVal;
				offsetAtTouch = TuningState.centsOffset;
			}
			return false;
		}
	}

	/**
	 * Asks whether to save before loading another tuning (101) or starting a new one (103).
	 */
	public static class SaveTuningDialog extends DialogFragment {

		public static SaveTuningDialog newInstance(int requestCode) {
			SaveTuningDialog dialogFragment = new SaveTuningDialog();
			Bundle bundle = new Bundle();
			bundle.putInt("reqCode", requestCode);
			dialogFragment.setArguments(bundle);
			return dialogFragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Main main = (Main) getActivity();
			int rc = getArguments().getInt("reqCode");
			// Other request codes get the base dialog instead.
			if (rc != 101 && rc != 103)
				return super.onCreateDialog(savedInstanceState);
			String enquiry;
			if (rc == 101)
				enquiry = "Do you want to save the current tuning before loading another tuning ?";
			else
				enquiry = "Do you want to save the current tuning before starting a new tuning ?";
			// The code is stored on the activity so both buttons and onActivityResult continue the
			// same action after a save.
			main.requestCode = rc;
			AlertDialog.Builder builder = new AlertDialog.Builder(main);
			// Not cancellable, so the user must choose Yes or No and the chosen flow always
			// continues.
			builder.setMessage(enquiry).setTitle("Save Tuning ?").setCancelable(
					false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					SaveFile.saveMode = 1;
					main.startActivityForResult(new Intent(main, SaveFile.class), main.requestCode);
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// No skips saving: a new tuning starts, or the file picker opens with request
					// 0.
					if (main.requestCode == 103)
						main.startNewTuning();
					else {
						FileExplorer.pickMode = 1;
						main.startActivityForResult(FileExplorer.intentFor(main), 0);
					}
				}
			});
			return builder.create();
		}
	}
}
