/*
 * Measures the device's real audio sample rate against network time over about six hours, as a
 * phase machine driven by a one-second tick. A Timer posts tickRunnable to the UI thread, and
 * onTick advances the phase from shared state. That state is the static calibrationStage, which
 * startTimeQuery sets to 1 and which onTick waits on until it is above 1, plus the audio thread's
 * readiness and the countdown. The buttons act according to the current phase, and the final phase
 * combines the audio rate with the time query's drift ratio. Pausing or stopping tears down the
 * timer, audio and query, and a calibration cannot resume after that.
 */
package com.galdario.weldatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import weldatro.calibration.NtpTimeTask;

public class ICal extends Activity {
    /**
     * startTimeQuery sets this to 1; onTick waits until it rises above 1, treats 2 as success and
     * moves to phase 30 for any other value.
     */
    public static int calibrationStage;

    private final Handler uiHandler = new Handler();
    private Runnable     tickRunnable;
    /**
     * Set by stopCalibration; onResume uses it to show the interruption notice once.
     */
    private boolean      wasInterrupted = false;
    private boolean      interruptNoticeShown = false;

    private Button       beginButton;
    private Button       defButton;
    private Button       cancelButton;

    private int          remainingSeconds;
    /**
     * Held at 0 in phase 0, so after Begin it counts the ticks since calibration started.
     */
    private int          elapsedTicks;
    private float        measuredRatio;

    private AudioCaptureThread audioThread;

    private Timer        tickTimer;
    private NtpTimeTask  timeQueryTask;

    // Layout controls

    public  TextView    instructionsView;
    public  TextView    stat1View;
    public  TextView    stat2View;
    public  TextView    stat3View;
    public  TextView    stat4View;
    public  TextView    stat5View;

    private int         phase;

    /**
     * Returns 99.9 for the first 120 ticks, which keeps the early-end button hidden because
     * updateCountdown offers it only below 5.
     */
    private double computeCentsOffset() {
        int drTime = elapsedTicks;
        if (drTime < 120)
            return 99.9;
        double drRate = NtpTimeTask.averageDelay / (1000 * (double) drTime);
        // 1731.234 is 1200/ln 2, turning a ratio into cents: averageDelay 50 over 1200 ticks gives
        // drRate 50/1,200,000 ≈ 4.17e-5 and about 0.072 cents.
        double cents = Math.log (1+drRate) * 1731.234;
        Log.i("calib", String.format("cents= %4.2f", cents));
        return cents;
    }

    public static void saveCalibration(float sampleRate, boolean ok) {
        // The stored value is Main.sampleRateActual, read after playNote runs with the given rate;
        // ok records whether this came from a real calibration.
        Calibrator.playNote(sampleRate);
        SharedPreferences.Editor editor = Main.prefs.edit();
        editor.putFloat("ActSamRate", Main.sampleRateActual);
        editor.apply();
        Main.calibrationSaved = ok;
    }

    private void cancelTimeQuery() {
        if (timeQueryTask != null)
            timeQueryTask.cancel(true);
    }

    // Called once a second on the UI thread to advance the calibration

