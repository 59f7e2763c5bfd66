/*
 * Builds and shows a mock tuning exam report, and manages the exam mode checkboxes. The report
 * compares the examinee's current note offsets against the master deviations held in
 * centDeviations. Control runs from onClickGen to ExamTemp, whose result code 6 brings it back to
 * onActivityResult. That method either refuses the report (partialsMismatch) or calls
 * writeReportFile, which calls buildReport and hands the text to DispTxt. Result 5 from a child,
 * or mainOnClick, finishes this screen with result 5. Settings live in TuningState statics, so the
 * checkboxes are always redrawn from TuningState.examMode rather than kept on their own.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import weldatro.calibration.BaseActivity;
import weldatro.calibration.TemperamentOffsets;

public class Exam extends BaseActivity
{
    /**
     * Read only when ExamTemp returns 6; when true, a dialog is shown and no report is written.
     */
    public static boolean partialsMismatch=false;
    /**
     * Indexed by note number like TuningState.noteOffsets, in cents; buildReport reads only
     * indices 3 through 86.
     */
    public static final float[] centDeviations=new float[88];  // Master tuning deviations used by the report

    /*
     *  Write report to internal storage
     *   and return the report text
     */
    private String writeReportFile()
    {
        FileOutputStream fos;
        BufferedOutputStream stream = null;
        String reportText="";

        try {
            // MODE_PRIVATE replaces any earlier report with the same tuning name; if opening
            // fails, the catch swallows the error and the method returns an empty string because
            // buildReport has not run yet.
            fos = openFileOutput(reportFileName(), Context.MODE_PRIVATE);
            stream = new BufferedOutputStream(fos);

            // This text is what the viewer shows, whether or not the write below succeeds.
            reportText=buildReport();
            stream.write(buildReport().getBytes());
        }
        catch (IOException e)
        {

        }
        finally{
            // Errors from flushing or closing are ignored so the report text is still returned.
            try {
                if(stream != null)
                {
                    stream.flush();
                    stream.close();
                }
            }catch (IOException e2){
            }
        }
        return reportText;
    }

    /**
     * Produces three 12-row by 7-column tables in tenths of cents: examinee tuning, master tuning,
     * then differences with the pitch correction number (PCN) removed, plus points. The PCN is
     * only known after pass 0 ends, so the passes must run in the order 0, 1, 2.
     */
    private String buildReport()
    {
        String reportText="";
        // Holds the running sum of examinee-minus-master differences during pass 0, then their
        // rounded average (the PCN, in tenths of cents) for passes 1 and 2.
        int total=0;

        /*
         *  Generate report as Examinee vs Exam Temperament
         */
        int examinee;
        int master;
        int difference;

        for(int mode=0;mode<=2;mode++){
            switch(mode) {
                default:
                    break;
                case 0:
                    reportText += "Examinee Tuning\r\n";
                    break;
                case 1:
                    reportText += "\r\nMaster Tuning\r\n";
                    break;
                case 2:
                    // By now total is the averaged PCN; it is printed negated and divided by ten,
                    // so an average difference of +15 tenths shows as -1.5.
                    String temp = String.format(Locale.US, "\r\nPCN (Pitch Correction Number) for %s-%s: %3.1f\r\nDifference and Points.  (after subtraction of PCN)\r\n",
                            TuningState.noteName(TuningState.pcnStartNote), TuningState.noteName(TuningState.pcnStartNote + 12), total * -0.1f);
                    reportText += temp;
                    break;
            }

            // Column headers are octave group numbers, each field 10 characters wide to line up
            // with the number formats below.
            reportText+="        1         2         3         4         5         6         7\r\n";

            for(int slot=0;slot<12;slot++)
            {
                // Rows start at pitch class slot+3, matching the note formula below so each row
                // holds one pitch class across all octave groups.
                String temp=TuningState.pitchClassName(slot+3);

                reportText+=String.format(Locale.US,"%-2s",temp);

                for(int col=1;col<=7;col++)    //col represents octave group
                {
                    // Each column adds 12: col 1, slot 0 gives note 3 and col 7, slot 11 gives
                    // note 86, so every index stays inside the 88-entry arrays.
                    int actualNote=col*12+slot-9;

                    // The three components are summed before a single rounding, so an offset of
                    // 1.26 cents becomes 13 tenths.
                    examinee=roundDecimal(TuningState.noteOffsets[actualNote]+TuningState.keyCentsOffset(actualNote)+ TemperamentOffsets.getDeviation(actualNote));
                    master=roundDecimal(centDeviations[actualNote]);

                    difference=examinee-master;

                    // After the examinee table, adjust the difference by the pitch correction number.
                    //  During the examinee table, tally the differences for the pitch correction number.
                    int examineeAdjustedPC=difference;
                    // In passes 1 and 2 total is the PCN; pass 1 computes the adjusted value too,
                    // but only pass 2 prints it.
                    if(mode!=0){
                        examineeAdjustedPC-=total;
                    }
                    else{
                        // Only tally over the 13 notes starting at the chosen PCN note
                        if(actualNote>=TuningState.pcnStartNote && actualNote<=TuningState.pcnStartNote + 12)
                            total+=difference;
                    }

                    //Construct number for report. Adjusted by pitch correction number
                    int denom=30;
                    // Sets how many tenths of cents make one point: 10 for notes 27 to 50, 20 for
                    // 51 to 62, 30 for 15 to 26 and 63 to 74, and 60 below 15 or from 75 up. For
                    // example, an adjusted difference of -25 at note 40 scores 2 points.
                    if(  actualNote>=75 )
                        denom=60;
                    else if ( actualNote>=63 )
                        denom=30;
                    else if ( actualNote>=51 )
                        denom=20;
                    else if ( actualNote>=27 )
                        denom=10;
                    else if ( actualNote>=15 )
                        denom=30;
                    else
                        denom=60;


                    switch(mode) {
                        case 0:
                            reportText+=String.format(Locale.US,"%9.1f ", (float)examinee/10);
                            break;
                        case 1:
                            reportText+=String.format(Locale.US,"%9.1f ", (float)master/10);
                            break;
                        case 2:
                            // The narrower 7-character number plus the two-character point field
                            // keeps this column 10 characters wide like the other tables.
                            reportText+=String.format(Locale.US,"%7.1f ", (float) examineeAdjustedPC/10);

                            int delta=Math.abs(examineeAdjustedPC);

                            // Differences under one point leave the field blank; integer division
                            // truncates, so 59 tenths with a denominator of 30 scores 1.
                            if(delta<denom)
                                reportText+="  ";
                            else
                                reportText+=String.format(Locale.US,"%1d ",delta/denom);
                            break;
                    }
                }
                reportText+="\r\n";
            }

            /*
             *   After completing the examinee table, compute the
             *   pitch correction number (rounded average of the tally).
             *   The following tables subtract it.
             */
            if (mode == 0) {
                    // Adding or subtracting 6 before integer division by 13 rounds the average to
                    // the nearest tenth symmetrically around zero: 20 gives 26/13 = 2 and -19
                    // gives -25/13 = -1.
                    if (total >= 0) {
                        total += 6;
                        total /= 13;
                    }
                    else{
                        total -= 6;
                        total /= 13;
                    }
            }
        }
        return reportText;
    }

    // Round number to closest tenth, returned in tenths
    private static int roundDecimal(float number){
        int n2=0;

        // Rounding the magnitude and then restoring the sign rounds halves away from zero, so
        // -1.25 gives -13 where a plain cast of -12.5+0.5 would give -12.
        if(number<0)
            n2=(int)(number*-10+.5f);
        else
            n2=(int)(number*10+.5f);

        if(number<0)
            n2=-n2;

        return n2;
    }


    private String reportFileName()
    {
        // An empty tuning name falls back to untitled.txt; the same name is used to write the file
        // and to label it in the viewer.
        return (TuningState.tuningName.length()==0) ? "untitled.txt" : TuningState.tuningName+".txt";
    }

    public void onClickGen(View view) {
        Intent intent = new Intent(this, ExamTemp.class);
        // Request code 0 marks the report path in onActivityResult.
        startActivityForResult(intent, 0);   // Go to Exam Temperament screen
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean stayHere=true;

        // Result 5 from a child means leave as well; the other branches need result 6, so nothing
        // else runs and the method ends by finishing with 5.
        if(resultCode==5)
            stayHere=false;

        // ExamTemp returns 6 only after its file picker returned 6, which is when the report is
        // produced.
        if(requestCode==0 && resultCode==6)
        {

            //Check for not generating the report
            if(partialsMismatch){
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Not allowed");
                alertDialog.setMessage("The Exam Master tuning file and the examinee tuning do not use the same partials.  No report can be generted.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK",(Message)null);
                alertDialog.show();
            }
            else{
                // The report is written to internal storage, and the same text goes to DispTxt
                // along with the file name.
                String reportText=writeReportFile();
                Intent intent = new Intent(this, DispTxt.class);
                intent.putExtra("passedName",reportFileName());
                intent.putExtra("passedString",reportText);
                startActivityForResult(intent,2);   // Go to View Text file screen
            }

        }

        // Request 1 is the saved-report picker started by onClickViewRep; its returned text and
        // name are forwarded to the viewer when present.
        if(requestCode==1 && resultCode==6)
        {
            Intent intent = new Intent(this, DispTxt.class);

            if (data.hasExtra("returnedString"))
                intent.putExtra("passedString",data.getExtras().getString("returnedString"));
            if (data.hasExtra("returnedName"))
                intent.putExtra("passedName",data.getExtras().getString("returnedName"));

            startActivityForResult(intent,2);
        }

        if(!stayHere)
        {
            setResult(5);
            finish();
        }
    }


    private CheckBox captureBox;
    private CheckBox detuneBox;

    /**
     * Deriving both boxes from examMode keeps them mutually exclusive: 1 checks detune, 2 checks
     * capture, 0 clears both.
     */
    private void updateModeChecks(){
        detuneBox.setChecked(TuningState.examMode == 1);
        captureBox.setChecked(TuningState.examMode == 2);
    }

    // Change Capture mode
    public void onClickCapture(View view){
        // Assume box is already changed.  checked is current value

        if(captureBox.isChecked())
            TuningState.examMode =2;
        else{
            // Unchecking capture clears the mode only if capture was active, so it never cancels
            // detune.
            if(TuningState.examMode ==2)
                TuningState.examMode =0;
        }
        updateModeChecks();
    }

    // Change Detune mode
    public void onClickDetune(View view){
        // Assume box is already changed.  checked is current value

        if(detuneBox.isChecked())
            TuningState.examMode =1;
        else{
            // Unchecking detune clears the mode only if detune was active, so it never cancels
            // capture.
            if(TuningState.examMode ==1)
                TuningState.examMode =0;
        }
        updateModeChecks();
    }

    /*
     *   Change partials used by current tuning to EXAM PARTIALS for PTG
     */
    public void onClickExamPartials(View v)
    {
        // Only the YES button calls TuningState.forceExamPartials; Cancel dismisses without
        // changing anything.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Force exam partials ?");
        alertDialog.setMessage("Do you want to change the partials for the current tuning to use the PTG exam partials?  Normally this is only done when trying to use a regular tuning file as a master tuning in a mock tuning exam.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"YES", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                TuningState.forceExamPartials();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"Cancel",(Message)null);
        alertDialog.show();
    }


    // Pick a saved report file and display it
    public void onClickViewRep(View view)
    {
        // pickMode is set before the intent is built; request code 1 routes the chosen report to
        // the viewer branch of onActivityResult.
        FileExplorer.pickMode=4;
        Intent intent = FileExplorer.intentFor(this);
        startActivityForResult(intent, 1);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam);

        detuneBox = (CheckBox)findViewById(R.id.detune);
        captureBox = (CheckBox)findViewById(R.id.examCapture);

        // Must follow the findViewById calls, since updateModeChecks uses both boxes.
        updateModeChecks();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.helponly_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home finishes without setting a result code, unlike mainOnClick.
            finish();
        } else if (id==R.id.action_help){
            // Display help for this activity
            Help.showTopic(this,17);
        }else
            return super.onOptionsItemSelected(item);

        return true;
    }


    public void mainOnClick(View v)
    {
        // Result 5 is the code this class itself treats as a request to leave when a child returns
        // it.
        setResult(5);
        finish();
    }

}
