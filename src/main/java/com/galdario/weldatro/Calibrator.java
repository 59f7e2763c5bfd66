package com.galdario.weldatro;

/**
 * This class takes care of reference pitch calibration.
 */

public class Calibrator {
    //   Reference Channel Calibration

    public static int calibrationStep; // 0=off; a result is reported only in step 2
    public static float calibrationOffset; // offset found by the last calibration
    public static float baseOffset;
    public static int referenceIndex;
    public static boolean calibrating;
    private static int matchCount; // consecutive readings within the matched range
    private static int lastPitch; // for stable pitch check
    static int stableCount; // for stable pitch check
    private static float savedNote; 
    /**
     * Indexed by stableCount (0 to 8); longer stability gives smaller steps, e.g. a reading of 40
     * adds 0.4 cents at first and 0.16 cents once stableCount reaches 8.
     */
    private static final float[] weights = {
            0.0100f, // index = 0
            0.00925f,
            0.00850f,
            0.00775f,
            0.00700f,
            0.00625f,
            0.00550f,
            0.00475f,
            0.00400f,
           };

    // Saved offset readings; 999.9 marks a value that is not set
    private static float lastReading = 999.9f, previousReading = 999.9f, priorReading = 999.9f, heldOffset=999.9f;
    private static int lastDetectedPitch;  // last value seen on channel 66

    /**
     * Starts calibration procedure by initializing some things, then waiting for the pitch on the reference channel
     * in cal. mode to be matched.
     */
    public static void startCalibration() {
        setOffset(0.0f);
        // The current note is saved before playNote overwrites sampleRateActual; stopCalibration
        // plays it again.
        savedNote = Main.sampleRateActual;
        playNote(Main.sampleRate);
        TuningState.splitFft = false;
        matchCount = 0;
        setCalibrating(true);
        calibrationStep = 1;
        Main.fftEngine.GetPitch(referenceIndex == 0 ? 69 : 67); // A or G
    } // end StartCalibration

   /**
    * Ends the calibration step: if one was active, restores the saved note and clears the offset.
    */
    private static void stopCalibration() {
        if (calibrationStep!=0) {
            calibrationStep = 0;
            playNote(savedNote);
            setOffset(0.0f);
        }
        TuningState.setChannelMode(1);
    }

    /**
     * This drives calibration and returns back a String if a status/value from this calibration step
     * needs to be displayed.
     * @return String of the message to display embedded float (or null if nothing to be displayed)
     */
    public static String pollCalibration() {
        FFTLib det = Main.fftEngine;
        String s;
        int midC = det.GetPitch(66);
        int calibrationPitch = det.GetPitch(65); // That of the calibration reference channel.
        int pitchStable = det.GetPitch(64);   // must be stable before the offset is adjusted
        // An offset step is taken only when GetPitch(66) and GetPitch(64) both match their
        // previous poll; any change restarts at the largest weight.
        if (midC != lastDetectedPitch) { // not the same as before, we are unstable at this point
            stableCount = 0;
            lastDetectedPitch = midC;
        }
        else {
            if (pitchStable != lastPitch) {
                stableCount = 0;
                lastPitch = pitchStable;   // get new stable pitch to compare next time
            } else { // the reference channel is steady, keep tracking
                TuningState.centsOffset += (calibrationPitch * weights[stableCount]); // accumulate new offset as adjustment/differential
                TuningState.offsetSaved = false;
                lastReading = TuningState.centsOffset;
                stableCount++;
                if (stableCount > 8) stableCount = 8; // we use this as index

                // Bounds are exclusive, so readings from -49 to 49 count as matched; one reading
                // outside resets matchCount.
                if ((-50 < calibrationPitch && calibrationPitch < 50)) { // within the matched range
                    matchCount++;
                    // matchCount > 9 needs at least 10 matched steady polls, and nothing is
                    // reported before calibrationStep is 2.
                    if (matchCount>9 && calibrationStep==2) { // have stayed matched for several frames
                        // The offset is captured before setCalibrating(false), which runs
                        // stopCalibration and can zero centsOffset.
                        calibrationOffset = TuningState.centsOffset;
                        s = String.format("Locking on to the reference pitch for calibration is done. The offset necessary to achieve this match with the reference was %4.2f cents.  Do you want to accept the results of this calibration?",
                                                              TuningState.centsOffset);
                        setCalibrating(false);
                        TuningState.setChannelMode(1);
                        return s;
                    }
                }
                else { // it is away from the matched level (-50 to +50)
                    matchCount = 0;
                }
            }
        }
        return null;
    } // end of pollCalibration

    /**
     * Sets up the original starting frequency/offset for calibration
     * @param f offset to use for baseline in auto-calibration
     */
    static void setOffset(float f) {
        TuningState.centsOffset = f;
        // Only a zero offset also clears unitsOffset.
        if (f == 0.0f) TuningState.unitsOffset = 0.0f;
        // All saved readings take f, so none is left marked as not set.
        priorReading = previousReading = lastReading = heldOffset = f;
    }

    /**
     * Keeps the last reading, if there is one.
     */
    static void commitReading() {
    	// Readings still marked 999.9 are never copied down the history.
    	if (lastReading!=999.9f)
        previousReading = lastReading;
    }

    /**
     * Moves the saved readings one place back in the history.
     */
    static void shiftHistory() {
    	if (priorReading!=999.9f)
        heldOffset = priorReading;
    	if (previousReading!=999.9f)
        priorReading = previousReading;
    }

    /**
     * Restores the held offset while calibrating and clears the saved readings.
     */
    static void resetReadings() {
        if (calibrating) {
            if (heldOffset!=999.9f) {
                TuningState.centsOffset = heldOffset;
                TuningState.offsetSaved = false;
            }
        }
        lastReading = previousReading = priorReading = 999.9f;
        stableCount = 0;
    }

    /**
     * Sets the reference frequency and redraws the spectrum display.
     * @param f desired calibration frequency
     */
    public static void playNote(float f) {
        Main.fftEngine.SetNote(100, f, 0);
        Main.sampleRateActual = f;

        SpectrumDisplayV.refresh();
    }

    /**
     * Sets/clears whether the channels to process are now for calibration (on/off)
     * @param calOn enable/disable calibration mode
     */
    static void setCalibrating(boolean calOn) {
        if (calOn) {
       	 	Main.fftEngine.GetPitch(61);
            calibrating = true;
            lastReading = previousReading = priorReading = 999.9f;  // none of these are yet VALID
            // Offset at the start of calibration, put back by resetReadings while calibrating is
            // still true.
            heldOffset = TuningState.centsOffset;
        }
        else {
            Main.fftEngine.GetPitch(62);
            // calibrating is cleared only after resetReadings, which restores heldOffset only
            // while the flag is still true.
            stopCalibration();
            resetReadings();
            calibrating = false;
        }
        lastPitch = Main.fftEngine.GetPitch(64); // for resetting stable tone detection
        stableCount = 0;
    }
}  // end of Calibrator
