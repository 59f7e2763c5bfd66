package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import weldatro.calibration.BaseActivity;

/**
 * Sel3part manages the dialog box for changing the ratio to be
 * used in the 3-part tuning
 * 
 *
 */
public class Sel3part extends BaseActivity {
	/** true iff 3-part tuning enabled */
	public static boolean threePartEnabled = true;
	/**
	 * The saved fields hold the defaults; saveDefaults and unpackSettings fill them, and
	 * restoreDefaults copies them back into the live settings.
	 */
	static boolean savedEnabled;
	/** the lower note of the middle interval */
	public static int middleLocation = 22 + 14;
	private static int savedMiddleLocation;
	/** contains the default settings packed into an integer */
	public static int packedSettings;

	/** the following are all of the possible labels for the user */
	public static final String[] PRESET_LABELS = { // 0
			"2:1 octaves", "4:2 octaves", "6:3 octaves", "8:4 octaves",
			"10:5 octaves", "12:6 octaves", "4:1 dbl octaves",
			"8:2 dbl octaves", "12:3 dbl octaves", "3:1 12ths", "6:2 12ths",
			"3:2 fifths", "6:4 fifths", "8:1 trpl octaves", "9:3 12ths",
			"6:1 oct+12ths" };

	/**
	 * the following are the respective ratios for the preceding labels
	 */
	public static final int[] NUMERATORS = { 2, 4, 6, 8, 10, 12, 4, 8, 12, 3, 6,
			3, 6, 8, 9, 6 };
	/**
	 * NUMERATORS, DENOMINATORS, SPANS and PRESET_LABELS are parallel arrays of 16 entries indexed
	 * alike, so they must keep the same order and length. Every value is at most 12, so each fits
	 * a 4-bit field of packSettings.
	 */
	public static final int[] DENOMINATORS = { 1, 2, 3, 4, 5, 6, 1, 2, 3, 1, 2,
			2, 4, 1, 3, 1 };

	/**
	 * contains the span in semitones of each of the above intervals.
	 */
	public static final int SPANS[] = { 12, 12, 12, 12, 12, 12, 24, 24, 24, 19,
			19, 7, 7, 36, 19, 31 };
	/** numerators for bass range */
	public static int bassNrtr = 8;
	private static int savedBassNrtr;
	/** denominators for bass range */
	public static int bassDnmr = 4;
	private static int savedBassDnmr;
	/** numerators for the middle part */
	public static int middleNrtr = 4;
	private static int savedMiddleNrtr;
	/** denominators for the middle part */
	public static int middleDnmr = 2;
	private static int savedMiddleDnmr;
	/** numerators for the treble range */
	public static int trebleNrtr = 4;
	private static int savedTrebleNrtr;
	/** denominators for the treble interval */
	public static int trebleDnmr = 1;
	private static int savedTrebleDnmr;
	private SpinnerPlus middleSpinner, midLocSpinner;
	private TextView bassText;
	private TextView middleText;
	private TextView trebleText;
	private ArrayAdapter<String> midLocAdapter;
	/**
	 * The current fields are pending edits, copied from the statics when the activity is created
	 * and written back only by applyPending.
	 */
	private int currentBassNrtr = bassNrtr;
	private int currentBassDnmr = bassDnmr;
	private int currentMiddleNrtr = middleNrtr;
	private int currentMiddleDnmr = middleDnmr;
	private int currentTrebleNrtr = trebleNrtr;
	private int currentTrebleDnmr = trebleDnmr;
	private int currentMiddleLocation = middleLocation;
	private Button doneButton;

