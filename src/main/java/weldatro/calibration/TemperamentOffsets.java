/*
 * Gives a per-note pitch deviation from a twelve-entry table, rotated by a key offset and, by
 * mode, measured from the first entry or the table mean.
 */
package weldatro.calibration;

import com.galdario.weldatro.TuningState;

public class TemperamentOffsets
{
    public static final float[] values =
    {
        0,0,0,0,0,0,0,0,0,0,0,0
    };

    public static int keyOffset;
    public static int mode;

    public static float getDeviation(int offset)
    {
        float addBack = 0;

        if (!TuningState.nonEqualTemperament)
            return 0;

        // Rotates by key: offset 2 with keyOffset 5 gives index 9; offset and keyOffset are
        // expected in 0 to 11.
        offset = (offset + 12 - keyOffset) % 12;

        // Modes other than 1 and 2 return the table value unchanged.
        if (mode == 1)                      // relative to the first entry
            addBack = values[0];
        else if (mode == 2)
        {
            // remove average from each value

            float total = 0;
            int idx = 0;

            for (; idx < 12; idx++)
                total += values[idx];

            addBack = total / 12f;
        }

        return values[offset] - addBack;
    }

    static public void reset()
    {
        for (int idx=0; idx < 12; idx++)
            values[idx] = 0;
    }
}
