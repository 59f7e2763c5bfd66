/*
 * Handles OK on the delete-all prompt: it follows the parent links up to the FileExplorer, deletes
 * the long-pressed file or directory with everything inside it, shows a toast and relists
 * TuningState.folderPath.
 */
package com.galdario.weldatro;

import android.widget.Toast;

class DeleteAllConfirmListener implements android.content.DialogInterface.OnClickListener {
final DeleteConfirmListener parent;

    DeleteAllConfirmListener(DeleteConfirmListener parent) {
    this.parent = parent;
}

    @Override
    public void onClick(android.content.DialogInterface dialog, int which)
    {
        parent.parent.parent.fex.deleteRecursive(parent.parent.file);
        Toast.makeText(parent.parent.parent.fex, parent.name + " all deleted", Toast.LENGTH_LONG).show();
        parent.parent.parent.fex.loadDirectory(TuningState.folderPath);
    }
}
