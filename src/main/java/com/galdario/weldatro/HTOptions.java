/*
 * Lets the user choose how the current temperament offsets are normalized and whether they are
 * transposed, writing straight into the static TemperamentOffsets.mode and keyOffset. Two
 * checkboxes share the one mode value, 0, 1 or 2, and a spinner sets the rotation. After every
 * change refreshControls or updateInfoText rebuilds a sentence that describes the result. Done
 * returns result code 6.
 */
package com.galdario.weldatro;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import weldatro.calibration.BaseActivity;
import weldatro.calibration.TemperamentOffsets;

public class HTOptions extends BaseActivity {

    private Spinner rotateSpinner;
    private CheckBox aEqualsZeroBox;
    private CheckBox avgEqualsZeroBox;
    private TextView infoText;

    private final String[] transposeLabels = new String[12];

    /**
     * Both boxes are set from the single mode value, so checking one box clears the other on the
     * next refresh.
     */
    private void refreshControls() {
        aEqualsZeroBox.setChecked (TemperamentOffsets.mode == 1);
        avgEqualsZeroBox.setChecked(TemperamentOffsets.mode == 2);
        rotateSpinner.setSelection(TemperamentOffsets.keyOffset);
        updateInfoText();
    }

    private void updateInfoText() {
        String text;
        float su = 0;
        // The average is the plain mean of the 12 offsets: offsets that sum to 6 cents give 0.5.
        for (int i=0; i<12; i++)
            su += TemperamentOffsets.values[i];
        text = String.format(
            "Non-equal temperament [%s] with an average offset of %3.1f cents will be applied ",
            TuningState.temperamentName,
            su/12.0f);
        // The clause follows the mode: 1 shifts so that A is zero, 2 shifts so that the average is
        // zero, and any other value applies no normalization.
        text +=
                TemperamentOffsets.mode == 1 ? "by shifting all the offsets (if needed) " +
                        "so that the offset for A is zero." :
                TemperamentOffsets.mode == 2 ? "by shifting all the offset so that the " +
                        "average of the shifted offsets is zero." :
                "without any normalization.";

        if (TemperamentOffsets.keyOffset > 0) {
            text += "  Also the offsets will be rotated (transposed) so that the offset " +
                    "for C is moved to " + TuningState.pitchClassName(TemperamentOffsets.keyOffset + 3) + ".";
        }
        infoText.setText (text);
    }

    public void onClickA0(View view) {
        // Unchecking a box resets the mode to 0 only if that box's mode is the one in effect; if
        // the other mode was chosen, it is left as it is.
        if (aEqualsZeroBox.isChecked())
            TemperamentOffsets.mode = 1;
        else if (TemperamentOffsets.mode == 1)
            TemperamentOffsets.mode = 0;
        refreshControls();
    }

    public void onClickAvg0(View view) {
        if (avgEqualsZeroBox.isChecked())
            TemperamentOffsets.mode = 2;
        else if (TemperamentOffsets.mode == 2)
            TemperamentOffsets.mode = 0;
        refreshControls();
    }

    public void onClickDone(View view) {
        setResult (6);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.ht_options);
        aEqualsZeroBox = (CheckBox) findViewById(R.id.aeqzero);
        avgEqualsZeroBox = (CheckBox) findViewById(R.id.avgeqzero);
        rotateSpinner = (Spinner) findViewById(R.id.rotate);
        infoText = (TextView) findViewById(R.id.text);
        // The spinner position is used directly as keyOffset, so label i must describe offset i;
        // position 0 means no rotation.
        for (int i=0; i<12; i++)
            transposeLabels[i] = i > 0 ? "Rotate C to " + TuningState.pitchClassName(i+3) : "(no transpose)";
        ArrayAdapter<CharSequence> adapter
                = new ArrayAdapter<>(this, R.layout.spinner_layout_big, transposeLabels);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        rotateSpinner.setAdapter(adapter);
        AdapterView.OnItemSelectedListener listener = new
                AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int pos,
                                               long dur) {
                        // Also fires after setSelection in refreshControls; it stores the same
                        // position and rebuilds the text.
                        TemperamentOffsets.keyOffset = parent.getSelectedItemPosition();
                        updateInfoText();
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
        rotateSpinner.setOnItemSelectedListener (listener);
        // The controls show the mode and keyOffset in effect.
        refreshControls();
    }
}
