/*
 * Screen that turns automatic note mode on or off and picks one of four modes kept in
 * TuningState.temperMode, pushing every change to the shared engine at once. onCreate copies the
 * stored state into the check box and radio buttons, then updateVisibility shows either the mode
 * buttons or the instruction text. Each click handler writes one TuningState field and then calls
 * sendAutoNoteParms, which AutoPartial also calls after its own edits.
 */
package com.galdario.weldatro;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import weldatro.calibration.BaseActivity;

public class AutoNote extends BaseActivity {
	
	private TextView instructText;
	private RadioButton autoUpButton;
	private RadioButton autoDownButton;
	private RadioButton autoBothButton;
	private RadioButton autoAllButton;
	private CheckBox  autoNoteCheck;
	
	/**
	 * Exactly one group is visible: with autoEnabled nonzero the four buttons show and
	 * instructText hides, and with zero the two visibility values swap, so only the instructions
	 * show.
	 */
	private void updateVisibility() {
		 boolean vis = TuningState.autoEnabled != 0;
		 int se = View.INVISIBLE;
		 int ge = View.VISIBLE;
		 if (!vis) {
			 int t = ge;
			 ge = se;
			 se = t;
		 }
		 autoUpButton.setVisibility(ge);
		 autoDownButton.setVisibility(ge);
		 autoBothButton.setVisibility(ge);
		 autoAllButton.setVisibility(ge);				 
		 instructText.setVisibility(se);
	}
	
	/**
	 * Static so other screens can resend the settings; each value goes through CPcomm under its
	 * own code, and all four are sent before SetAutoNoteParms runs.
	 */
	public static void sendAutoNoteParms() {
        final FFTLib fftEngine=Main.fftEngine;		
        fftEngine.CPcomm(100,TuningState.autoEnabled);
        fftEngine.CPcomm(101,TuningState.temperMode);
        fftEngine.CPcomm(103,TuningState.autoPartialBelow);
        fftEngine.CPcomm(104,TuningState.autoPartialNumLim);
        fftEngine.SetAutoNoteParms();
	}
	
	/**
	 * Modes 1 to 4 map to up, down, both and all; onCreate maps them back the same way.
	 */
	public void autoAllClicked (View v) {
		TuningState.temperMode = 4;
		sendAutoNoteParms();
	}
	
	public void autoBothClicked (View v) {
		TuningState.temperMode = 3;
		sendAutoNoteParms();
	}
	
	public void autoDownClicked (View v) {
		TuningState.temperMode = 2;
		sendAutoNoteParms();
	}
	
	/**
	 * State is written first so that both the engine update and the visibility switch read the new
	 * value.
	 */
	public void autoNoteOnClicked (View v) {
		TuningState.autoEnabled =  autoNoteCheck.isChecked() ? 1 : 0;
		sendAutoNoteParms();
		updateVisibility();
	}
	
	public void autoUpClicked (View v) {
		TuningState.temperMode = 1;
		sendAutoNoteParms();
	}
	
	/**
	 * Result code 5 is the same one the other settings screens return when closed by their button.
	 */
	public void mainOnClick (View v) {
		setResult(5);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_note);
        autoNoteCheck = (CheckBox) findViewById(R.id.autoNoteOn);
		autoUpButton = (RadioButton) findViewById(R.id.autoUp);
		autoDownButton = (RadioButton) findViewById(R.id.autoDown);
		autoBothButton = (RadioButton) findViewById(R.id.autoBoth);
		autoAllButton = (RadioButton) findViewById(R.id.autoAll);
		autoNoteCheck.setChecked(TuningState.autoEnabled != 0);
		instructText = (TextView) findViewById(R.id.instruct);
		int dir = TuningState.temperMode;
		RadioButton which;
		// Any value other than 1, 2 or 3 selects the all button, e.g. temperMode 0 checks autoAll;
		// TuningState itself is left unchanged until a button is clicked.
		switch (dir) {
		case 1: which = autoUpButton; break;
		case 2: which = autoDownButton; break;
		case 3: which = autoBothButton; break;
		default: which = autoAllButton; break;
		}
		which.setChecked(true);
		// Must follow the findViewById calls, since it uses instructText and all four buttons.
		updateVisibility();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.helponly_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        // Home closes without setting a result, unlike mainOnClick.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_help) {
            Help.showTopic(this, 33);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
