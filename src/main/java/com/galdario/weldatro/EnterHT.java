/*
 * Edits a named temperament of twelve per-note offsets and saves it as a .tem file under
 * FileExplorer.rootPath. onCreate fills the fields from TemperamentOffsets.values when
 * TuningState.nonEqualTemperament is set, and with zeros otherwise. onSaveButton checks the fields
 * in note order, stops at the first bad one and keeps its index in errorIndex so the error title
 * can name the note. It then copies the offsets into TemperamentOffsets.values and writes the
 * file, asking before overwriting an existing one. A successful save records the name in
 * TuningState.temperamentName, returns result 6 and finishes.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import weldatro.calibration.BaseActivity;
import weldatro.calibration.TemperamentOffsets;

public class EnterHT extends BaseActivity {
    private final EditText[] offsetFields = new EditText[12];
    private EditText tempNameField;
    private String tempName;
    private File tempFile;
    /**
     * Parsed values are staged here and copied to the shared table only after all twelve pass.
     */
    private final float[] offsets = {
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0
    };

    /**
     * Layout ids in note order; index i matches offsetFields[i], offsets[i] and the note named in
     * error titles.
     */
    private final int[] offsetIds = {
            R.id.offset0, R.id.offset1, R.id.offset2, R.id.offset3,
            R.id.offset4, R.id.offset5, R.id.offset6, R.id.offset7,
            R.id.offset8, R.id.offset9, R.id.offset10, R.id.offset11
    };

    /**
     * Index of the field being checked, or -1 when the error concerns the name field.
     */
    private int errorIndex;

    public EnterHT() {
        errorIndex = -1;
    }

    private void showError(String title, String msg) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", ((Message) null));
        dialog.show();
    }

    public void onCancelButton(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ht_enter);
        tempNameField = (EditText) findViewById(R.id.tempName);
        for (int i = 0; i < 12; i++) {
            offsetFields[i] = (EditText) findViewById(offsetIds[i]);
            float val = TuningState.nonEqualTemperament ? TemperamentOffsets.values[i] : 0.0F;
            // Shown with two decimals; for example, 3.5 appears as 3.50.
            offsetFields[i].setText(String.format(Locale.US, "%4.2f", val));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.helponly_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_help:
                Help.showTopic(this, 10);
                break;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;

    }


    public void onSaveButton(View view) {
        String s;
        int j;
        String errorMsg = null;
        // errorMsg is set before each step that can break, so a break leaves the matching message;
        // it returns to null only after a field passes every check.
        for (int ix = 0; ix < 12; ix++) {
            errorIndex = ix;
            Editable ed = offsetFields[ix].getText();
            j = ed.length();
            if (j < 1) {
                errorMsg = "Nothing entered";
                break;
            }
            errorMsg = "Entry must be a number";
            try {
                offsets[ix] = TuningState.parseFloat(ed.toString());
            } catch (NumberFormatException ex) {
                break;
            }

            // The bounds leave a small margin: 100.05 passes and 100.2 fails.
            if ((offsets[ix] < -100.1F) || (offsets[ix] > 100.1F)) {
                errorMsg = "Entry must be between -100 and 100";
                break;
            }

            errorMsg = null;
        }

        if (errorMsg == null) {
            tempName = tempNameField.getText().toString();
            if (tempName.length() == 0) {
                errorIndex = -1;
                errorMsg = "Nothing entered";
            } else {
                // The shared table is filled before the overwrite prompt, so answering No still
                // leaves the new values in TemperamentOffsets.values.
                System.arraycopy(this.offsets, 0, TemperamentOffsets.values, 0, 12);
                tempFile = new File(FileExplorer.rootPath, tempName + ".tem");
                if (tempFile.exists()) {
                    AlertDialog dialog = new AlertDialog.Builder(this).create();
                    dialog.setTitle(String.format("Overwrite %s?", tempName));
                    dialog.setMessage("A temperament already exists with the specified name.  Are you sure you want to overwrite it?");
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FileExplorer.writeOffsets(tempFile);
                            TuningState.temperamentName = tempName;
                            setResult(6);
                            finish();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                } else {
                    boolean numFileError = false;
                    try {
                        // createNewFile returns false when the file already exists; an IOException
                        // leaves the flag false and reports the name as invalid.
                        numFileError = tempFile.createNewFile();
                    } catch (IOException ex) {
                        if (!numFileError) {
                            showError(tempName, "Specified file name is invalid.  Use a different name without special characters.");
                            return;
                        }
                    }

                    if (!numFileError) {
                        showError(tempName, "This file name already existed.");
                        return;
                    }

                    FileExplorer.writeOffsets(tempFile);
                    TuningState.temperamentName = tempName;
                    setResult(6);
                    finish();
                    errorMsg = null;
                }
            }
        }

        // Errors from the loop name the failing note through TuningState.noteName(errorIndex); an
        // empty name uses a fixed title.
        if (errorMsg != null) {
            if (errorIndex >= 0) {
                s = String.format("Invalid entry for %s", TuningState.noteName(errorIndex));
            } else {
                s = "Invalid Temper. Name";
            }
            showError(s, errorMsg);
        }
    }
}
