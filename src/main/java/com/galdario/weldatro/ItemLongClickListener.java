/*
 * Opens a three-item menu for the long-pressed row: delete, rename, and a cancel item that shows
 * the file's last-modified time. The row index picks the full path from the FileExplorer's
 * filePaths, and the item order must match the which values that ItemActionListener tests. The
 * labels say file or directory according to File.isDirectory.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

// Long-click menu offering delete and rename for files and directories.
class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final FileExplorer fex;

    ItemLongClickListener(FileExplorer ffex) {
        fex = ffex;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int touchedItem, long id) {
        final String ffname = fex.filePaths.get(touchedItem);
        File fff = new File(ffname);
        long lastMod=fff.lastModified();

        // Day, full month name and 24-hour time; the month name follows the device's default
        // locale.
        SimpleDateFormat dfmt = new SimpleDateFormat("dd MMMM yyyy HH:mm");

        AlertDialog.Builder modDialogBuilder = new AlertDialog.Builder(fex);

        String fltitle = FileExplorer.stripExtension(fff.getName());
        modDialogBuilder.setTitle(fltitle);

        String delTitle = fff.isDirectory() ? "Delete this directory" : "Delete this file";
        String renTitle = fff.isDirectory() ? "Rename this directory" : "Rename this file";
        String canTitle =  "Cancel (" + dfmt.format(lastMod) + ")";

        List<String> modOps = new ArrayList<String>();
        modOps.add(delTitle);
        modOps.add(renTitle);
        modOps.add(canTitle);
        CharSequence[] modOpTitles = modOps.toArray(new CharSequence[modOps.size()]);

        // The menu keeps both the File and its path string so the delete and rename steps need not
        // look up the row again.
        modDialogBuilder.setItems(modOpTitles, new ItemActionListener(this, fff, ffname));
        AlertDialog modDialog = modDialogBuilder.create();
        modDialog.show();

        return true; //prevent further processing of this event
    }

}