	/**
	 * initializes interactive objects.
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.threepart);

		// Capture our views from layout
		SpinnerPlus bassSpinner = (SpinnerPlus) findViewById(R.id.bass);
		middleSpinner = (SpinnerPlus) this.findViewById(R.id.middle);
		midLocSpinner = (SpinnerPlus) this.findViewById(R.id.midloc);
		SpinnerPlus trebleSpinner = (SpinnerPlus) this.findViewById(R.id.treble);
		bassText = (TextView) this.findViewById(R.id.basstext);
		middleText = (TextView) this.findViewById(R.id.midtext);
		trebleText = (TextView) this.findViewById(R.id.trebletext);
		TextView midLocText = (TextView) this.findViewById(R.id.midloctext);
		doneButton = (Button) this.findViewById(R.id.done);
		// Create an ArrayAdapter using the string array and a default
		// spinner layout
		ArrayAdapter<String> adapter = 
				new ArrayAdapter<String> (this, R.layout.spinner_layout_big);
		// adapter2 feeds the bass spinner with all 16 presets; adapter is shared by the middle and
		// treble spinners, which get 14.
		ArrayAdapter<String> adapter2 = 
				new ArrayAdapter<String> (this, R.layout.spinner_layout_big);
		midLocAdapter = 
				new ArrayAdapter<String> (this, R.layout.spinner_layout_big);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
		midLocAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		// Apply the adapter to the spinner
		bassSpinner.setAdapter(adapter2);
		middleSpinner.setAdapter(adapter);
		trebleSpinner.setAdapter(adapter);
		midLocSpinner.setAdapter(midLocAdapter);
		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SpinnerPlus sp = (SpinnerPlus) parent;
				// A callback for the position already stored in selection is ignored, so
				// re-reporting the same item does not rebuild the location list.
				if (position == sp.selection)
					return;
				sp.selection = position;
				switch (parent.getId()) {
				case R.id.bass:
					currentBassNrtr = NUMERATORS[position];
					currentBassDnmr = DENOMINATORS[position];
					break;
				case R.id.middle:
					currentMiddleNrtr = NUMERATORS[position];
					currentMiddleDnmr = DENOMINATORS[position];
					// A new middle preset changes the span, so the location labels must be
					// rebuilt.
					refreshMiddleLocations();
					break;
				case R.id.treble:
					currentTrebleNrtr = NUMERATORS[position];
					currentTrebleDnmr = DENOMINATORS[position];
					break;
				case R.id.midloc:
					// Positions 0 to 22 map to bottom notes 22 to 44.
					currentMiddleLocation = 22 + position;
				}
				updateDoneButton();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		bassSpinner.setOnItemSelectedListener(listener);
		middleSpinner.setOnItemSelectedListener(listener);
		trebleSpinner.setOnItemSelectedListener(listener);
		midLocSpinner.setOnItemSelectedListener(listener);
		// populate the spinners; middle and treble omit the last two presets
		for (int N = PRESET_LABELS.length, I = 0; I < N; ++I) {
			String CS = PRESET_LABELS[I];
			adapter2.add(CS);
			if (I < N - 2)
				adapter.add(CS);
		}
		// A pair with no matching preset selects index 0, "2:1 octaves".
		selectPreset(bassSpinner, currentBassNrtr, currentBassDnmr);
		selectPreset(middleSpinner, currentMiddleNrtr, currentMiddleDnmr);
		selectPreset(trebleSpinner, currentTrebleNrtr, currentTrebleDnmr);
		// Must follow selecting the middle preset, since the labels use that spinner's position.
		refreshMiddleLocations();
		updateDoneButton();
	}

	private void selectPreset(SpinnerPlus spin, int nNrtr, int nDnmr) {
		spin.setSelectionPlus(findPresetIndex(nNrtr, nDnmr));
	}

	private void selectMidLocation(int loc) {
		// Converts a note to a list position clamped to 0..22; the initial location 36 gives
		// position 14.
		loc -= 22;
		if (loc < 0)
			loc = 0;
		if (loc >= 23)
			loc = 22;
		midLocSpinner.setSelectionPlus(loc);
	}

	private void refreshMiddleLocations() {
		midLocAdapter.clear();
		int presetIndex = middleSpinner.getSelectedItemPosition();
		int span = SPANS[presetIndex];
		// 23 labels for bottom notes 22 to 44; with a 12-semitone octave preset the first reads
		// noteName(22)-noteName(34).
		midLocAdapter.addAll(Sel3part.buildLocationLabels(22, span, 23));
		selectMidLocation(currentMiddleLocation);
	}

	/**
	 * calculates the index to be used to fetch NUMERATORS, DENOMINATORS and
	 * PRESET_LABELS. Invalid numerator-denominator pairs match entry 0
	 * 
	 * @param numer
	 *            for search
	 * @param denom
	 *            for search
	 */
	public static int findPresetIndex(int numer, int denom) {
		int result;
		int index;
		for (index = 0, result = 0; index < PRESET_LABELS.length; ++index) {
			if (numer == NUMERATORS[index] && denom == DENOMINATORS[index]) {
				result = index;
				break;
			}
		}
		return result;
	}

