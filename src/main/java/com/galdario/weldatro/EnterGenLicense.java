/*
 * Lets the user enter a license number and reports the device's licensing state. An entry of 9 to
 * 14 characters takes the on-line path: it is handed to ServerVerifier, the user is asked whether
 * to verify now, and startVerify begins a background check. While that check runs, pollTask
 * watches it every 500 ms by comparing ServerVerifier.completedCount with verifyStamp, then turns
 * the engine's result code and the server status into a message. Any other entry is parsed as a
 * 20-digit device key, fed into the engine through BitWindow, read back and compared with the
 * saved key. onResume re-reads both license flags, starts polling and, when showResultOnResume is
 * set, shows a one-time status dialog; onPause stops polling.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import weldatro.calibration.BaseActivity;
import weldatro.calibration.ServerVerifier;

public class EnterGenLicense extends BaseActivity {
    /**
     * Scratch window reused by onSaveButton: it is first loaded with the parsed digits and shifted
     * out into the engine, then cleared and refilled from the engine's readback for the
     * comparison.
     */
    private final BitWindow deviceKey = new BitWindow();
    private final Handler handler = new Handler();
    /**
     * Incremented on every poll tick; its low four bits set how many dots the waiting title shows.
     */
    private int waitTicks;
    /**
     * Non-null only while the verification wait dialog is open, because its dismiss listener
     * clears it, so pollTask reports a result only while this dialog is waiting.
     */
    private AlertDialog waitDialog;
    private Runnable pollTask;
    /**
     * Static, so it is held by the class rather than by one activity instance; when true, the next
     * onResume shows the status dialog once and then clears it.
     */
    public static boolean showResultOnResume;
    /**
     * Attached by showMessage when isDismiss is true, so closing that message also ends the
     * activity.
     */
    private DialogInterface.OnDismissListener dismissFinish;
    /**
     * Snapshot of ServerVerifier.completedCount taken as a verification starts; a different count
     * seen later means a check has finished.
     */
    private int verifyStamp;
    /**
     * Kept in a field rather than a local so the Done button's listener can read it later and
     * finish the activity on codes 12 or 13.
     */
    private int verifyResult;
    private boolean deviceLicensed;
    /**
     * Refreshed in onResume and after erasing; it switches the Other Options menu between the
     * forget and the verify entries.
     */
    private boolean hasForeverLicense;
    private EditText licenseField;

    // Rebuilds the device key from the engine and compares it with the saved key
    private boolean isDeviceVerified() {
        // Eleven values are read from engine slots 0 to 10 and passed to pushBit in slot order.
        BitWindow window = new BitWindow();
        window.high = 0;
        window.low = 0;
        for (int i = 0; i < 11; i++) {
            window.pushBit(Main.fftEngine.CPcomm(i, 0));
        }

        BitWindow saved = AndroidID.loadSavedKey();
        // The saved low half is compared with high XOR low of the rebuilt window, not with low
        // itself; for example, rebuilt high 5 and low 3 match only a saved pair of high 5 and low
        // 6.
        return (saved.high == window.high) && (saved.low == (window.high ^ window.low));
    }

    /**
     * The number goes to ServerVerifier.storePianoId before the prompt appears, so it is stored
     * whichever button is chosen; Verify now runs startVerify, and Later shows a notice that
     * closes the activity when dismissed.
     */
    private void showVerifyPrompt(String licenseString) {
        ServerVerifier.storePianoId(licenseString);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage("License number needs to be verified on-line. Verify license now? ...or later?");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Verify now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startVerify();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showFreeTrialNotice();
            }
        });
        dialog.show();
    }

    private void showFreeTrialNotice() {
        showMessage(true, null, "When you are ready to verify the license on-line, come back to this screen and click the \"Other Options\" button.  Until then WeldaTro will continue to operate in free-trial mode.");
    }

    /**
     * On Yes, the stored id is reset, the verified flag is re-read and showResultOnResume is
     * armed, so the next resume shows the updated status; No does nothing.
     */
    private void confirmErase() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Are you sure?");
        dialog.setMessage("If you proceed and erase the license on this device, this device will no longer be licensed to run WeldaTro.  Are you sure you want to erase the license number on this device?");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes, erase it!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ServerVerifier.resetPianoId();
                hasForeverLicense = ServerVerifier.isVerified();
                showResultOnResume = true;
                showMessage(false, "Done", "The license number has been erased from this device.");
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Returns true only when the license field is empty and the verification state is 0 or below.
     * In every other case it shows an OK dialog and returns false: state 1 asks for the number to
     * be entered again, a state above 1 reports overuse, and any text in the field means the entry
     * has not been saved.
     */
    private boolean canVerify() {
        int len = licenseField.length();
        String msg;
        String title;
        if (len == 0) {
            int state = ServerVerifier.getVerificationState();
            if (state <= 0) {
                return true;
            }
            title = "Need new entry";
            msg = state > 1 ? "The current license number has been used in another device too many times and cannot be verified. Enter a new license number before attempting another verification." : "The current license number is being used in another device. Enter a license number again in this device before attempting another verification.";
        } else {
            title = "Save first";
            msg = "You have entered something in the License Number box, but have not saved it yet. We can only verify a license number that has been saved on your device. Either save what you entered, or erase it before trying a verify.";
        }

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", ((Message) null));
        dialog.show();
        return false;
    }

    /**
     * When a verified license already exists, the user must confirm before the new number replaces
     * it; only the first-time path below arms showResultOnResume.
     */
    private void enterLicense(final String licenseString) {
        if (ServerVerifier.isVerified()) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage("A valid license has been entered previously.  Are you sure you want to enter this license number instead?");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes, do it.", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showVerifyPrompt(licenseString);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        } else {
            showVerifyPrompt(licenseString);
            showResultOnResume = true;
        }
    }

    private void startVerify() {
        // Taking the stamp before the check starts lets pollTask treat any later change in
        // completedCount as completion.
        verifyStamp = ServerVerifier.completedCount;
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        String msg;
        // When the stored id equals this fixed value, the dialog only reports that nothing is
        // stored and no check is started.
        if (ServerVerifier.pianoId.contentEquals("22222222")) {
            msg = "No license number is currently stored. Nothing to verify.";
            dialog.setMessage(msg);
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", ((Message) null));
        } else {
            // A false return is treated as another check already running.
            if (ServerVerifier.startBackgroundCheck(1)) {
                dialog.setTitle("Waiting....");
                msg = "Please wait while we try to verify your license on-line.";
                dialog.setMessage(msg);
                // The cancel button only closes the dialog, and its dismiss listener nulls
                // waitDialog so pollTask stops watching; nothing here stops the background check
                // itself.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "cancel wait", ((Message) null));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        waitDialog = null;
                    }
                });
                // Registering the dialog is what lets pollTask report the outcome.
                this.waitDialog = dialog;
            } else {
                dialog.setTitle("Try later");
                msg = "There is a background verification currently in progress.  Check back later.";
                dialog.setMessage(msg);
                msg = "OK";
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, msg, ((Message) null));
            }
        }
        dialog.show();
    }

    /**
     * Shows a message with a single OK button; with isDismiss true, closing it finishes the
     * activity through dismissFinish.
     */
    private void showMessage(boolean isDismiss, String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (Message) null);
        if (isDismiss) {
            dialog.setOnDismissListener(dismissFinish);
        }
        dialog.show();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.forever_license);
        licenseField = findViewById(R.id.licnum);
        // Limits input to digits; onSaveButton still skips any non-digit characters it finds.
        licenseField.setInputType(InputType.TYPE_CLASS_NUMBER);
        dismissFinish = new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        };

        // Runs on the main thread through handler, first posted from onResume and removed in
        // onPause.
        this.pollTask = new Runnable() {
            public void run() {
                // Removing any pending copy first keeps a single scheduled tick, even if the task
                // was posted twice.
                handler.removeCallbacks(this);
                waitTicks++;
                if (waitDialog != null) {
                    if (ServerVerifier.completedCount != verifyStamp) {
                        waitDialog.dismiss();
                        AlertDialog dialog = new AlertDialog.Builder(EnterGenLicense.this).create();
                        String msg = "no response";
                        // The code returned for 0x6A is mapped to a message below; 12 and 13 count
                        // as success, and any unlisted code keeps "no response".
                        verifyResult = Main.fftEngine.CPcomm(0x6A, 0);
                        switch (verifyResult) {
                            case 1:
                                msg = "License number was too short";
                                break;
                            case 2:
                            case 3:
                                msg = "Some part of the license number was not numeric";
                                break;
                            case 8:
                                msg = "Active license detected in another device. Re-enter license number to inactivate other devices using this license number.";
                                break;
                            case 10:
                                msg = "This license number has been misused in multiple devices too many times. Please contact us for a new license number.";
                                break;
                            case 4:
                                msg = "License number checksum was wrong.  Check the number and enter it again.";
                                break;
                            case 5:
                                msg = "(internal system problem: sequence number)";
                                break;
                            case 6:
                                msg = "License number not found in database";
                                break;
                            case 7:
                                msg = "(internal database error)";
                                break;
                            case 13:
                            case 12:
                                msg = "License verified.  This device is now licensed.";
                                break;
                        }

                        // This switch runs after the result switch, so a server status of 1 to 7,
                        // 9 or 10 replaces the result message. For example, result 12 with status
                        // 3 shows "No response from server", while Done still finishes the
                        // activity because verifyResult is 12.
                        switch (ServerVerifier.lastStatus) {
                            case 1:
                            case 2:
                                msg = "Unable to connect to server";
                                break;
                            case 3:
                                msg = "No response from server";
                                break;
                            case 7:
                            case 6:
                            case 5:
                            case 4:
                                msg = "Faulty response from server";
                                break;
                            case 9:
                                msg = "Try again later";
                                break;
                            case 10:
                                msg = "No connection";
                        }

                        dialog.setMessage(msg);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Done", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if ((verifyResult == 12) || (verifyResult == 13)) {
                                    finish();
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        String dots = "Waiting..................";
                        // The title grows from 8 to 23 characters; for example, waitTicks 21 has
                        // low bits 5, giving 13 characters: "Waiting" followed by six dots.
                        waitDialog.setTitle(dots.substring(0, 8 + (waitTicks & 0xf)));
                    }
                }

                // The task reposts itself even when no wait dialog is open, so polling goes on
                // while the screen is visible.
                handler.postDelayed(this, 500);
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.helponly_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void onExitButton(View view) {
        // Returns result code 5 to the calling activity before closing.
        setResult(5);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_help:
                Help.showTopic(this, 337);
                break;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }


    /**
     * Builds a fixed list of four entries whose first two labels depend on hasForeverLicense. The
     * click handler dispatches on index, so labels and cases must stay in the same order. With a
     * forever license, index 1 is the dashed entry and does nothing, because its case requires
     * !hasForeverLicense.
     */
    public void onOtherButton(View view) {
        final String[] entries;
        List items = new ArrayList();
        String s1 = hasForeverLicense ? "Forget license number" : "How to get a license number";
        items.add(s1);
        s1 = hasForeverLicense ? "-----" : "Verify license number";
        items.add(s1);
        items.add("Show legacy device ID");
        items.add("(cancel)");
        entries = (String[]) items.toArray(new String[items.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Options");
        builder.setItems(entries, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (hasForeverLicense) {
                            confirmErase();
                        } else {
                            Help.showTopic(EnterGenLicense.this, 337);
                        }
                        break;
                    case 1:
                        if (!hasForeverLicense && canVerify()) {
                            startVerify();
                        }
                        break;
                    case 2:
                        // Opens the legacy device ID screen with request code 21; "(cancel)" at
                        // index 3 matches no case and only closes the list.
                        startActivityForResult(new Intent(EnterGenLicense.this, AndroidID.class), 21);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    @Override
    public void onPause() {
        // Pairs with the post in onResume, so no tick runs while the screen is hidden.
        handler.removeCallbacks(pollTask);
        super.onPause();
    }

    @Override
    public void onResume() {
        String title;
        super.onResume();
        // Both flags are re-read on every resume, so the screen reflects the current state on
        // return from any other screen.
        deviceLicensed = isDeviceVerified();
        hasForeverLicense = ServerVerifier.isVerified();
        handler.postDelayed(pollTask, 500);
        String msg = "If you already purchased a license for a previous version of WeldaTro for Android, contact us for a new license number. "
                + "Otherwise please contact\n\norders@vendor.example\n\n"
                + "for further instructions on placing your order.";
        title = "License OK";
        // With neither license, the default contact text is kept under "Not licensed yet"; every
        // other combination keeps the "License OK" title with its own message.
        if (!deviceLicensed) {
            if (hasForeverLicense) {
                msg = "This device is already verified with a forever license.  There is no need to enter it again.";
            } else {
                title = "Not licensed yet";
            }
        } else {
            if (hasForeverLicense) {
                msg = "This device is already verified with a forever license.  There is no need to enter it again. This device is also licensed with a legacy license.";
            } else {
                msg = "This device is already licensed with a legacy license.  There is no need to enter one again.  You can enter a forever license if you wish.";
            }
        }

        // A positive verification state replaces both the title and the message: 1 means the
        // license was transferred to another device, and above 1 means it is disabled.
        int state = ServerVerifier.getVerificationState();
        if (state > 0) {
            if (state > 1) {
                msg = "This license number has been disabled because of misuse.  Please contact us for a new license number.";
            } else {
                msg = "The license for this device has been transfered to another device. Re-enter license number in this device to transfer the license back to this device. Continued misuse may result in permanently disabling this license number.";
            }
            title = "License disabled";
        }

        // showResultOnResume gates the dialog and is cleared right after it is shown, so the
        // dialog appears once per arming.
        if ((msg != null) && showResultOnResume) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", ((Message) null));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Licensing info", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Help.showTopic(EnterGenLicense.this, 337);
                }
            });
            dialog.show();
            showResultOnResume = false;
        }
    }

    public void onSaveButton(View view) {
        long high = 0;
        long low = 0;
        int bitLen = 0;
        Editable ed = licenseField.getText();
        int len = ed.length();
        String numStr = ed.toString();
        // A five-character entry with this prefix sets AndroidID.resetRequested, then still falls
        // through to the digit parsing below, where it fails the 20-digit check.
        if (len == 5) {
            if (numStr.startsWith("91919")) {
                AndroidID.resetRequested = true;
            }
        }

        // Entries of 9 to 14 characters take the on-line license path; every other length is
        // treated as a 20-digit device key.
        if ((len > 8) && (len < 15)) {
            enterLicense(numStr);
        } else {
            // Non-digits are skipped, and bitLen counts digits here. The first ten digits build
            // high and the rest build low, so 12345678901234567890 gives high 1234567890 and low
            // 1234567890.
            for (int i = 0; i < len; i++) {
                char digChar = ed.charAt(i);
                if ((digChar >= '0') && (digChar <= '9')) {
                    int value = digChar - '0';
                    if (bitLen < 10) {
                        high *= 10;
                        high += value;
                    } else {
                        low *= 10;
                        low += value;
                    }

                    bitLen++;
                }
            }

            // Exactly 20 digits are required; 19 digits plus separators still fail.
            if (bitLen != 20) {
                showMessage(false, "Invalid Entry", "Not a valid license number. Make sure you have entered all the digits.");
            } else {
                deviceKey.high = high;
                deviceKey.low = low;
                int i = 0;
                // Eleven values from shiftOut are sent to engine slots 11 to 21 in order, with
                // bitLen reused to hold each value.
                while (i < 11) {
                    bitLen = deviceKey.shiftOut();
                    Main.fftEngine.CPcomm(i + 11, bitLen);
                    i++;
                }

                // The window is cleared and refilled from slots 0 to 10, the same readback that
                // isDeviceVerified performs.
                deviceKey.high = 0;
                deviceKey.low = 0;
                for (i = 0; i < 11; i++) {
                    deviceKey.pushBit(Main.fftEngine.CPcomm(i, 0));
                }

                // The saved key is loaded before the new halves are written to preferences; the
                // digits are stored whether or not the check passes, and only the high halves
                // decide the verdict.
                BitWindow keyCheck = AndroidID.loadSavedKey();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit();
                editor.putLong("Oct2", high);
                editor.putLong("Oct3", low);
                editor.apply();
                if (keyCheck.high != deviceKey.high) {
                    showMessage(false, "Invalid Entry", "License number entered is not correct for this device.  Be sure all digits are entered correctly.");
                } else {
                    // RESULT_OK is set before the message, so the caller receives it when the
                    // dismiss listener finishes the activity.
                    setResult(RESULT_OK);
                    showMessage(true, "Success", "License number is good.  Licensing complete.");
                }
            }
        }
    }
}
