/*
 * Holds one AudioOutputThread passed to the constructor; the final field keeps that reference for
 * the holder's lifetime.
 */
package app.wrap.second;

import audio.AudioOutputThread;

public class SecondHolder {

    private final AudioOutputThread delegate;

    public SecondHolder(AudioOutputThread delegate) {
        this.delegate = delegate;
    }
}
