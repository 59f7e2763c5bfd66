package com.galdario.weldatro;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import weldatro.calibration.TemperamentOffsets;

/**
 * The app's shared state: the current note and partial, offsets, the per-key tables of the
 * tuning, the settings the screens edit, and the target the engine listens for. Keys are 0..87
 * (0 = A0, 48 = A4, 87 = C8); pitch classes 0..11 start at A.
 */
public class TuningState {

	/** Samples shared by the capture threads and the engine (setAudioBlockAddress). */
	public static final ByteBuffer audioBuffer = ByteBuffer.allocateDirect(8192).order(ByteOrder.nativeOrder());

	private static final String[] pitchClasses = {"A", "A#", "B", "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#"};
	static final float highestReference = 10200.0F; // Main's upper limit for the reference, Hz

	// Current note and partial
	public static int currentNote = 48;
	public static int currentPartial = 1;
	public static boolean noteChanged;
	private static int shownNote = -2; // note whose partial currentPartial was taken from (-2: restored)
	public static boolean pitchTested; // the engine's partial suggestion was applied to this note
	public static boolean persistentPartials = true; // partial changes are stored in the tuning
	public static boolean flagInverted;

	// Offsets in cents
	public static float centsOffset; // main offset, also written as the tuning file's BasicOffset
	public static float unitsOffset; // floating reference
	public static boolean offsetSaved;
	public static boolean offsetReset;
	public static float loadedBasicOffset; // BasicOffset of the file loaded last
	public static final float[] noteOffsets = new float[88]; // custom offset of each key

	// Per-key tables
	public static final int[] partials = new int[88];
	public static final int[] defaultPartials = new int[88];
	public static final int[] maxPartials = new int[88];
	public static final int[] noteFlags = new int[88]; // 1 blocks the engine's partial correction
	public static int selectedPartial;
	public static boolean notesEdited;

	// Tuning
	public static String tuningName = "";
	public static String subfolder = "";
	public static String folderPath = FileExplorer.rootPath;
	public static int dialogBusy; // bit 2 set: unsaved changes (3 after any edit)
	public static boolean templateLoaded; // the tuning came from a file with its model
	public static boolean nonEqualTemperament;
	public static String temperamentName = "";
	public static int temperamentState;
	public static int bassInterval = 1; // Tedit.ratioLabels index
	public static int trebleInterval = 1; // Tedit.threePartLabels index
	public static int defaultIntervalSelFirst = 1;
	public static int defaultIntervalSelSecond = 1;
	public static int autoLevel = 2; // 0 manual, 1 semi-automatic, 2 automatic curve
	public static int bassCursorMode = 255;
	public static int bassBridgeHighest = 28;
	public static int woundHighest = 30;
	public static int strutsFirst;
	public static int strutsSecond;
	public static int opFactorIndex = 20;
	public static float bassSafetyCents = 50.0F;
	public static float trebleSafetyCents = 30.0F;

	// Modes and settings
	public static int pendingFlags; // 1 update Main's buttons, 2 show the trial dialog
	public static int measureMode;
	public static int pendingMeasure;
	public static boolean addMeasure;
	public static float ihResult = -99999.0F;
	public static boolean soundGen;
	public static int overpullMode;
	public static int examMode;
	public static int pcnStartNote = 32; // F3, first note of the exam's pitch correction octave
	public static int stage;
	public static boolean prefsLoaded;
	public static int autoEnabled;
	public static int temperMode = 1; // auto note direction: 1 up, 2 down, 3 both, 4 all
	public static int autoPartialBelow;
	public static int autoPartialNumLim = 8;
	public static int partA, partB, partC, partD;
	public static final int[] measureSeq = {0x08008008, 0x80080080, 0x00000800}; // the Cs of octaves 1 to 7
	public static int measureIndex;
	public static int measureMask;
	public static int spectrumZoom = 2;
	public static int spectrumTraceWidth;
	public static boolean frozen;
	public static float spectrumCache;
	public static boolean splitFft;
	public static int phaseDisplayMode = 1; // 0 hidden, 1 grey, 2 black
	public static int autoMode;

	// Target of the current note, set by syncState
	public static float referencePitch = 440.0F; // frequency the engine demodulates at, Hz
	public static float stretchFactor = 440.0F; // target frequency of the current partial, Hz
	public static float baseHz = 440.0F; // its fundamental, Hz
	public static float tcurveValue;
	public static float temperOffset;
	public static float examBase;
	public static float centsDeviation = -99999.0F;

	static {
		for (int k = 0; k < 88; k++) {
			int p = 16;
			while (p > 1 && p * etFrequency(k) >= highestReference)
				p--;
			maxPartials[k] = p;
			defaultPartials[k] = examPartial(k);
			partials[k] = defaultPartials[k];
		}
	}

	/** Partial of key k in the PTG exam: 6th up to B1, 4th up to B2, 2nd up to B3, then fundamentals. */
	private static int examPartial(int k) {
		return Math.min(maxPartials[k], k < 15 ? 6 : k < 27 ? 4 : k < 39 ? 2 : 1);
	}

	private static float etFrequency(int key) {
		return (float) (440.0 * Math.pow(2.0, (key - 48) / 12.0));
	}

	/** Full name of key k: "A0", "C#4", "C8". */
	public static String noteName(int k) {
		return pitchClasses[Math.floorMod(k, 12)] + Math.floorDiv(k + 9, 12);
	}

	/** Name of pitch class i (taken mod 12), 0 = A. */
	public static String pitchClassName(int i) {
		return pitchClasses[Math.floorMod(i, 12)];
	}

	/** Octave number of key n, counted from C as in the note names. */
	public static int octaveOf(int n) {
		return (n + 9) / 12;
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.hypot(x1 - x2, y1 - y2);
	}

