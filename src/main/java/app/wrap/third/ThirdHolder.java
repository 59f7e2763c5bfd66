/*
 * Holds one AudioOutputThread passed to the constructor; the final field keeps that reference for
 * the holder's lifetime.
 */
package app.wrap.third;

import audio.AudioOutputThread;

public class ThirdHolder {

    private final AudioOutputThread delegate;

    public ThirdHolder(AudioOutputThread delegate) {
        this.delegate = delegate;
    }
}
