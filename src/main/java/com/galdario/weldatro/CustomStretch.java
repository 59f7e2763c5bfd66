/*
 * Screen for viewing and typing a per-note offset for each of 88 notes, with its layout built
 * entirely in code: a scrolling table of label and number field per note beside a column of three
 * buttons. The fields are filled from TuningState.noteOffsets when created and after Zero all,
 * while typed text is parsed back only in onPause, where out-of-range or unreadable entries become
 * zero. Any offset that differs after a Zero all or an onPause pass sets TuningState.dialogBusy to
 * 3. onCreate also records the row of the current note so the See button can scroll to it.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;

import weldatro.calibration.BaseActivity;

/**
 * Builds an 88-row table in code, with one editable offset per note. Edits reach
 * TuningState.noteOffsets only in onPause; the Zero all button also writes there directly.
 */
public class CustomStretch extends BaseActivity
	implements View.OnClickListener {

	/**
	 * Index i matches noteOffsets[i] and noteName(i) for notes 0 to 87.
	 */
	private final EditText [] offsetFields = new EditText[88];
	private ScrollView scrollView;
	/**
	 * Assigned only for the row whose index equals TuningState.currentNote.
	 */
	private TableRow currentRow;
	
	/**
	 * Zero is shown as an empty field and any other value with two decimals, e.g. 1.5 becomes
	 * "1.50" and -0.333 becomes "-0.33"; onPause reads empty text back as zero, so the round trip
	 * holds. Needs every field created first.
	 */
	private void loadOffsetFields() {
		for (int i=0; i<88; i++) {
			offsetFields[i].setText( TuningState.noteOffsets[i]!=0 ?
					String.format(Locale.US,
							"%3.2f", TuningState.noteOffsets[i]) : "");
		}
	}
	
	@Override
	public void onClick(View v) {
		// Matches the 88 fields and offsets.
		final  int MaxNote = 88;
		int vid = v.getId();
		if (vid == R.id.zeroButton) {
			AlertDialog dialog = (new AlertDialog.Builder(this)).create();
			dialog.setTitle("Zero all custom offsets?");
			dialog.setMessage("Are you sure you want to clear all custom offsets to zero?");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Writes zeros straight into TuningState, and loadOffsetFields then
							// empties the fields, so the next onPause reads zeros instead of
							// restoring previously typed text.
							for (int i=0; i < MaxNote; i++) {
								TuningState.noteOffsets[i] = 0;
							}
							loadOffsetFields();
                            // Flags changed offsets the same way onPause does.
                            TuningState.dialogBusy = 3;
						}
			});
			// Cancel leaves both the offsets and the field text as they were.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
			});

			dialog.show();
		}
		else if (vid==R.id.curButton) {
			// currentRow is the row matched to TuningState.currentNote in onCreate. Its top is its
			// offset inside the table, so this scrolls that row to the top.
			int y = currentRow.getTop();
			scrollView.scrollTo(0, y);
		}
		else if (vid==R.id.mainButton) {
			// Same result code 5 that the other settings screens return.
			setResult(5);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    // One WRAP_CONTENT params object is shared by every container and button below.
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    // Root Container
	    LinearLayout mainLayoutView = new LinearLayout(this);
	    mainLayoutView.setOrientation(LinearLayout.HORIZONTAL);
	    mainLayoutView.setLayoutParams(params);
	    // Scrollable View
	    scrollView = new ScrollView(this);
	    scrollView.setLayoutParams(params);


	    // Table
	    TableLayout dynamicTableView = new TableLayout(this);
	    dynamicTableView.setLayoutParams(params);
	    
	    // Dynamic Add Rows
	    TableRow rowView;
	    for (int i=0; i<88; i++) {
	        rowView = new TableRow(this);
	        TextView textView =  new TextView(this);
	        // Row i is labelled with noteName(i), matching offsetFields[i].
	        textView.setText(String.format(Locale.US, "Offset for %s", TuningState.noteName(i)));
	        textView.setTextSize(18);
	        EditText etv = new EditText(this);
	        etv.setTextSize(18);
	        // The width scales by screen density, e.g. a scaledDensity of 2 gives 172 pixels.
	        etv.setWidth((int) (86*Main.scaledDensity));
	        offsetFields[i] = etv;
	        // Numeric keyboard that allows a sign and a decimal point, so negative fractional
	        // offsets can be typed.
	        etv.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
	        rowView.addView(textView);   // Add TextView To Row
	        rowView.addView(etv);
	        dynamicTableView.addView(rowView); // Add Row To Table
	        if (i == TuningState.currentNote) currentRow = rowView;
	    }
	    // Runs once all 88 fields exist.
	    loadOffsetFields();

	    // Root
	    scrollView.addView(dynamicTableView);
	    mainLayoutView.addView(scrollView);
	    
	    LinearLayout mainButtonsView = new LinearLayout(this);
	    mainButtonsView.setOrientation(LinearLayout.VERTICAL);
	    mainButtonsView.setLayoutParams(params);
	    
	    Button zeroButton = new Button(this);
	    zeroButton.setText("Zero all");
	    zeroButton.setTextSize(18);
	    // Resource ids let the one onClick tell the three buttons apart.
	    zeroButton.setId(R.id.zeroButton);

	    zeroButton.setOnClickListener(this);
	    zeroButton.setLayoutParams(params);
	    mainButtonsView.addView(zeroButton);
	    
	    Button currentButton = new Button(this);
	    currentButton.setText(String.format(Locale.US, "See %s", TuningState.noteName(TuningState.currentNote)));
	    currentButton.setTextSize(18);
	    currentButton.setId(R.id.curButton);
	    currentButton.setOnClickListener(this);
	    currentButton.setLayoutParams(params);
	    mainButtonsView.addView(currentButton);
	    
	    Button mainButton = new Button(this);
	    mainButton.setText("Back to main");
	    mainButton.setTextSize(18);
	    mainButton.setId(R.id. mainButton);
	    mainButton.setOnClickListener(this);
	    mainButton.setLayoutParams(params);
	    mainButtonsView.addView(mainButton);
	    
	    mainLayoutView.addView(mainButtonsView);
	    // addContentView is used rather than setContentView, since no layout resource is set for
	    // this screen.
	    addContentView(mainLayoutView,params);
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
            Help.showTopic(this, 14);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        // Check for errors and load into current array.
        for (int i=0; i<88; i++) {
            String value = offsetFields[i].getText().toString();
            float old = TuningState.noteOffsets[i];
            float x = 0;
            TuningState.noteOffsets[i] = 0; // if no entry specified. It's zero.
            if (value.length() > 0) {
                try {
                    x = TuningState.parseFloat(value);
                    // Accepts only values strictly between -100.1 and 100.1: 100.05 is kept, while
                    // 100.2 or text that fails to parse leaves the zero written above.
                    if (x > -100.1F && x < 100.1) {
                        TuningState.noteOffsets[i] = x;
                    }
                } catch (NumberFormatException ex) {
                }
            }
            // Compares against the value before this pass, so retyping the same number raises no
            // flag.
            if (old != TuningState.noteOffsets[i]) {
                TuningState.dialogBusy = 3; // values have changed.
            }
        }
        super.onPause();
    }
}