	/** adjusts a location to be within range */
	public static int clampMidLocation(int loc) {
		// Keeps a location within the 23 notes 22 to 44; for example 50 becomes 44 and 10 becomes
		// 22.
		if (loc < 22)
			loc = 22;
		if (loc >= 22 + 23)
			loc = 22 + 23 - 1;
		return loc;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen by any route commits the pending settings.
		applyPending();
	}

	/** called to handle the click on "done" button */
	public void doneButtonOnClick(View v) {
		if (applyPending())
			finish();
		else
			showMessage(
					"Settings Invalid",
					"Because of how 3-part tunings are calculated, the span of "
							+ "the Middle Interval cannot be smaller than both the Bass "
							+ "Interval and the Treble Interval.");
	}

	public static String[] buildLocationLabels(int middleBottom, int span,
			int numLabels) {
		String[] ouput = new String[numLabels];
		for (int i = 0; i < numLabels; ++i) {
			// Each label pairs the bottom note with the note span semitones higher.
			int middleTop = middleBottom + span;
			ouput[i] = TuningState.noteName(middleBottom) + "-"
					+ TuningState.noteName(middleTop);
			++middleBottom;
		}
		return ouput;
	}

	private void showMessage(String title, String message) {
		AlertDialog myAlert = new AlertDialog.Builder(Sel3part.this).create();
		myAlert.setTitle(title);
		myAlert.setMessage(message);
		myAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		myAlert.show();
	}

	/**
	 * reports whether the pending settings are valid; currently always true
	 */

	private boolean isValid() {
		boolean OK = true;
		return OK;
	}

	/**
	 * copies the pending settings into the static three-part settings.
	 * Returns false without copying if the pending settings are invalid.
	 */

	private boolean applyPending() {
		if (!isValid())
			return false;
		// threePartEnabled is not changed here.
		bassNrtr = currentBassNrtr;
		bassDnmr = currentBassDnmr;
		middleNrtr = currentMiddleNrtr;
		middleDnmr = currentMiddleDnmr;

		trebleNrtr = currentTrebleNrtr;
		trebleDnmr = currentTrebleDnmr;
		middleLocation = currentMiddleLocation;

		return true;
	}

	/**
	 * shows in the done button and the interval labels whether the pending
	 * settings are valid
	 */

