/*
 * Offers a spinner of factors from 0.25 to 2.20 in steps of 0.05 and stores the choice in
 * TuningState.opFactorIndex as a step index. Stored indices run 5..44 and spinner positions run
 * 0..39, offset by 5 in both directions. indexToFactor turns an index into its factor.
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

public class OPFactor extends BaseActivity {

    /**
     * Maps a stored index to a spinner position by subtracting 5 and clamping to 0..39, so 20
     * becomes 15 and 3 becomes 0.
     */
    static private int clamp_index(int index) {
        index -= 5;
        if (index < 0)
            index = 0;
        if (index > 39)
            index = 39;
        return index;
    }

    /**
     * Each index step is worth 0.05, so index 20 gives 1.00 and index 44 gives 2.20.
     */
    public static float indexToFactor(int index) {
        return 0.05f * index;
    }

    public void
    doneOnClick(View v) {
        setResult(RESULT_OK);
        finish();
    }

    private final String[] pickerItems = new String[40];


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        int index = clamp_index(TuningState.opFactorIndex);

        setContentView(R.layout.pickopfactor);

        Spinner  spinner = findViewById(R.id.spin);

        for (int i=0; i<pickerItems.length; i++) {
            // Labels are built from position plus 5, matching clamp_index, so position 15 reads
            // "1.00".
            pickerItems[i] = String.format("%4.2f", indexToFactor(i+5));
        }

        ArrayAdapter<String> a = new ArrayAdapter<>(this, R.layout.spinner_layout_big, pickerItems);
        a.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(a);

        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(
                            AdapterView<?> arg0,
                            View arg1,
                            int arg2,
                            long arg3) {
                // Only the index is stored; a stored value that clamp_index had to clamp is
                // replaced by an in-range one once a selection is reported.
                int index = arg0.getSelectedItemPosition() + 5;

                TuningState.opFactorIndex = index;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spinner.setSelection(index);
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
                Help.showTopic(this, 32);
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
