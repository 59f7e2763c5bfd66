/*
 * Picks bass and treble safety limits in cents from a fixed list of 10 to 115 in steps of 5 and
 * writes them directly to TuningState as floats. Stored cents are rounded to the nearest list
 * position when the screen opens. A shared listener turns a position back into cents as (position
 * + 2) * 5.
 */
package com.galdario.weldatro;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import weldatro.calibration.BaseActivity;

public class OPSafetyLimSel extends BaseActivity {

    /**
     * Twenty-two entries, where position p stands for (p + 2) * 5 cents, so position 0 is 10 and
     * position 21 is 115.
     */
    private static final String[] CENTS_OPTIONS = {
                    "10 cents",
                    "15 cents",
                    "20 cents",
                    "25 cents",
                    "30 cents",
                    "35 cents",
                    "40 cents",
                    "45 cents",
                    "50 cents",
                    "55 cents",
                    "60 cents",
                    "65 cents",
                    "70 cents",
                    "75 cents",
                    "80 cents",
                    "85 cents",
                    "90 cents",
                    "95 cents",
                    "100 cents",
                    "105 cents",
                    "110 cents",
                    "115 cents"
    };

    /**
     * Rounds to the nearest 5-cent step and subtracts 2 for the 10-cent start: 23 cents gives
     * (int)(4.6 + 0.5) - 2 = 3, the "25 cents" entry. Anything under 12.5 cents lands on position
     * 0.
     */
    private static int centsToIndex(float cents) {
        int index = (int) (cents / 5 + 0.5f) - 2;
        return (index < 0) ? 0 : index;
    }

    public void
    doneOnClick(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int bassIndex = centsToIndex(TuningState.bassSafetyCents);
        int trebleIndex = centsToIndex(TuningState.trebleSafetyCents);

        setContentView(R.layout.opsafetylim);

        Spinner bassSpin = findViewById(R.id.bass);
        Spinner trebleSpin = findViewById(R.id.treble);

        // Two adapters over the same array let the shared listener tell bass from treble by
        // adapter identity.
        final ArrayAdapter<String> bassAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout_big, CENTS_OPTIONS);

        final ArrayAdapter<String> trebleAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout_big, CENTS_OPTIONS);

        bassAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        trebleAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        bassSpin.setAdapter(bassAdapter);
        trebleSpin.setAdapter(trebleAdapter);

        OnItemSelectedListener listener = new OnItemSelectedListener() {
            public void onItemSelected(
                            AdapterView<?> arg0,
                            View arg1,
                            int arg2,
                            long arg3) {
                int index = arg0.getSelectedItemPosition();
                // A stored value between steps, such as 23, is replaced by the step's exact value,
                // 25, once a selection is reported.
                float cents = (index + 2) * 5.0f;

                if (arg0.getAdapter() == bassAdapter)
                    TuningState.bassSafetyCents = cents; /* bass */
                else
                    TuningState.trebleSafetyCents = cents; /* treble */
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        };

        // Listeners are attached before setSelection, so the starting positions can be reported
        // back through them.
        bassSpin.setOnItemSelectedListener(listener);
        trebleSpin.setOnItemSelectedListener(listener);
        bassSpin.setSelection(bassIndex);
        trebleSpin.setSelection(trebleIndex);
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
                Help.showTopic(this, 28);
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
