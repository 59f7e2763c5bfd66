package com.galdario.weldatro;

import java.util.Locale;

/**
 * A list entry made of a semitone index and an offset in cents.
 */
public class NoteOffset {
    final int note;      // index to the Semitone table
    private final float cents; // offset from the Semitone frequency

    /**
     * Constructor for an entry containing semitone index and offset in cents from that
     * basic semitone.
     */
    public NoteOffset(int note, float cents) {
        this.note = note;
        this.cents = cents;
    }

    /**
     * Text for display shows note name, followed by the offset in cents from that
     * semitone's reference frequency.
     */
    @Override
    public String toString() {
        // A negative note marks the placeholder entry shown when the list is empty.
        if (note<0)
        return "--IH list empty--";
        else {
            // Locale.US keeps a period as decimal point; the note name is padded or cut to 3
            // characters.
            return String.format(Locale.US, "%-3.3s   %5.3f", TuningState.noteName(note), cents);
        }
    }
}
