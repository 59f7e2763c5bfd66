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
	 * With auto-note on, the four direction buttons show and the instruction text is hidden; with
	 * it off the two values are swapped so only the instruction shows. INVISIBLE keeps their
	 * layout space.
	 */
	private void updateVisibility() {
		 boolean vis = Settings.autoNoteEnabled != 0;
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
	 * Static so AutoPartial can call it too. All four settings are resent on every change, and
	 * SetAutoNoteParms is called only after they have all been passed.
	 */
	public static void sendAutoNoteParms() {
        final FFTLib fftEngine=Main.fftEngine;		
        fftEngine.CPcomm(100,Settings.autoNoteEnabled);
        fftEngine.CPcomm(101,Settings.autoNoteDirection);
        fftEngine.CPcomm(103,Settings.rangeIndex);
        fftEngine.CPcomm(104,Settings.topIndex);
        fftEngine.SetAutoNoteParms();
	}
	
	/**
	 * Direction codes are 1 up, 2 down, 3 both and 4 all, matching the switch in onCreate.
	 */
	public void autoAllClicked (View v) {
		Settings.autoNoteDirection = 4;
		sendAutoNoteParms();
	}
	
	public void autoBothClicked (View v) {
		Settings.autoNoteDirection = 3;
		sendAutoNoteParms();
	}
	
	public void autoDownClicked (View v) {
		Settings.autoNoteDirection = 2;
		sendAutoNoteParms();
	}
	
	public void autoNoteOnClicked (View v) {
		Settings.autoNoteEnabled =  autoNoteCheck.isChecked() ? 1 : 0;
		sendAutoNoteParms();
		updateVisibility();
	}
	
	public void autoUpClicked (View v) {
		Settings.autoNoteDirection = 1;
		sendAutoNoteParms();
	}
	
	public void mainOnClick (View v) {
		// Result code 5 is also returned by the done and main buttons of AutoPartial and
		// CustomStretch.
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
		autoNoteCheck.setChecked(Settings.autoNoteEnabled != 0);
		instructText = (TextView) findViewById(R.id.instruct);
		int dir = Settings.autoNoteDirection;
		RadioButton which;
		switch (dir) {
		case 1: which = autoUpButton; break;
		case 2: which = autoDownButton; break;
		case 3: which = autoBothButton; break;
		// Any stored direction other than 1 to 3, including 4 or an out-of-range value, checks
		// All.
		default: which = autoAllButton; break;
		}
		which.setChecked(true);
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
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_help) {
            Help.show(this, 33);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
