/*
 * Lets the user choose the highest bass-bridge note, the highest wound note and up to two strut
 * breaks, all stored in TuningState as note numbers. normalizeSettings runs before the spinners
 * are filled and again in onPause, so stored values are in range before they become spinner
 * positions and again after the user leaves. Note numbers map to positions by fixed offsets: 15
 * for the bass and wound lists and 41 for the strut lists, where position 0 means no strut. Only
 * strut changes set TuningState.dialogBusy.
 */
package com.galdario.weldatro;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import weldatro.calibration.BaseActivity;

public class OPHighestBass extends BaseActivity {

    /**
     * Bass and wound notes are clamped to 15..42, the 28 notes the bass list can show. A strut
     * value of 0 means none, and any other value outside 41..80 is reset to 0 rather than clamped.
     */
    static public void normalizeSettings() {
        if (TuningState.bassBridgeHighest < 15)
            TuningState.bassBridgeHighest = 15;
        if (TuningState.bassBridgeHighest > 42)
            TuningState.bassBridgeHighest = 42;

        if (TuningState.woundHighest < 15)
            TuningState.woundHighest = 15;
        if (TuningState.woundHighest > 42)
            TuningState.woundHighest = 42;

        if (TuningState.strutsFirst != 0) {
            if (TuningState.strutsFirst < 41)
                TuningState.strutsFirst = 0;
            if (TuningState.strutsFirst > 80)
                TuningState.strutsFirst = 0;
        }
        if (TuningState.strutsSecond != 0) {
            if (TuningState.strutsSecond < 41)
                TuningState.strutsSecond = 0;
            if (TuningState.strutsSecond > 80)
                TuningState.strutsSecond = 0;
        }

        // A lone second strut moves into the first slot, so strutsSecond is non-zero only when
        // strutsFirst is too; e.g. 0 and 50 become 50 and 0.
        if (TuningState.strutsFirst == 0 && TuningState.strutsSecond != 0) {
            TuningState.strutsFirst = TuningState.strutsSecond;
            TuningState.strutsSecond = 0;
        }
    }

    private final String[] bassItems = new String[28];
    private final String[] breakItems = new String[40];

    public void
    doneOnClick(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        normalizeSettings();

        int bass_index = TuningState.bassBridgeHighest;
        int wound_index = TuningState.woundHighest;

        setContentView(R.layout.opbreak);

        Spinner spin0 = findViewById(R.id.bass);
        Spinner spin1 = findViewById(R.id.wound);
        Spinner spin2 = findViewById(R.id.strut1);
        Spinner spin3 = findViewById(R.id.strut2);

        {
            int kk = 0;

            // kk tracks i, so position p is named after note p + 15, from 15 at position 0 to 42
            // at position 27.
            for (int i = 0; i < bassItems.length; i++) {
                bassItems[i] = TuningState.noteName(kk + 15);
                kk++;
            }

            for (int i = 0; i < breakItems.length; i++) {
                // Each position i above 0 shows notes i + 41 and i + 42 and stores i + 41, so
                // position 9 stores 50 and shows notes 50/51.
                breakItems[i] = (i == 0)
                                ? "-not specified-"
                                : TuningState.noteName(i + 41) + "/" + TuningState.noteName(i + 42);
            }
        }

        ArrayAdapter<String> aSpin0 = new ArrayAdapter<>(this, R.layout.spinner_layout_big, bassItems);
        ArrayAdapter<String> aSpin1 = new ArrayAdapter<>(this, R.layout.spinner_layout_big, breakItems);

        aSpin0.setDropDownViewResource(R.layout.spinner_dropdown_item);
        aSpin1.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spin0.setAdapter(aSpin0);
        // The two note spinners share one adapter and the two strut spinners share another; each
        // spinner has its own listener, so no adapter check is needed.
        spin1.setAdapter(aSpin0);
        spin2.setAdapter(aSpin1);
        spin3.setAdapter(aSpin1);

        OnItemSelectedListener l0 = new OnItemSelectedListener() {
            public void onItemSelected(
                            AdapterView<?> arg0,
                            View arg1,
                            int arg2,
                            long arg3) {
                int index = arg0.getSelectedItemPosition();

                TuningState.bassBridgeHighest = index + 15; /* bass */
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        };

        OnItemSelectedListener l1 = new OnItemSelectedListener() {
            public void onItemSelected(
                            AdapterView<?> arg0,
                            View arg1,
                            int arg2,
                            long arg3) {
                int index = arg0.getSelectedItemPosition();

                TuningState.woundHighest = index + 15; /* wound */
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        };

        OnItemSelectedListener l2 = new OnItemSelectedListener() {
            public void onItemSelected(
                            AdapterView<?> arg0,
                            View arg1,
                            int arg2,
                            long arg3) {
                int index = arg0.getSelectedItemPosition();

                TuningState.strutsFirst = (index == 0) ? 0 : (index + 41); /* strut1 */
                TuningState.dialogBusy = 3;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        };

        OnItemSelectedListener l3 = new OnItemSelectedListener() {
            public void onItemSelected(
                            AdapterView<?> arg0,
                            View arg1,
                            int arg2,
                            long arg3) {
                int index = arg0.getSelectedItemPosition();

                TuningState.strutsSecond = (index == 0) ? 0 : (index + 41); /* strut2 */
                TuningState.dialogBusy = 3;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        };

        // Each listener is set before its spinner's initial selection, and a zero strut maps back
        // to position 0.
        spin0.setOnItemSelectedListener(l0);
        spin0.setSelection(bass_index - 15);
        spin1.setOnItemSelectedListener(l1);
        spin1.setSelection(wound_index - 15);
        spin2.setOnItemSelectedListener(l2);
        spin2.setSelection((TuningState.strutsFirst == 0) ? 0 : (TuningState.strutsFirst - 41));
        spin3.setOnItemSelectedListener(l3);
        spin3.setSelection((TuningState.strutsSecond == 0) ? 0 : (TuningState.strutsSecond - 41));
    }

    @Override
    public void onPause() {
        super.onPause();
        normalizeSettings();
    }

}
