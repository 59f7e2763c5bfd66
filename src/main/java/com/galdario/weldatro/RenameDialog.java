package com.galdario.weldatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

/**
 * This is the dialog that pops up when Rename is requested for a file.  It verifies the
 * string on entry, asks for OK and then actually does the renaming, and notifies the invoking
 * activity back about whether it was successful, and why not if it wasn't.
 */

    public class RenameDialog extends DialogFragment {
    /**
     * Contract must be implemented by the invoking activity to call with a result
     * when the Rename is done or has failed.
     */
    public interface OnRenameListener {
        void onRenameFinished(String result);
    }

        private OnRenameListener listener;

    /**
     * Throws ClassCastException if the Activity this is called from does not implement OnRenameListener.
     * @param context this is the context that invokes the RenameDialog
     */
    @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof OnRenameListener) {
                listener = (OnRenameListener) context;
            } else {
                throw new ClassCastException(context.toString()
                        + " must implement RenameDialog.OnRenameListener");
            }
        }

    /**
     * The bulk of work is done within the "onPositiveButton" OnClickListener.  Note the work is being
     * done in two different views in here (AlertBuilder plus custom LayoutInflater).
     * @param savedInstanceState                     saved instance state
     * @return dialog setup and return to check for inputs
     */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity act = getActivity();
            final LayoutInflater inflater = (getActivity()).getLayoutInflater();
            // Without the "ffname" argument no File can be made and the dialog cannot be built.
            String filename = getArguments().getString("ffname"); // caller must add this arg
            final File f = new File(filename);  // make a file to get info, folder, etc. from
            // Only the base name is edited; the original extension is added back when renaming.
            final String originalName = FileExplorer.stripExtension(f.getName());
            View view = inflater.inflate(R.layout.rename_file, null, false); // from its layout resource
            final EditText edText = (EditText) view.findViewById(R.id.edTextNewName);
            Button originalButton = (Button) view.findViewById(R.id.originalButton);
            Button clearButton = (Button) view.findViewById(R.id.clearButton);

            originalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    edText.setText(originalName);
                }
            });
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    edText.setText("");
                }
            });

            // Add the unique action buttons (OK and Cancel)
            return new AlertDialog.Builder(act)
                    .setTitle("Renaming " + originalName)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // We verify inputs and if succeed, notify with NULL but if not succeed, notify with failure text
                            String result = null;  // null means success
                            // The text is cleaned first, so the checks below apply to the name
                            // that will actually be used.
                            String nameOnly = FileExplorer.stripNewlines(edText.getText().toString());
                            if (nameOnly.length() < 1) { // verify existence of name
                                result = "No name was entered.";
                            } else if (nameOnly.matches(".*[|\\?*<\":>+\\[\\]/'\n].*")) { // verify invalid character match
                                result = "Name contains invalid characters";
                            } else {
                                // The renamed file stays in the same folder and keeps the original
                                // extension.
                                String newName = f.getParent() + File.separator + nameOnly + FileExplorer.getExtension(f.getName()) ;
                                File newFile = new File(newName);
                                // An existing name is refused rather than overwritten.
                                if (newFile.exists()) {
                                    result = "Name entered is a duplicate of one that already exists";
                                } else {
                                    if (!f.renameTo(newFile)) {
                                        result = "Unknown error in renaming";
                                        newFile.renameTo(f);
                                    }
                                }
                            }
                            // A null result tells the listener the rename succeeded; any other
                            // value is the reason it did not.
                            if (listener!=null) listener.onRenameFinished(result);
                        }
                    })
                    .setNegativeButton (android.R.string.cancel,null)
            .create();
        }
    }
