/*
 * Lists the inharmonicity constants held by the FFT engine and lets the user change or delete each
 * one. onCreate asks Main.fftEngine about notes 0 to 87 and copies each existing constant into the
 * constants list behind an ArrayAdapter, adding a placeholder with note -1 when there are none.
 * Tapping a row opens ConstantEditDialog with that row's note and list position. On OK the dialog
 * updates both the list and the engine, so the two stay in step. Leaving the screen calls the
 * engine's DoAdjust when TuningState.autoLevel is 2.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import weldatro.calibration.BaseActivity;

import java.util.ArrayList;

/**
 * Edit (allowing view and change) the inharmonicity constants.
 */
public class EdIHCons extends BaseActivity {

    /**
     * List of current IH constants.  Each has a note number and a value.
     */
    private final ArrayList<NoteOffset> constants = new ArrayList<>();
    /**
     * Shows each NoteOffset in constants through its toString; it must exist before addConstant is
     * called.
     */
    private ArrayAdapter<NoteOffset> adapter;

    //Need to put a new item on list and make it show up on screen
    private void addConstant(NoteOffset no) {
        // The adapter does not watch the list, so every change to constants needs a
        // notifyDataSetChanged call like this one.
        constants.add(no);
        adapter.notifyDataSetChanged();
    }//AddConstant

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edihcon);//Place the content on screen
        ListView listView = (ListView) findViewById(R.id.ihconListView);

        //Clicking a constant opens its edit dialog
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            // parent is the ListView, view is the clicked row, pos is its position in parent
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                NoteOffset no = (NoteOffset) parent.getItemAtPosition(pos);
                int nn = no.note;
                // The placeholder row has note -1, so tapping it opens no dialog.
                if (nn >= 0) {
                    DialogFragment newFragment = ConstantEditDialog.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putInt("NN", nn);
                    // The position is used later to replace or remove this row, so it assumes the
                    // list does not change while the dialog is open.
                    bundle.putInt("index", pos);
                    newFragment.setArguments(bundle);
                    newFragment.show(getFragmentManager(), null);
                }
            }//onItemClick
        });
        // The adapter is assigned here, before the load loop below, because addConstant calls
        // notifyDataSetChanged on it.
        listView.setAdapter(adapter = new ArrayAdapter<>(this, R.layout.edihcons_list_item, constants));

        //Now that the ArrayAdapter is set up, load all of the current values
        FFTLib f = Main.fftEngine;
        // Notes are scanned in order 0 to 87, so the list comes out sorted by note; a positive
        // GetIHConstantExists result means the note has a constant.
        for (int nn = 0; nn < 88; nn += 1) {
            int exists = f.GetIHConstantExists(nn);
            if (exists > 0) {
                float value = f.GetIHConstantValue(nn);
                addConstant(new NoteOffset(nn, value));
            }//note has an Inhar constant
        } //load Inhar constants
        if (constants.isEmpty()) {//If no old values exist, put up a dummy line
            addConstant(new NoteOffset(-1, 0.0f));
        }
    } // OnCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.helponly_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //Click the help button to get on-line help
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_help) {
            Help.showTopic(this, 27);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // DoAdjust is called with mode 2 and all four values 0.
        if (TuningState.autoLevel == 2) {
            Main.fftEngine.DoAdjust(2, 0.0f, 0.0f, 0.0f, 0.0f);
        }
    }//OnPause

    //---------------- the ImHar constant edit dialog ----------------------
    public static class ConstantEditDialog extends DialogFragment {

        public static ConstantEditDialog newInstance() {
            return new ConstantEditDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // NN and index come from the Bundle built in onItemClick; the cast requires the host
            // activity to be EdIHCons.
            int nn = getArguments().getInt("NN");
            int index = getArguments().getInt("index");
            final EdIHCons activity = (EdIHCons) getActivity();

            LayoutInflater factory = getActivity().getLayoutInflater();
            View dialogTextEntry = factory.inflate(R.layout.ed1_ihcon, null, false);
            final EditText edTextNewCon = (EditText) dialogTextEntry.findViewById(R.id.edTextNewCon);
            final TextView prompt = (TextView) dialogTextEntry.findViewById(R.id.prompt);
            Button delete = (Button) dialogTextEntry.findViewById(R.id.delete);
            Button enter = (Button) dialogTextEntry.findViewById(R.id.enter);
            prompt.setText(" Enter new value: ");
            edTextNewCon.setVisibility(View.VISIBLE);
            // The signed flag allows a minus sign to be typed, even though the OK handler rejects
            // negative values.
            edTextNewCon.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            FFTLib f = Main.fftEngine;
            String title = String.format("IH Constant for %s (was %4.3f)",
                    TuningState.noteName(nn), f.GetIHConstantValue(nn));
            // The Delete and Enter buttons only switch the text field's visibility; the OK handler
            // reads that visibility to decide between deleting and setting.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prompt.setText(" Current value will be deleted ");
                    edTextNewCon.setVisibility(View.INVISIBLE);
                }
            });
            enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prompt.setText(" Enter new value: ");
                    edTextNewCon.setVisibility(View.VISIBLE);
                }
            });
            return new AlertDialog.Builder(activity)
                    .setView(dialogTextEntry)
                    .setTitle(title)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            boolean deleteKey;
                            String errMess = null;
                            // A hidden field means Delete was the last mode chosen.
                            deleteKey = edTextNewCon.getVisibility() != View.VISIBLE;
                            if (!deleteKey) {//New value
                                boolean valid = false;
                                Float con = 0f;
                                String text = edTextNewCon.getText().toString();
                                if (text.length() == 0)
                                    errMess = "Nothing entered";
                                else {
                                    try {
                                        con = TuningState.parseFloat(text);
                                        // Accepted range is 0 to 30 inclusive: "12.5" passes,
                                        // while "31" and "-1" do not.
                                        valid = con >= 0.0f && con <= 30.0f;
                                        if (!valid) {
                                            errMess = "Value entered is out of range";
                                        } else {
                                            // The list row is replaced at the same position, so
                                            // its order is kept.
                                            activity.constants.set(index, new NoteOffset(nn, con));
                                            activity.adapter.notifyDataSetChanged();
                                            FFTLib f = Main.fftEngine;
                                            // The note's old constant is cleared before the new
                                            // one is added.
                                            f.ClearIHConstant(nn);
                                            TuningState.dialogBusy = 3;
                                            f.AddIHConstant(nn, con);
                                        }
                                    } catch (Exception x) {
                                        // reported as an invalid entry below
                                    }
                                    if (!valid)
                                        errMess = "Invalid Entry";
                                }//New value was provided
                            } else { //delete key
                                // If the last real constant is deleted, the placeholder is put
                                // back so the list is never empty.
                                activity.constants.remove(index);
                                if (activity.constants.isEmpty())
                                    activity.addConstant(new NoteOffset(-1, 0.0f));
                                FFTLib f = Main.fftEngine;
                                f.ClearIHConstant(nn);
                                // The base key is recomputed after the engine has lost this note's
                                // constant.
                                Tedit.updateBaseKey();
                                TuningState.dialogBusy = 3;
                                activity.adapter.notifyDataSetChanged();
                            }// ok has been requested.
                            // The error alert opens on top of the activity after the edit dialog
                            // closes, and no change is made.
                            if (null != errMess) {
                                AlertDialog alertDialog;
                                alertDialog = new AlertDialog.Builder(activity).create();
                                alertDialog.setMessage(errMess);
                                // The cast picks the setButton overload that takes a Message; null
                                // means the button only dismisses the alert.
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (Message) null);
                                alertDialog.show();
                            } //Create a working alert
                        }//end onClick
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }//end the IH constant edit Dialog Fragment
}//Class EdIHCons
