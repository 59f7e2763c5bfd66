/*
 * Edits a free-text notations string that is kept in a static field and outlives the screen. The
 * text is loaded on create, and a watcher marks any change. onPause writes the text back only when
 * it changed, storing null for empty text and setting TuningState.dialogBusy to 3.
 */
package com.galdario.weldatro;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import weldatro.calibration.BaseActivity;

public class Notations extends BaseActivity {
    public static String savedNotations;

    private EditText notationsEdit;
    private boolean edited;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notations);

        notationsEdit = findViewById(R.id.editNotations);

        setTitle("Notations:");

        // The text is set before the watcher is added, so loading the saved value does not count
        // as an edit.
        if (savedNotations != null) {
            notationsEdit.setText(savedNotations);
        }

        edited = false;

        notationsEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable e) {
                edited = true;
            }

            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int before,
                                          int count) {
            }

            public void onTextChanged(CharSequence s,
                                      int start,
                                      int before,
                                      int count) {
            }
        });
    }

    public void onPause() {
        if (edited) {
            savedNotations = notationsEdit.getText().toString();
            // Empty text is stored as null, the same state as having no notations at all.
            if (savedNotations.length() == 0)
                savedNotations = null;
            TuningState.dialogBusy = 3;
        }
        super.onPause();
    }
}