	// Tuning-file tokens: tokens are separated by white space.

	private static int skipSpace(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
		return i;
	}

	/** End of the token at or after i. */
	public static int tokenEnd(String s, int i) {
		i = skipSpace(s, i);
		while (i < s.length() && !Character.isWhitespace(s.charAt(i)))
			i++;
		return i;
	}

	/** The text after the first token. */
	public static String skipToken(String s) {
		return s.substring(skipSpace(s, tokenEnd(s, 0)));
	}

	private static String firstToken(String s) {
		return s.substring(skipSpace(s, 0), tokenEnd(s, 0));
	}

	/** The first token as an integer; NumberFormatException if it is none. */
	public static int parseInt(String s) {
		return Integer.parseInt(firstToken(s));
	}

	/** The first token as a number; NumberFormatException if it is none. */
	public static float parseFloat(String s) {
		return Float.parseFloat(firstToken(s));
	}

	public static int noteNameStart(String s) {
		return skipSpace(s, 0);
	}

	/** End of the note letter and its '#' or 'b', if the text starts with one. */
	public static int noteNameEnd(String s) {
		int i = noteNameStart(s);
		if (i < s.length() && s.charAt(i) >= 'A' && s.charAt(i) <= 'G') {
			i++;
			if (i < s.length() && (s.charAt(i) == '#' || s.charAt(i) == 'b'))
				i++;
		}
		return i;
	}

	/** Key of a leading note token such as "C#4", or -1 if the text does not start with one. */
	public static int parseNote(String s) {
		int a = noteNameStart(s);
		int b = noteNameEnd(s);
		int end = tokenEnd(s, a);
		if (b == a || b == end)
			return -1;
		int octave;
		try {
			octave = Integer.parseInt(s.substring(b, end));
		} catch (NumberFormatException e) {
			return -1;
		}
		int pc = "C D EF G A B".indexOf(s.charAt(a));
		if (b - a == 2)
			pc += s.charAt(a + 1) == '#' ? 1 : -1;
		return octave * 12 + pc - 9;
	}

	/** Tuning-curve cents of key k at its partial. */
	public static float keyCentsOffset(int k) {
		return Main.fftEngine.TStretchForPartial(partials[k], k);
	}

	/** Makes n (if a key) the current note and its partial the one of the table. */
	public static void setNote(int n) {
		if (n >= 0 && n < 88)
			currentNote = n;
		shownNote = -1;
	}

	public static void shiftPartial(int step) {
		int p = currentPartial + step;
		if (p < 1 || p > maxPartials[currentNote])
			return;
		currentPartial = p;
		if (persistentPartials && partials[currentNote] != p) {
			partials[currentNote] = p;
			dialogBusy = 3;
		}
	}

	/** Asks Main for a job on its next frame (see pendingFlags). */
	public static void setChannelMode(int flag) {
		pendingFlags |= flag;
	}

	/** Marks the job in flag as done. */
	public static void setPendingFlag(int flag) {
		pendingFlags &= ~flag;
	}

	/** Exam untuning: four times the exam tolerance of the current note, sharp and flat by turns. */
	public static float detuneAmount() {
		int n = currentNote;
		float tolerance = n >= 75 ? 6 : n >= 63 ? 3 : n >= 51 ? 2 : n >= 27 ? 1 : n >= 15 ? 3 : 6;
		return (n & 1) != 0 ? 4 * tolerance : -4 * tolerance;
	}

	/** Sets the partial of every key to the one the PTG tuning exam measures it at. */
	public static void forceExamPartials() {
		for (int k = 0; k < 88; k++)
			partials[k] = examPartial(k);
		shownNote = -1;
		dialogBusy = 3;
	}

	/** Returns key nn's bit of the measure sequence and leaves its place in measureIndex/measureMask. */
	public static int measureFlag(int nn) {
		measureIndex = nn >> 5;
		measureMask = 1 << (nn & 31);
		return measureSeq[measureIndex] & measureMask;
	}

	/** Takes up a new current note and sets the target. */
	public static void refreshState() {
		if (shownNote == -2)
			shownNote = currentNote;
		if (noteChanged || shownNote != currentNote) {
			noteChanged = false;
			shownNote = currentNote;
			currentPartial = partials[currentNote];
			pitchTested = false;
		}
		syncState();
	}

	/** Lowers the partial while its target is above what the engine can hear, and sets the reference. */
	public static void clampReference() {
		computeTarget();
		while (currentPartial > 1 && stretchFactor >= highestReference) {
			currentPartial--;
			computeTarget();
		}
		if (Calibrator.calibrationStep == 0)
			referencePitch = stretchFactor;
	}

	/** Target of the current note and partial, sent to the engine unless a reference is being calibrated. */
	public static void syncState() {
		computeTarget();
		if (Calibrator.calibrationStep == 0) {
			if (referencePitch != stretchFactor) {
				referencePitch = stretchFactor;
				Main.fftEngine.CalcDemodParms(referencePitch);
			}
			Main.fftEngine.SetNote(currentNote, stretchFactor, currentPartial);
		}
	}

	private static void computeTarget() {
		int n = currentNote;
		tcurveValue = Main.fftEngine.TStretchForPartial(currentPartial, n);
		temperOffset = TemperamentOffsets.getDeviation(n);
		examBase = tcurveValue + temperOffset + noteOffsets[n];
		float cents = examBase + centsOffset;
		if (examMode == 1)
			cents += detuneAmount();
		if (overpullMode == 2) {
			Overpull.computeOffset(n);
			cents += Overpull.offsetValue;
		}
		baseHz = (float) (etFrequency(n) * Math.pow(2.0, cents / 1200.0));
		stretchFactor = baseHz * currentPartial;
	}
}
