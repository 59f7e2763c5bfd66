/*
 * Handles the answer to the DELETE list built by ItemActionListener, whose item 0 is "Yes,
 * DELETE!" and item 1 is "Cancel". A plain delete is tried first. If deleting a file fails, only
 * an error dialog appears. If deleting a directory fails, a second prompt opens, and its OK and
 * CANCEL buttons go to DeleteAllConfirmListener and DeleteCancelListener, which reach this
 * object's file and name through their parent link.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

class DeleteConfirmListener implements android.content.DialogInterface.OnClickListener {

    final ItemActionListener parent;
    /**
     * Name without extension, taken from the DELETE list's title and shown in the toasts here and
     * in DeleteAllConfirmListener.
     */
    final String name;

    DeleteConfirmListener(ItemActionListener parent, String name)
    {
        this.parent = parent;
        this.name = name;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which)  {
        // Only item 0 acts; choosing Cancel (item 1) leaves the file alone.
        if(which == 0) {
            boolean fileDeleted = parent.file.delete();

            if(!fileDeleted)
            {
                if(!parent.file.isDirectory()) {
                    new AlertDialog.Builder(parent.parent.fex)
                            .setTitle("Unable to delete this file")
                            .setPositiveButton("OK", null)
                            .show();
                }
                else {
                    // A directory that won't delete still has contents; offer to delete them all
                    AlertDialog.Builder  subdel = new AlertDialog.Builder(parent.parent.fex);
                    AlertDialog sdc = subdel.create();
                    sdc.setTitle("Delete non-empty directory?");
                    sdc.setMessage("  The directory you are trying to delete has some files in it.  Are you sure you want to delete that directory and all its contents?");
                    sdc.setButton(DialogInterface.BUTTON_POSITIVE, "OK" ,new DeleteAllConfirmListener(this));
                    sdc.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL" ,new DeleteCancelListener(this));
                    sdc.show();

                }
            }
            else {
                Toast.makeText(parent.parent.fex, name+ " deleted", Toast.LENGTH_LONG).show();
                // Relists the remembered folder so the deleted row disappears from the list.
                parent.parent.fex.loadDirectory(TuningState.folderPath);
            }
        }
    }
}