	private void updateDoneButton() {
		boolean OK = isValid();
		doneButton.setText(OK ? " Done " : " Invalid Settings ");
		// Dark red backgrounds mark the interval labels when the settings are invalid.
		int color = OK ? 0xff000000 : 0xff600000;
		bassText.setBackgroundColor(color);
		middleText.setBackgroundColor(color);
		trebleText.setBackgroundColor(color);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu Menu) {
		getMenuInflater().inflate(R.menu.helponly_actions, Menu);

		return super.onCreateOptionsMenu(Menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem Selection) {
		switch (Selection.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_help:
			Help.showTopic(this, 35);
			return true;
		default:
			return super.onOptionsItemSelected(Selection);
		}
	}

	/** called to handle click on "make new defaults" button */
	public void makeDefButtonOnClick(View v) {
		if (isValid()) {
			// Applied first so packSettings reflects the pending values; a result equal to
			// packedSettings means the defaults already match.
			applyPending();
			final int newPackedSettings = packSettings();
			AlertDialog myAlert = new AlertDialog.Builder(Sel3part.this)
					.create();
			myAlert.setTitle("Make these the defaults ?");
			int Nrtr, Dnmr;
			String messText;
			String midBottom = TuningState.noteName(currentMiddleLocation);
			// The top note is the bottom plus the span of the middle preset, so location 36 with
			// an octave preset gives noteName(48).
			String midTop = TuningState.noteName(currentMiddleLocation
					+ SPANS[findPresetIndex(currentMiddleNrtr, currentMiddleDnmr)]);
			Nrtr = currentBassNrtr;
			Dnmr = currentBassDnmr;
			if (packedSettings == newPackedSettings) {
				myAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				messText = "The current 3-part settings are "
						+ "already set as the defaults for future new tunings.  "
						+ "There is no need to change anything.";
			} else {
				myAlert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the Yes button copies the live settings into the defaults.
								saveDefaults();
							}
						});
				myAlert.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				messText = String
						.format("Are you sure you want to make all new tunings start out "
								+ "with 3-part tuning enabled,"
								+ " with the bass interval=%1d:%1d, middle interval(%s-%s)=%1d:%1d,"
								+ " and treble interval=%1d:%1d ?", Nrtr, Dnmr,
								midBottom, midTop, currentMiddleNrtr,
								currentMiddleDnmr, currentTrebleNrtr,
								currentTrebleDnmr);
			}
			myAlert.setMessage(messText);
			myAlert.show();
		}
	}

	/**
	 * restores the current settings from the saved defaults
	 */
	public static void restoreDefaults() {
		// Overwrites every live setting, including threePartEnabled, with the saved defaults.
		threePartEnabled = savedEnabled;
		middleLocation = savedMiddleLocation;
		bassNrtr = savedBassNrtr;
		bassDnmr = savedBassDnmr;
		middleNrtr = savedMiddleNrtr;
		middleDnmr = savedMiddleDnmr;
		trebleNrtr = savedTrebleNrtr;
		trebleDnmr = savedTrebleDnmr;
	}

	/** saves the current settings as the defaults and packs them */
	public static void saveDefaults() {
		savedEnabled = threePartEnabled;
		savedMiddleLocation = middleLocation;
		savedBassNrtr = bassNrtr;
		savedBassDnmr = bassDnmr;
		savedMiddleNrtr = middleNrtr;
		savedMiddleDnmr = middleDnmr;
		savedTrebleNrtr = trebleNrtr;
		savedTrebleDnmr = trebleDnmr;
		packedSettings = packSettings();
	}

	/**
	 * packs the current settings into an integer: the enabled flag in the top
	 * bit, the middle location in bits 24-30, and the bass, middle and treble
	 * numerator-denominator pairs in 4-bit fields below it
	 */
	public static int packSettings() {
		// From bit 0: trebleDnmr, trebleNrtr, middleDnmr, middleNrtr, bassDnmr and bassNrtr take 4
		// bits each, middleLocation starts at bit 24, and the enabled flag is bit 31. Fields are
		// not masked, so each ratio value must be 0 to 15 and the location 0 to 127, or it spills
		// into the next field. The initial settings (bass 8:4, middle 4:2, treble 4:1, location
		// 36, enabled) pack to 0xA4844241.
		return trebleDnmr | (trebleNrtr << 4) | (middleDnmr << 8)
				| (middleNrtr << 12) | (bassDnmr << 16) | (bassNrtr << 20)
				| (middleLocation << (4 * 6))
				| (threePartEnabled ? 0x80000000 : 0);
	}

	/**
	 * unpacks packed three-part settings into the saved defaults.
	 * 
	 * @param config
	 *            the packed int for the three part spec
	 */
	public static void unpackSettings(int config) {
		// Only packedSettings and the saved defaults change; the live settings follow only after
		// restoreDefaults.
		Sel3part.packedSettings = config;
		savedEnabled = (config & 0x80000000) != 0;
		// Masking with 0x7f000000 drops the sign bit before the arithmetic shift, so the location
		// can never come out negative.
		savedMiddleLocation = (config & 0x7f000000) >> (4 * 6);
		savedBassNrtr = (config & 0x00f00000) >> (4 * 5);
		savedBassDnmr = (config & 0x000f0000) >> (4 * 4);
		savedMiddleNrtr = (config & 0x0000f000) >> (4 * 3);
		savedMiddleDnmr = (config & 0x00000f00) >> (4 * 2);
		savedTrebleNrtr = (config & 0x000000f0) >> (4 * 1);
		savedTrebleDnmr = (config & 0x0000000f);
	}
}
