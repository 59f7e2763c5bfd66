package com.galdario.weldatro;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the given activity when the dialog it is attached to is dismissed.
 */
class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    private final Activity activity;

    FinishOnDismissListener(Activity activity) {
        this.activity = activity;
    }

    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
