/*
 * Lets the user set the two auto note partial values through two drop-down lists, each list
 * position mapping to a stored value. onCreate reads the current values first, fills both label
 * arrays, attaches one shared listener to both spinners and only then sets the starting
 * selections. The listener tells the spinners apart by comparing adapters, writes the matching
 * TuningState field and resends all auto note settings.
 */
package com.galdario.weldatro;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Locale;

import weldatro.calibration.BaseActivity;

/**
 * Two spinners that edit TuningState.autoPartialBelow and TuningState.autoPartialNumLim. Every selection is sent to the
 * engine at once.
 */
public class AutoPartial extends BaseActivity {
	
	/**
	 * Kept as a field so the shared listener can recognise the range spinner by its adapter.
	 */
	private ArrayAdapter<String> rangeAdapter;
	/**
	 * Position 0 reads "(disabled)" and position i reads "A0-" plus noteName(i-1), e.g. position 1
	 * uses noteName(0); the position itself is what gets stored.
	 */
	private final String[] rangeLabels = new String[49];
	/**
	 * Labels "5" to "9", so position p stands for the value p+5.
	 */
	private final String[] topLabels = new String[5];
	
	public void doneOnClick (View v) {
		setResult(5);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read before any listener is attached, since the listener overwrites these fields.
		int ri = TuningState.autoPartialBelow;
		int ti = TuningState.autoPartialNumLim;

        setContentView(R.layout.auto_partial);

	    Spinner rangeSpinner = (Spinner) findViewById(R.id.auto_partial_range);
	    Spinner topSpinner = (Spinner) findViewById(R.id.auto_partial_top);

	    for (int i=0; i<49; i++) { 
	    	rangeLabels[i] = i > 0 ? "A0-" + TuningState.noteName(i-1) :  "(disabled)";
	    }
	    
	    for (int i=0; i<5; i++) { topLabels[i] = String.format(Locale.US,"%1d",i+5);  }

	    rangeAdapter  =
	            new ArrayAdapter<String>(this,
	              R.layout.spinner_layout_big,
	              rangeLabels);
	   
	    ArrayAdapter<String> topAdapter = 
	        new ArrayAdapter<String>(this,
	          R.layout.spinner_layout_big,
	          topLabels);
	    	    
	    rangeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
	    topAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
	    rangeSpinner.setAdapter(rangeAdapter);
	    topSpinner.setAdapter(topAdapter);
	    AdapterView.OnItemSelectedListener sil = new  AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Uses the parent's current selection rather than the position argument.
				int index = parent.getSelectedItemPosition();
				if (parent.getAdapter() == rangeAdapter) {
					TuningState.autoPartialBelow = index;
				}
				else {
					// Converts position to value, e.g. position 2 gives 7.
					index = index + 5;
					TuningState.autoPartialNumLim = index;
				}
			    // Resends all four auto note values, not only the changed one.
			    AutoNote.sendAutoNoteParms();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
			
	    rangeSpinner.setOnItemSelectedListener(sil);
	    topSpinner.setOnItemSelectedListener(sil);

	    rangeSpinner.setSelection(ri);
	    // Clamps the position to 0..4: a stored 12 gives 7, then 4 (label "9"); a stored 3 gives
	    // -2, then 0 (label "5").
	    int tix = ti-5;
	    if (tix >= 5) tix = 4;
	    if (tix < 0 ) tix = 0;
	    topSpinner.setSelection(tix);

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
            Help.showTopic(this, 12);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