    private void onTick() {
        double centsOffset;
        double sampleRate;
        // The tick counter and countdown advance before the phase is examined, so the phase cases
        // see the updated values.
        ++elapsedTicks;
        if (remainingSeconds > 0)
            --remainingSeconds;
        switch (phase) {
        default: break;
        case 0:  elapsedTicks = 0;
                 break;

        // Waits for the initial time query; stage 2 starts the six-hour run (3600*6 = 21600
        // seconds), while any other value above 1 parks in phase 30, where Cancel exits without
        // confirming.
        case 1:  if (calibrationStage > 1) {
                     if (calibrationStage == 2) {
                         phase = 2;
                         remainingSeconds = 3600*6;
                     }
                     else
                         phase = 30;
                 }
                 break;

        case 2:  updateCountdown();
                 if (audioThread.isReady()) {
                     stat5View.setText("Initial audio block timing completed");
                     phase = 3;
                 }
                 else
                     stat5View.setText(String.format("%1d audio blocks remaining",
                                                     audioThread.framesLeft));
                 break;
        case 3:  updateCountdown();
                 // Under a minute left, the audio thread switches to end mode for its final block
                 // timing; Begin in phase 3 forces this by setting 59 seconds.
                 if (remainingSeconds < 60) {
                     audioThread.setEndMode(true);
                     phase = 4;
                 }
                 break;
        case 4:  beginButton.setVisibility(View.INVISIBLE);
                 updateCountdown();
                 if (audioThread.isReady()) {
                     stat5View.setText("Final audio block timing completed");
                     phase = 5;
                 }
                 else
                     stat5View.setText(String.format("%1d audio blocks remaining",
                                                     audioThread.framesLeft));
                 break;
        case 5:  updateCountdown();
                 if (remainingSeconds < 1) {
                     // Waits while a query is still pending (stage 1) before starting the final
                     // query, which resets the stage to 1 for phase 6 to wait on.
                     if (calibrationStage != 1) {
                         instructionsView.setText("Calibration in progress.  Performing " +
                                                  "final Internet Time Query.\n\n" +
                                                  "Calibration is almost done...");
                         startTimeQuery(0);
                         phase = 6;
                     }
                 }
                 break;
        case 6:  if (calibrationStage > 1) {
                     if (calibrationStage == 2)
                         phase = 20;
                     else
                         phase = 30;
                 }
                 break;
        // Rate in samples per second from computeRate: a return of 23.22 gives 1024 / 0.02322 ≈
        // 44100.
        case 20: sampleRate = 1024.0 / (audioThread.computeRate() * 0.001);
                 stat5View.setText(
                         String.format("ASR=%7.3f nRatio=%10.9f",
                                       sampleRate,
                                       timeQueryTask.driftRatio));
                 beginButton.setText("Accept the Results");
                 beginButton.setVisibility(View.VISIBLE);
                 // The audio rate corrected by the time drift is what Accept saves; the cents
                 // shown compare it with the nominal Main.sampleRate.
                 measuredRatio = (float) (sampleRate * timeQueryTask.driftRatio);
                 centsOffset = (float) (Math.log(measuredRatio / Main.sampleRate)
                         * 1731.234);
                 String msg = String.format("Calibration has completed.  Tap \"Accept\" " +
                                            "to save the results of this calibration (%4.2f cents).",
                                            centsOffset);
                 instructionsView.setText(msg);
                 phase = 21;
                 break;
        }
    }

    private void updateCountdown() {
        double centsOffset;
        String text;
        int seconds;
        int minutes;
        int hours;
        // Splits the countdown into hours, minutes and seconds: 3725 seconds shows 01:02:05, and
        // 21600 shows 06:00:00.
        seconds = remainingSeconds;
        hours = seconds/3600;
        seconds -= 3600*hours;
        minutes = seconds/60;
        seconds -= 60*minutes;
        text = String.format(
                "Calibration in progress.  Time remaining: %02d:%02d:%02d\n\n" +
                "Do not turn off your device until Calibration is done.",
                 hours, minutes, seconds);
        instructionsView.setText(text);
        centsOffset = computeCentsOffset();
        // Only during the recording phase, once the estimated error is under 5 cents, does Begin
        // become an early "End" button.
        if (centsOffset < 5.0 && phase==3) {
            text = String.format("End w/ %3.2f %s",
                                  centsOffset,
                                  Main.centSymbol);
            beginButton.setText   (text);
            beginButton.setVisibility(View.VISIBLE);
        }
    }
    private void startTimeQuery(int stage) {
        cancelTimeQuery();
        stat1View.setText(null);
        stat2View.setText(null);
        stat3View.setText(null);
        stat4View.setText(null);
        timeQueryTask = new NtpTimeTask(this);
        timeQueryTask.execute(stage);
        calibrationStage = 1;
    }

    private void stopCalibration()
    {
        // Can run more than once (onPause, onStop and the onCreate failure path); the null check
        // keeps the audio thread from being stopped twice.
        tickTimer.cancel();
        // A tick already posted would run onTick without the audio thread.
        uiHandler.removeCallbacks(tickRunnable);
        if (audioThread != null) {
            audioThread.stopRecording();
            audioThread = null;
        }
        cancelTimeQuery();
        wasInterrupted = true;
    }

