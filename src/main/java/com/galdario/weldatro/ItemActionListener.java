/*
 * Acts on the long-press menu built by ItemLongClickListener, whose items are delete (0), rename
 * (1) and cancel (2). Delete opens a second list titled with the name without its extension and
 * hands the answer to DeleteConfirmListener, which reaches this object's file through its parent
 * link. Rename creates a RenameDialog with the full path under "ffname", keeps it in
 * FileExplorer.renameDialog and shows it. Cancel does nothing.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Bundle;

import java.io.File;

class ItemActionListener implements android.content.DialogInterface.OnClickListener {

    final ItemLongClickListener parent;
    final File file;
    final String path;

    ItemActionListener(ItemLongClickListener parent, File file, String path) {
        this.parent = parent;
        this.file = file;
        this.path = path;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        String delTitle;
        AlertDialog.Builder fileDialogBuilder = new AlertDialog.Builder(parent.fex);

        String name = FileExplorer.stripExtension(file.getName());
        if (which == 0) {
            //Delete action selected
            delTitle = name;
            fileDialogBuilder.setTitle("DELETE " + delTitle + " ?");
            fileDialogBuilder.setItems(new CharSequence[]{"Yes, DELETE!", "Cancel"}, new DeleteConfirmListener(this, delTitle));
            AlertDialog fileDialog = fileDialogBuilder.create();
            fileDialog.show();
        } else if (which == 1) {
            //Rename action selected
            parent.fex.renameDialog = new RenameDialog();
            Bundle extras = new Bundle();
            extras.putString("ffname", path);
            parent.fex.renameDialog.setArguments(extras);
            FragmentManager rfm = parent.fex.getFragmentManager();
            parent.fex.renameDialog.show(rfm, null);
        }
    }
}
