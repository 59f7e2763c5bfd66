/*
 * Handles CANCEL on the delete-all prompt by doing nothing, so the non-empty directory is kept.
 */
package com.galdario.weldatro;

class DeleteCancelListener implements android.content.DialogInterface.OnClickListener {
final DeleteConfirmListener parent;

    DeleteCancelListener(DeleteConfirmListener parent) {
    this.parent = parent;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) { }
}