    // phase:  0=initial, 1=initial query, 2=initial audio buffering
    //         3=duration recording, 4=final audio flush 5= final Internet Query

    public void onClickBegin(View view) {
        switch(phase) {
        default: break;
        // Ends audio end mode, hides both buttons and starts the initial query; phase 1 then waits
        // for its stage.
        case 0:  phase = 1;
                 audioThread.setEndMode(false);
                 beginButton.setVisibility(View.INVISIBLE);
                 defButton.setVisibility(View.INVISIBLE);
                 instructionsView.setText("Calibration in progress.  Performing " +
                                          "initial Internet Time Query.\n\n" +
                                          "Do not turn off your device for 6 hours.");
                 startTimeQuery(1);
                 break;
        // Cuts the run short: the next tick sees fewer than 60 seconds and starts the final audio
        // flush.
        case 3:  remainingSeconds = 59;
                 beginButton.setVisibility(View.INVISIBLE);
                 break;
        // Phase 21 is reached only after phase 20 has filled measuredRatio; result code 5 reports
        // a saved calibration.
        case 21: saveCalibration(measuredRatio, true);
                 setResult(5);
                 finish();
                 break;
        }
    }

    public void onClickCancel(View view) {
        // Only the idle phase 0 and phase 30 exit without confirming; every other phase asks
        // first, and No simply dismisses the dialog.
        if (phase == 0 || phase == 30)
            finish();
        else {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Want to abort?");
            alertDialog.setMessage("Are you sure you want to abort the " +
                                   "calibration in progress?");
            // Alert dialog button
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.show();
        }
    }

    public void onClickDef(View view) {
        // Keeps the nominal rate and marks the calibration as not saved.
        saveCalibration(Main.sampleRate, false);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.ical);
        instructionsView  = (TextView) findViewById(R.id.instructions);
        stat1View         = (TextView) findViewById(R.id.stat1);
        stat2View         = (TextView) findViewById(R.id.stat2);
        stat3View         = (TextView) findViewById(R.id.stat3);
        stat4View         = (TextView) findViewById(R.id.stat4);
        stat5View         = (TextView) findViewById(R.id.stat5);
        beginButton       = (Button)   findViewById(R.id.beginButton);
        defButton         = (Button)   findViewById(R.id.defButton);
        cancelButton      = (Button)   findViewById(R.id.cancelButton);
        setTitle ("Internet Calibration");
        final long tickTime=1000;
        tickRunnable = new Runnable() {
            public void run() {
                onTick();
            }
        };
        tickTimer = new Timer();
        // TimerTask runs on the Timer's own thread, so it only posts tickRunnable; onTick then
        // runs on the UI thread every 1000 ms after a 100 ms delay.
        tickTimer.scheduleAtFixedRate(
            new TimerTask() {
                public void run() {
                    uiHandler.post (tickRunnable);
                }
            },
            100, tickTime);
        instructionsView.setText("To start a calibration you must have Internet access and " +
                                 "be able to leave your device on charge and running for 6 hours.  " +
                                 "If this process is interrupted before 6 hours, it must be " +
                                 "restarted from the beginning.");
        // If the audio thread cannot start, everything is torn down and the only way on is the OK
        // button, which closes the screen.
        try {
            audioThread = new AudioCaptureThread();
            audioThread.start();
        } catch (Throwable t) {
            stopCalibration();
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage("Error starting audio processing for calibration");
            alertDialog.setTitle(null);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            alertDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCalibration();
    }

    @Override
    public void onResume() {
        super.onResume();
        cancelButton.setTransformationMethod(null);
        beginButton.setTransformationMethod(null);
        defButton.setTransformationMethod(null);
        // The timer and audio thread are never restarted after stopCalibration, so an interrupted
        // run before results are ready can only end; the notice shows once and its OK closes the
        // screen.
        if (wasInterrupted && !interruptNoticeShown && phase < 21) {
            interruptNoticeShown = true;
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage("Calibration was interrupted.  If you want to do a " +
                                   "calibration you will have to start it from the " +
                                   "beginning again.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            alertDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopCalibration();
    }
}
