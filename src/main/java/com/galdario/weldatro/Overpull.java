package com.galdario.weldatro;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import weldatro.calibration.BaseActivity;

/**
 * Over-pull screen and state. Pre-measuring records each key's reading (cents, negative = flat);
 * over-pull tuning then offsets each note by -reading * factor, capped by the safety limit.
 * Keys are 0..87; a section ends at each break key (bass bridge, strut 1, strut 2).
 */
public class Overpull extends BaseActivity {

	/** Pre-measure spacing: every (stage+1)th key. Persisted by Main in settingBits. */
	public static int stage = 2;
	/** Readings changed since Premeasure.otm was last written. */
	public static boolean pending = false;
	/** Key of the last reading, -1 for none, and that reading. */
	public static int pendingIndex = -1;
	public static float value;
	public static final float[] pitches = new float[88];
	public static final int[] hasPitch = new int[88];
	/** Over-pull offset of the note last passed to computeOffset; active when the safety limit capped it. */
	public static float offsetValue;
	public static boolean active;

	/** 0 off, 1 pre-measuring, 2 over-pull tuning. A new mode sets Main.overpullState to it. */
	public static void setMode(int m) {
		if (m != TuningState.overpullMode)
			Main.overpullState = m;
		TuningState.overpullMode = m;
		pendingIndex = -1;
		if (m == 1)
			TuningState.currentNote = findSlot(-1);
	}

	/** Next key after note to pre-measure, the last key included; -1 when done. */
	public static int findSlot(int note) {
		int step = stage + 1;
		int next = note < 0 ? 0 : (note / step + 1) * step;
		if (next > 87)
			next = note < 87 ? 87 : -1;
		return next;
	}

	/** Largest difference between neighbouring readings. */
	public static float span() {
		float span = 0;
		int prev = -1;
		for (int n = 0; n < 88; n++) {
			if (hasPitch[n] == 0)
				continue;
			if (prev >= 0)
				span = Math.max(span, Math.abs(pitches[n] - pitches[prev]));
			prev = n;
		}
		return span;
	}

	public static void clearAll() {
		for (int n = 0; n < 88; n++) {
			hasPitch[n] = 0;
			pitches[n] = 0;
		}
		pendingIndex = -1;
		pending = true;
	}

	private static int section(int note) {
		if (note <= TuningState.bassBridgeHighest)
			return 0;
		if (TuningState.strutsFirst == 0 || note <= TuningState.strutsFirst)
			return 1;
		return TuningState.strutsSecond == 0 || note <= TuningState.strutsSecond ? 2 : 3;
	}

	/** The note's reading, else interpolated from the nearest readings in its section, else 0. */
	public static float valueAt(int note) {
		if (hasPitch[note] != 0)
			return pitches[note];
		int sec = section(note);
		int lo = note - 1, hi = note + 1;
		while (lo >= 0 && section(lo) == sec && hasPitch[lo] == 0)
			lo--;
		while (hi < 88 && section(hi) == sec && hasPitch[hi] == 0)
			hi++;
		boolean haveLo = lo >= 0 && section(lo) == sec;
		boolean haveHi = hi < 88 && section(hi) == sec;
		if (haveLo && haveHi)
			return pitches[lo] + (pitches[hi] - pitches[lo]) * (note - lo) / (hi - lo);
		return haveLo ? pitches[lo] : haveHi ? pitches[hi] : 0;
	}

	/**
	 * Sets offsetValue and active for note (TuningState calls it for the current note in over-pull
	 * tuning): bass limit up to the highest wound string, treble above.
	 */
	public static void computeOffset(int note) {
		float offset = -OPFactor.indexToFactor(TuningState.opFactorIndex) * valueAt(note);
		float limit = note <= TuningState.woundHighest ? TuningState.bassSafetyCents : TuningState.trebleSafetyCents;
		active = Math.abs(offset) > limit;
		if (active)
			offset = offset > 0 ? limit : -limit;
		offsetValue = offset;
	}

	private static final int[] modeButtons = { R.id.opOff, R.id.opPremeasure, R.id.opTuning };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overpull);
		((RadioButton) findViewById(modeButtons[TuningState.overpullMode])).setChecked(true);
		Spinner spin = findViewById(R.id.opStage);
		String[] labels = { "every key", "every 2nd key", "every 3rd key", "every 4th key" };
		ArrayAdapter<String> a = new ArrayAdapter<>(this, R.layout.spinner_layout_big, labels);
		a.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spin.setAdapter(a);
		spin.setSelection(stage);
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				stage = pos;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/** A mode choice returns to the main screen (result 5, passed up by Settings). */
	public void modeClicked(View v) {
		for (int m = 0; m < 3; m++)
			if (v.getId() == modeButtons[m])
				setMode(m);
		setResult(5);
		finish();
	}

	public void factorOnClick(View v) {
		startActivity(new Intent(this, OPFactor.class));
	}

	public void breaksOnClick(View v) {
		startActivity(new Intent(this, OPHighestBass.class));
	}

	public void limitsOnClick(View v) {
		startActivity(new Intent(this, OPSafetyLimSel.class));
	}

	public void premeasureOnClick(View v) {
		startActivity(new Intent(this, EdPremeasure.class));
	}

}
