/*
 * Lets the user pick Main.phaseVelocityMul from eleven powers of 1.25, from 1.25^-5 (shown as
 * 0.33) to 1.25^5 (shown as 3.05), with 1.00 at the middle position 5. onCreate fills the labels
 * and preselects the entry nearest the current value. The listener writes back the exact power for
 * the chosen position.
 */
package com.galdario.weldatro;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import weldatro.calibration.BaseActivity;

public class PhaseVel extends BaseActivity {


    /**
     * Returns 1.25^n by repeated multiplying for positive n or dividing for negative n; n = 0
     * gives 1.
     */
    static float stepFactor(int n) {
        float x = 1.0f;
        for (; n > 0; n--)
            x *= 1.25f;
        for (; n < 0; n++)
            x /= 1.25f;
        return x;
    }


    private final String[] labels = new String[11];
    private ArrayAdapter<String> adapter;

    public void
    doneOnClick(View v) {
        setResult(5);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int index = 5;

        setContentView(R.layout.phase_vel);
        Spinner spinner = findViewById(R.id.phase_vel_spinner);

        // The large starting difference lets the first candidate win, and strict < keeps the
        // earlier match on ties. E.g. a current value of 1.5 is 0.0625 from 1.5625 at position 7,
        // so that entry is selected.
        float diff = 999.9f;
        for (int i = 0; i <= 5; i++) {
            float factor = stepFactor(i);
            float dif = Math.abs(factor - Main.phaseVelocityMul);
            if (dif < diff) {
                diff = dif;
                index = i + 5;
            }
            labels[i + 5] = String.format("%3.2f", factor);

            factor = stepFactor(-i);
            dif = Math.abs(factor - Main.phaseVelocityMul);
            if (dif < diff) {
                diff = dif;
                index = 5 - i;
            }
            labels[5 - i] = String.format("%3.2f", factor);
        }

        adapter = new ArrayAdapter<>(this, R.layout.spinner_layout_big, labels);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(
                            AdapterView<?> arg0,
                            View arg1,
                            int arg2,
                            long arg3) {
                int index = arg0.getSelectedItemPosition();
                if (arg0.getAdapter() == adapter) {
                    // Position p maps back to exponent p - 5.
                    index -= 5;
                    Main.phaseVelocityMul = stepFactor(index);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spinner.setSelection(index);
    }

}
