/*
 * Builds the result screen for inharmonicity at the current note: 16 rows of offset and amplitude
 * read from Main.fftEngine, the computed constant from TuningState.ihResult, and any stored
 * constant for that note. Saving adds the constant to the engine, updates Tedit's base key and
 * sets TuningState flags before asking the engine to readjust. Deleting clears the stored constant
 * and updates the base key. The two save buttons differ only in whether result code 3 is set.
 */
package com.galdario.weldatro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import weldatro.calibration.BaseActivity;

/**
 * Shows the 16 per-row results and the computed IH.Con for TuningState.currentNote, and can save or
 * delete the stored constant for that note.
 */
public class IHRes extends BaseActivity {

	private TextView priorAvgView;
    private Button   deletePriorButton;

    private void saveConstant() {
        // Saving goes through the engine, then the base key, then the TuningState flags, and
        // finally the engine adjustment that runs after the flags are set.
        FFTLib detector = Main.fftEngine;
        detector.AddIHConstant(TuningState.currentNote, TuningState.ihResult);
        // baseKey is read before the update; splitChanged is set only when baseKey goes from 0 to
        // positive.
        int t = Tedit.baseKey;
        Tedit.updateBaseKey();
        if (Tedit.baseKey>0 && t==0)
            Tedit.splitChanged=true;
        TuningState.dialogBusy = 3;
        TuningState.autoLevel = 2;
        detector.DoAdjust (2, 0f, 0f, 0f, 0f);
    }

    private void refreshPriorView() {
        FFTLib detector = Main.fftEngine;
        // With no stored constant, the prior average and its delete button are hidden; nothing
        // here makes them visible again, so after a delete they stay hidden.
        if (detector.GetIHConstantExists(TuningState.currentNote) > 0) {
            priorAvgView.setText(
                String.format ("Prior Avg = %5.2f",
                               detector.GetIHConstantValue(TuningState.currentNote)));
        }
        else {
            priorAvgView.setVisibility(View.INVISIBLE);
            deletePriorButton.setVisibility(View.INVISIBLE);
        }
    }
	
    public void deletePriorButtonOnClick(View view) {
    	// Clears only the stored constant for this note; the results shown in the rows are
    	// unchanged.
    	Main.fftEngine.ClearIHConstant (TuningState.currentNote);
    	TuningState.dialogBusy=3;
    	// Deleting updates the base key but never clears splitChanged.
    	Tedit.updateBaseKey();
        refreshPriorView();
    }
    
    public void discardButtonOnClick(View view) {
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.ihres);
        TextView ihConView    = (TextView) findViewById(R.id.ihCon);
        TextView forNoteView  = (TextView) findViewById(R.id.forNote);
        this.  priorAvgView   = (TextView) findViewById(R.id.priorAvg);
        LinearLayout listLayout = (LinearLayout) findViewById(R.id.listLayout);
        Button save        = (Button) findViewById(R.id.save);
        Button savePlus    = (Button) findViewById(R.id.savePlus);
        this.  deletePriorButton = (Button) findViewById(R.id.delPrior);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
            (ViewGroup.LayoutParams.MATCH_PARENT,
             ViewGroup.LayoutParams.WRAP_CONTENT,
             1.0f);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams
            (ViewGroup.LayoutParams.WRAP_CONTENT,
             ViewGroup.LayoutParams.WRAP_CONTENT,
             0.7f);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams
            (ViewGroup.LayoutParams.WRAP_CONTENT,
             ViewGroup.LayoutParams.WRAP_CONTENT,
             1.2f);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams
            (ViewGroup.LayoutParams.WRAP_CONTENT,
             ViewGroup.LayoutParams.WRAP_CONTENT,
             1.1f);
        // Row indices run from 1 to 16 and are passed to the engine getters exactly as shown in
        // the first column.
        for (int i = 1; i<=16; i++) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setLayoutParams(params);
            TextView  invView = new TextView (this);
            TextView  avgView = new TextView (this);
            TextView  ampView = new TextView (this);
            invView.setText(String.format("%2d:", i));
            String text;
            float  value;
            FFTLib detector = Main.fftEngine;
            value = detector.GetOneIHResultOffset(i);
            // Values below -99990 mark a row with no result, which is shown as blank rather than
            // as a number.
            if (value < -99990f)
                text = "   ";
            else
                text = String.format ("%5.2f", value);
            avgView.setText(text);
            ampView.setText(String.format("%3.0f", detector.GetOneIHResultAmp(i)));
            invView.setTextSize (18);
            avgView.setTextSize (18);
            ampView.setTextSize (18);
            invView.setTextColor(0xff000000);
            avgView.setTextColor(0xff000000);
            ampView.setTextColor(0xff000000);
            invView.setLayoutParams(params1);
            invView.setGravity (Gravity.RIGHT);
            invView.setBackgroundColor(0x00ffFFFF);
            invView.setWidth(0); // width comes from the layout weight
            avgView.setLayoutParams (params2);
            avgView.setGravity (Gravity.RIGHT);
            avgView.setBackgroundColor(0xffffFFFF);
            avgView.setWidth(0);
            ampView.setLayoutParams (params3);
            ampView.setGravity (Gravity.RIGHT);
            ampView.setBackgroundColor(0x00ffFFFF);
            ampView.setWidth(0);
            rowLayout.addView(invView);
            rowLayout.addView(avgView);
            rowLayout.addView(ampView);
            listLayout.addView(rowLayout);
        }
        float value = TuningState.ihResult;
        // With no valid constant, there is nothing to save, so both save buttons are hidden;
        // delete still works on any prior value.
        if (value < -99990f) {
            ihConView.setVisibility(View.INVISIBLE);
            save.setVisibility(View.INVISIBLE);
            savePlus.setVisibility(View.INVISIBLE);
        }
        else
            ihConView.setText(String.format("IH.Con = %5.3f", value));
        forNoteView.setText(String.format("For: %s", TuningState.noteName(TuningState.currentNote)));
        refreshPriorView();
    }
    
    public void saveButtonOnClick(View view) {
        saveConstant();
        // Result code 3 tells the caller a plain save happened; savePlusButtonOnClick saves the
        // same way but leaves the result unset.
        setResult (3);
        finish();
    }
    
    public void savePlusButtonOnClick(View view) {
        saveConstant();
        finish();
    }
}
