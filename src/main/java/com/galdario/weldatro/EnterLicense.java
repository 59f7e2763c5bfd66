/*
 * Activity that checks a 20-digit license number typed by the user. The digits are split into two
 * 10-digit longs and sent in 11 chunks through Main.fftEngine.CPcomm. Eleven chunks are then read
 * back into the same BitWindow, and its high value is compared with AndroidID.loadSavedKey(). On a
 * match, both longs are stored in the default shared preferences and RESULT_OK is set.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import weldatro.calibration.BaseActivity;

public class EnterLicense extends BaseActivity {
    private EditText licenseInput;
    private DialogInterface.OnDismissListener dismissListener;

    private final BitWindow licenseState = new BitWindow();

    private void showAlert(String title, String msg) {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (Message) null);
        // Only the success dialog gets the dismiss listener, so error dialogs just close and leave
        // the entry screen open for another try.
        if (title.equals("Success")) {
            alert.setOnDismissListener(dismissListener);
        }
        alert.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_enter);

        licenseInput = (EditText) findViewById(R.id.licnum);
        licenseInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Built here, so onCreate must run before onSaveButton can show a success dialog.
        dismissListener = new FinishOnDismissListener(this);
    }

    public void onSaveButton(View v) {
        Editable text = licenseInput.getText();
        int len = text.length();

        // A five-character entry sets the AndroidID flag
        if (len == 5) {
            AndroidID.resetRequested = true;
        }
        // For "12345-67890 12345 67890" the dashes and spaces are skipped, giving o2 = 1234567890
        // and o3 = 1234567890; ten digits always fit in a long.
        long o2 = 0, o3 = 0;
        int count = 0;
        // First ten digits go into o2, the rest into o3; non-digits are skipped
        for (int i = 0; i < len; i++) {
            int c = text.charAt(i);
            if (0x30 <= c && c <= 0x39) {
                c -= 0x30;
                if (count < 10) {
                    o2 *= 10;
                    o2 += c;
                } else {
                    o3 *= 10;
                    o3 += c;
                }
                count++;
            }
        }

        // count holds digits only, so a five-character entry sets the flag above yet still ends
        // here.
        if (count != 20) {
            showAlert("Invalid Entry", "License number must consist of exactly 20 digits.");
            return;
        }

        // Send the license values to the native code
        licenseState.high = o2;
        licenseState.low = o3;
        for (int i=0; i<11; i++) {
            int chunk = licenseState.shiftOut();
            // Outgoing chunks use slots 11 to 21, while the read-back below uses slots 0 to 10.
            Main.fftEngine.CPcomm(i+11, chunk);
        }

        // Read the resulting values back and accumulate them
        licenseState.high = 0;
        licenseState.low = 0;
        for (int i=0; i<11; i++) {
            int chunk = Main.fftEngine.CPcomm(i, 0);
            licenseState.pushBit(chunk);
        }

        // Only the high half is compared; the low half does not decide the result.
        if (AndroidID.loadSavedKey().high != licenseState.high) {
            showAlert("Invalid Entry", "License number entered is not correct for this device.  Be sure all 20 digits are entered correctly.");
        } else {
            // Store license data
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("Oct2", o2);
            editor.putLong("Oct3", o3);
            editor.apply();
            // The result is set before the dialog, so it is in place whenever the dismiss listener
            // acts.
            setResult(RESULT_OK);
            showAlert("Success", "License number is good.  Licensing complete.");
        }
    }
}
