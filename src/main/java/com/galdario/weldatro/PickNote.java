/*
 * An activity for picking the tuning note: touches on a drawn keyboard choose the semitone, and
 * buttons choose the octave. Both feed applyNote, which writes the combined key index into
 * TuningState. The note and octave are static, so they keep their values when the activity is
 * recreated with saved state. Octave button presses also feed two sequence matchers that share one
 * unlocked flag. The first matcher to complete logs the pre-measurements, and the second sets
 * Main.showOverpullDetails.
 */
package com.galdario.weldatro;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;

import weldatro.calibration.BaseActivity;

public class PickNote extends BaseActivity implements View.OnTouchListener {
	
	private View touchView;
	private static int octave;
	private final PorterDuffColorFilter highlight = new PorterDuffColorFilter(0xFF0000A0,PorterDuff.Mode.SRC);
	private final PorterDuffColorFilter noHighlight = new PorterDuffColorFilter(0, PorterDuff.Mode.SRC);
	private final Button[] octaveButtons = new Button[]{null, null, null, null, null, null, null, null, null};
	private final int[] octaveButtonIds = new int[]{R.id.oct0, R.id.oct1, R.id.oct2, R.id.oct3, R.id.oct4, R.id.oct5, R.id.oct6, R.id.oct7, R.id.oct8};
	private final int[] whiteKeySteps = new int[]{0, 2, 4, 5, 7, 9, 11};
	private final int[] blackKeySteps = new int[]{1, 3, -1, 6, 8, 10, -1};
	static int note;
	private final int[] firstSequence = new int[]{5,2,5,1};
	private final int[] secondSequence = new int[]{4,6,4,2,3};
	/**
	 * Counts consecutive matching values; a mismatch drops progress to zero without retrying the
	 * current value as a new start, so presses 5,5 against 5,2,5,1 leave it at zero.
	 */
	class SequenceMatcher {
		private final int[] sequence;
		private int matched;
		private boolean complete;
		
		public SequenceMatcher(int[] seq){
			sequence = seq;
			complete = false;
			reset();
		}
		
		public void reset(){
			matched = 0;
		}
		
		public boolean advance(int next){
			// Once either matcher has unlocked, only the one that completed keeps matching; the
			// other always returns false.
			if (unlocked && !complete) return false;
			
			int toMatch = sequence.length;
			if (matched < toMatch){
				if (next == sequence[matched]){
					++matched;
				} else {
					reset();
				}
			}
			if (matched >= toMatch){
				reset();
				unlocked = true;
				complete = true;
				return true;
			}
			return false;
		}
	}
	private SequenceMatcher firstUnlock, secondUnlock;
	private boolean unlocked = false;

	private void logPreMeasurements(){
		// write pre-measurements
		Calendar cal = Calendar.getInstance(); 
		int year = cal.get(Calendar.YEAR);
		// month indexing starts at 0, so we have to add 1 to make the
		// right Jan=01-Dec=12 string ...
		int month = cal.get(Calendar.MONTH) + 1; 
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		String fileNameOut = String.format("Prem%02d-%02d-%04d-%02d%02d.txt", month, day, year, hour, minute);
		String status = "Pre-measurements written to " + fileNameOut;

		// The file name follows PremMM-DD-YYYY-HHMM.txt, built from the local clock, and the toast
		// reports either that name or the error.
		File fileOut = new File(FileExplorer.rootPath, fileNameOut);
		if (FileExplorer.ensureFile(fileOut))
			FileExplorer.writePitches(fileOut);
		else
			status = "Error logging Pre-measurements";
		Toast.makeText(PickNote.this, status, Toast.LENGTH_LONG).show();
	}

	private void applyNote(){
		// Note 0 and octave 4 give 0-9+48=39. Results outside 0..87 shift by one octave: note 11
		// with octave 8 gives 98, then 86, and note 0 with octave 0 gives -9, then 3.
		int fn = note - 9 + octave * 12;
		if (fn > 87)
			fn -= 12;
		if (fn < 0)
			fn += 12;	
		TuningState.currentNote = fn;
		TuningState.noteChanged = true;
		setResult(4);		
	}
	
	private void highlightOctave(){
		for (int o = 0; o <= 8; ++o){
			octaveButtons[o].setBackgroundColor(o == octave ? 0xFF0000FF : 0xFF000000);
		}
	}
	
	public void octaveOnClick(View v) {
		int o = Integer.parseInt(((Button) v).getText().toString().trim());
		if (firstUnlock.advance(o)){
			logPreMeasurements();
		}
		if (secondUnlock.advance(o)){
			Main.showOverpullDetails = true;
		}
		octave = o;
		applyNote();	
		
		highlightOctave();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_note);
		touchView = findViewById(R.id.pickNoteView);
		touchView.setOnTouchListener(this);
		touchView.setClickable(true);
		for (int o = 0; o <= 8; ++o){
			octaveButtons[o] = (Button) findViewById(octaveButtonIds[o]);
		}
		
		if (savedInstanceState == null){
			octave = TuningState.octaveOf(TuningState.currentNote);
			// This is the inverse of applyNote's offset of 9, giving the semitone that
			// whiteKeySteps numbers from 0.
			note = (TuningState.currentNote + 9) % 12;
		}
		highlightOctave();
		
		firstUnlock = new SequenceMatcher(firstSequence);
		secondUnlock = new SequenceMatcher(secondSequence);
	}

	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int selected = -1;
		float x = event.getX();
		float y = event.getY();
		
		if (v == touchView) {
			if (y < PickNoteV.keyboardHeight){
				float keyPos = x / PickNoteV.keyWidth;
				// The lower 42% of the keyboard height hits only white keys; the keyboard area
				// above that hits black keys.
				if (y > PickNoteV.keyboardHeight * .58f) {
					int key = (int) keyPos;
					if (key <= 6) selected = whiteKeySteps[key];
				} else if (keyPos > .5f) {
					// black keys sit half a key to the right
					int key = (int) ((double) keyPos - .5);
					if (key <= 6) selected = blackKeySteps[key];
				}
			}
		}
		
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			if (selected >= 0){
				note = selected;
				applyNote();
				touchView.invalidate();
			}
            break;
        case MotionEvent.ACTION_UP:
            // The activity closes only if the finger lifts on the key that is already the note;
            // lifting elsewhere keeps it open.
            if (selected == note) {
            	finish();  // tap to select ends the activity
            }
            break;
        default:
            break;
		}
		return false;
	}
}
