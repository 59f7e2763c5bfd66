/*
 * Lets the user choose where the 13-note pitch correction range starts, then pick the master
 * tuning file for the exam report. The spinner writes TuningState.pcnStartNote directly, offering
 * start notes 27 through 38. When the file picker returns result 6, this screen finishes with 6 so
 * Exam goes on to generate the report.
 */
package com.galdario.weldatro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import weldatro.calibration.BaseActivity;

public class ExamTemp extends BaseActivity
{
    /**
     * Each label names the first and last notes of a 13-note span, from note k+27 to note k+39.
     */
    private final String[] pickerLabels=new String[12];


    public void onClickPickMaster(View v)
    {
        // Pick the master tuning file
        FileExplorer.pickMode=3;
        Intent intent = FileExplorer.intentFor(this);
        startActivityForResult(intent, 0);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result leaves this screen open so another file can be picked.
        if(requestCode==0 && resultCode==6)
        {
            setResult(6);
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_temp);
        Spinner spinner = (Spinner)findViewById(R.id.spinner);
        final int q=TuningState.pcnStartNote;

        for (int k=0;k<12;k++)
            pickerLabels[k]=String.format("%s - %s",TuningState.noteName(k+27),TuningState.noteName(k+39));

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this,R.layout.spinner_layout_big, pickerLabels);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id)
            {
                // Position 0 maps back to note 27, the inverse of the label loop.
                TuningState.pcnStartNote = parent.getSelectedItemPosition() + 27;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Restores the stored start; the position is valid only while pcnStartNote is between 27
        // and 38, the range the spinner itself sets.
        int spot=q-27;
        spinner.setSelection(spot);

    }


}
