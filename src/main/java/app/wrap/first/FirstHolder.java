/*
 * Holds one AudioOutputThread passed to the constructor; the final field keeps that reference for
 * the holder's lifetime.
 */
package app.wrap.first;

import audio.AudioOutputThread;

public class FirstHolder {

    private final AudioOutputThread delegate;

    public FirstHolder(AudioOutputThread delegate) {
        this.delegate = delegate;
    }
}
