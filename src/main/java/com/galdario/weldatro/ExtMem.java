/*
 * Chooses the external storage location and starts FileTransfer, either to copy out (transferMode
 * 0) or to load in (transferMode 1). From Android 4.4 the path comes from getExternalFilesDirs.
 * There the Change button steps the volume index, which is saved under ExtMemSel in Main.prefs
 * only when a transfer starts. Before 4.4 the user types a path, and it is saved under ExtMemPath
 * in the default preferences. Path, volume and mode are static fields, and onCreate runs
 * detectExternalDirs so volumeCount is set before onResume checks it.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import weldatro.calibration.BaseActivity;

public class ExtMem extends BaseActivity {
    /**
     * Set only by checkExternalStorage, which both transfer buttons call right before testing
     * these flags.
     */
    private static boolean externalReadable;
    private static boolean externalWritable;
    public static int transferMode;   // 0 = copy to external memory, 1 = load from external memory

    private EditText pathEdit;
    private Button copyButton;
    private Button loadButton;
    private Button updateButton;

    /**
     * Absolute path of the chosen location; left unchanged when no volume is found.
     */
    public static String externalPath;
    /**
     * Last path applied on this screen; refreshPathState compares the edit box against it to tell
     * whether there are unapplied edits.
     */
    private String savedPath;
    /**
     * Set when a too-short entry was replaced by the default external storage directory.
     */
    public static boolean pathReset=false;

    private static int volumeCount;  // Number of usable external storage volumes (Android 4.4 and later)
    /**
     * Index into the array from getExternalFilesDirs, reset to 0 when it points past the counted
     * volumes.
     */
    public static int selectedVolume=0;

    private static void countVolumes(File[] storagePathArray)
    {
        // Counts only the leading non-null entries, so [a, null, b] gives 1 and a volume after the
        // first null is never offered.
        volumeCount=storagePathArray.length;

        // Must check elements of list. Any can be NULL
        for(int k=0;k<volumeCount;k++){
            if(storagePathArray[k]==null){
                volumeCount=k;
                break;
            }
        }
    }

    /*
     *  On Android 4.4 and later, find the external storage volumes
     *   and select the path of the chosen one
     */
    public static void detectExternalDirs(Context context)
    {
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
        {
            // Nothing to detect before Android 4.4
        }
        else {
            // The saved choice is restored first so the clamp below can correct it: a saved index
            // of 1 with only one volume left becomes 0.
            selectedVolume=Main.prefs.getInt("ExtMemSel",0);

            // Get a list of external storage paths
            File[] storagePathArray = context.getExternalFilesDirs(null);
            countVolumes(storagePathArray);

            if(selectedVolume>=volumeCount)
                selectedVolume=0;

            // Select the path to be used
            if(volumeCount>0) {
                // Reached only with at least one volume; with none, externalPath keeps its
                // previous value and onResume closes the screen.
                File omg = storagePathArray[selectedVolume];
                String s = omg.getAbsolutePath();
                externalPath = s;
            }
        }
    }

    /**
     * Called only when a transfer starts, so a volume chosen with Change but not used for a
     * transfer is reverted the next time detectExternalDirs runs.
     */
    private void saveSelectedVolume(){
        SharedPreferences.Editor editor = Main.prefs.edit();
        editor.putInt("ExtMemSel",selectedVolume);
        editor.apply();
    }


    public static void checkExternalStorage()
    {
        // Both flags are cleared first so every state other than the two mounted ones leaves them
        // false.
        externalReadable= false;
        externalWritable=false;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalWritable = true;
            externalReadable=true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalReadable = true;
            externalWritable=false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalReadable = false;
            externalWritable=false;
        }
    }

    private void showToast(String s){
        Toast.makeText(this,s, Toast.LENGTH_LONG).show();
    }

    /**
     * Before 4.4, copy and load are hidden whenever the edit box differs from savedPath, so a
     * transfer cannot start with a typed path that has not been applied.
     */
    private void refreshPathState(){
        pathEdit.setTextColor(Color.BLACK);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
        {
            pathEdit.setBackgroundColor(0xffdddddd);      // Grey - no EDIT text allowed on ANDROID 4.4
        }else {
            if (savedPath.compareTo(pathEdit.getText().toString()) == 0) {
                copyButton.setVisibility(View.VISIBLE);
                loadButton.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.INVISIBLE);
                pathEdit.setBackgroundColor(0xffbbbbbb);      // Light Grey = No changes, already updated.
            } else {
                copyButton.setVisibility(View.INVISIBLE);
                loadButton.setVisibility(View.INVISIBLE);
                pathEdit.setBackgroundColor(0xffffff22);      // Yellow, changes not updated
                updateButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public void copyToExtButton(View view){

        // The state is read again on each press because media can be mounted or removed while the
        // screen is open.
        checkExternalStorage();
        if(!externalWritable){
            showToast("Error: External memory not available for writing");
            return;
        }
        // Set before FileTransfer starts so it holds the copy direction; the load button sets 1
        // the same way.
        transferMode=0;

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            // Saving here makes the volume used for this transfer the one restored next time.
            saveSelectedVolume();
        }

        Intent localIntent = new Intent(this,FileTransfer.class);
        startActivityForResult(localIntent,0);
    }

    public void loadFromExtButton(View view){

        checkExternalStorage();
        if(!externalReadable){
            showToast("Error: External memory not available for reading");
            return;
        }
        transferMode=1;

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            saveSelectedVolume();
        }

        Intent localIntent = new Intent(this,FileTransfer.class);
        startActivityForResult(localIntent,1);
    }

    public void onClickUpdateSD(View v)
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {

            // Step to the next available external storage volume
            File[] storagePathArray = this.getExternalFilesDirs(null);
            // The media can change while this screen is open, so the volumes are counted again.
            countVolumes(storagePathArray);

            // Wraps to the first volume after the last one.
            if(ExtMem.volumeCount>1){
                // Steps with wraparound: with three volumes, index 2 goes back to 0.
                selectedVolume++;
                if(selectedVolume>=ExtMem.volumeCount)
                    selectedVolume=0;
                // externalPath changes at once, so the next transfer uses the new volume.
                ExtMem.externalPath=storagePathArray[selectedVolume].getAbsolutePath();
                pathEdit.setText(ExtMem.externalPath);
            }

            // With zero volumes neither branch runs and nothing changes.
            if(ExtMem.volumeCount==1)
            {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Only one choice");
                alertDialog.setMessage("There is only one External Storage volume currently available on this device.  We cannot change to another volume.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK",(Message)null);
                alertDialog.show();
            }
            return;
        }

        // Before Android 4.4 the path is entered by hand and kept in preferences

        String temp=pathEdit.getText().toString();
        // An entry shorter than two characters counts as empty and is replaced by the primary
        // external storage directory.
        if(temp.length()<2){
            pathReset=true;
            temp=Environment.getExternalStorageDirectory().getAbsolutePath();
            externalPath=temp;
            pathEdit.setText(temp);
        }else
            externalPath=temp;

        // Stored in the default preferences under ExtMemPath, apart from the ExtMemSel index used
        // from 4.4.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("ExtMemPath",temp);
        editor.apply();

        showToast("Path to external memory updated");
        // Updating savedPath before refreshPathState makes the copy and load buttons visible
        // again.
        savedPath=temp;
        refreshPathState();
    }



    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extmem);

        copyButton=(Button)findViewById(R.id.copyToExt);
        loadButton=(Button)findViewById(R.id.loadFromExt);
        updateButton=(Button)findViewById(R.id.updateSDPath);
        pathEdit=(EditText)findViewById(R.id.editSDPath);

        // From Android 4.4 the path is chosen from the available volumes, not edited
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
        {
            updateButton.setText(" Change ");
            // From 4.4 the path box is read-only, and the relabelled button cycles volumes through
            // onClickUpdateSD.
            pathEdit.setEnabled(false);
        }

        // Runs before the path is shown so externalPath and volumeCount are current; onResume
        // relies on the volumeCount set here.
        detectExternalDirs(this);

        pathEdit.setText(externalPath);
        // Starting with savedPath equal to the shown text puts the pre-4.4 screen in its unchanged
        // state.
        savedPath=externalPath;
        refreshPathState();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {    // Any changes to Edit box
            pathEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Rechecks on every edit, so the buttons switch as soon as the text differs
                    // from savedPath or matches it again.
                    refreshPathState();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.helponly_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }


    public void onInitButton(View view){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Reinstall initial files?");
        alertDialog.setMessage("This action will simply reinstall the sample tuning files and historical temperaments that came with this app.  It will not affect any other files you may have created.  Do you want to proceed?");

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only the OK handler copies the bundled samples; CANCEL does nothing.
                FileExplorer.copySamplesFromAssets();
                showToast("Done");
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"CANCEL", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        alertDialog.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id==R.id.action_help){
            Help.showTopic(this,Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT ? 18019 : 180);
        }else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // volumeCount is static and set by detectExternalDirs in onCreate; with no volume nothing
        // can be transferred, so the screen closes on any dismissal of the dialog.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && (volumeCount==0)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("No External Storage");
            alertDialog.setMessage("External Storage is not currently available on this device.  File Transfers with External Storage are not available at this time.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (Message) null);

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    finish();
                }
            });
            alertDialog.show();
        }
    }
}
