/*
 * Lets the user pick bass and treble intervals with two spinners and keep the current pair as the
 * default for new tunings. onCreate chooses the layout and label tables from
 * Sel3part.threePartEnabled. One shared listener then writes each pick into Sel3part as a
 * numerator and denominator, or into TuningState as an interval index, and calls
 * Tedit.applyParameters. makeDefButtonOnClick reads those TuningState indices, asks for
 * confirmation and, on Yes, copies them into the default fields and clears Sel3part's saved
 * three-part flag.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;
import weldatro.calibration.BaseActivity;

public class IntSel extends BaseActivity {
    public void doneButtonOnClick(View v) {
        finish();
    }

    /**
     * When Sel3part.savedEnabled is set, the check below never applies, so Yes/No is offered even
     * if the indices already match the defaults.
     */
    public void makeDefButtonOnClick(View v) {
        String message;
        final boolean show_ok;
        if (Sel3part.savedEnabled)
            message = "Are you sure you want to turn off 3-part tuning for future new tunings and base them on these settings:  \"%s\" Bass Intervals and \"%s\" Treble Intervals?";
        else
            message = "Are you sure you want new tunings to be based on \"%s\" Bass Intervals and \"%s\" Treble Intervals?";
        // The labels come from the non-three-part tables, indexed by the current TuningState
        // indices, so the message names the pair that Yes would save.
        message = String.format(
                        message,
                        Tedit.ratioLabels[TuningState.bassInterval],
                        Tedit.threePartLabels[TuningState.trebleInterval]);
        // When both current indices already equal the defaults, the question becomes a notice and
        // only OK is shown; e.g. bassInterval 2 with defaultIntervalSelFirst 2, plus matching
        // treble values, saves nothing.
        if (!Sel3part.savedEnabled && TuningState.defaultIntervalSelFirst == TuningState.bassInterval && TuningState.defaultIntervalSelSecond == TuningState.trebleInterval) {
            message = "The current settings of bass and treble intervals are already set as the defaults for future new tunings.  No change is needed.";
            show_ok = true;
        } else show_ok = false;

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(message);
        if (show_ok)
            alertDialog.setButton(
                            AlertDialog.BUTTON_POSITIVE,
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // no-op
                                }
                            });
        else {
            alertDialog.setButton(
                            AlertDialog.BUTTON_POSITIVE,
                            "Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Three-part defaults are saved and then switched off (also in
                                    // the packed bits), then the current indices become the saved defaults.
                                    Sel3part.saveDefaults();
                                    Sel3part.savedEnabled = false;
                                    // Masking with 0x7fffffff clears only the top bit and leaves
                                    // the other 31 bits of packedSettings unchanged.
                                    Sel3part.packedSettings &= 0x7fffffff;

                                    // The defaults are taken from the interval indices; the
                                    // three-part numerator and denominator values are not read
                                    // here.
                                    TuningState.defaultIntervalSelFirst = TuningState.bassInterval;
                                    TuningState.defaultIntervalSelSecond = TuningState.trebleInterval;

                                    Toast.makeText(IntSel.this, "Defaults Saved!", Toast.LENGTH_LONG).show();
                                }
                            });
            alertDialog.setButton(
                            AlertDialog.BUTTON_NEGATIVE,
                            "No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // no-op
                                }
                            });
        }
        alertDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Sel3part.threePartEnabled ? R.layout.intpicker3 : R.layout.intpicker);

        Spinner spin0 = findViewById(R.id.bass);
        Spinner spin1 = findViewById(R.id.treble);
        // In three-part mode both spinners list the preset labels, whose positions index
        // Sel3part.NUMERATORS and DENOMINATORS; otherwise the positions are the TuningState
        // interval indices.
        final ArrayAdapter<String> adapter0 = new ArrayAdapter<>(this, R.layout.spinner_layout_big, Sel3part.threePartEnabled ? Sel3part.PRESET_LABELS : Tedit.ratioLabels);
        final ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, R.layout.spinner_layout_big, Sel3part.threePartEnabled ? Sel3part.PRESET_LABELS : Tedit.threePartLabels);

        adapter0.setDropDownViewResource(R.layout.spinner_dropdown_item);
        adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spin0.setAdapter(adapter0);
        spin1.setAdapter(adapter1);

        // One listener serves both spinners and tells them apart by comparing the adapter with
        // adapter0, so each spinner needs its own adapter even when both show PRESET_LABELS.
        OnItemSelectedListener listener = new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                int position = arg0.getSelectedItemPosition();

                if (arg0.getAdapter() == adapter0) {
                    if (Sel3part.threePartEnabled) {
                        Sel3part.bassNrtr = Sel3part.NUMERATORS[position];
                        Sel3part.bassDnmr = Sel3part.DENOMINATORS[position];
                    } else if (TuningState.bassInterval != position) {
                        TuningState.bassInterval = position;
                        TuningState.dialogBusy = 3;
                    }
                } else {
                    if (Sel3part.threePartEnabled) {
                        Sel3part.trebleNrtr = Sel3part.NUMERATORS[position];
                        Sel3part.trebleDnmr = Sel3part.DENOMINATORS[position];
                    } else if (TuningState.trebleInterval != position) {
                        TuningState.trebleInterval = position;
                        TuningState.dialogBusy = 3;
                    }
                }

                // Runs on every reported selection in both modes, including one that changed
                // nothing.
                Tedit.applyParameters();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        };

        // Listeners are attached before the initial setSelection below, so that selection can be
        // reported through them too.
        spin0.setOnItemSelectedListener(listener);
        spin1.setOnItemSelectedListener(listener);

        int selection0 = TuningState.bassInterval;
        int selection1 = TuningState.trebleInterval;

        // In three-part mode the starting positions are looked up from the stored numerator and
        // denominator pairs instead of the interval indices.
        if (Sel3part.threePartEnabled) {
            selection0 = Sel3part.findPresetIndex(Sel3part.bassNrtr, Sel3part.bassDnmr);
            selection1 = Sel3part.findPresetIndex(Sel3part.trebleNrtr, Sel3part.trebleDnmr);
        }

        spin0.setSelection(selection0);
        spin1.setSelection(selection1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.helponly_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                // The help topic follows the same mode flag that chose the layout.
                Help.showTopic(this, Sel3part.threePartEnabled ? 133 : 13);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
