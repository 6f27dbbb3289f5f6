package com.galvera.Galvera.recording;

public final class RecordingState {
    // Set by the recorder that owns it; a background thread polls it.
    public static volatile Status state;

    /**
     * READY is the only status.
     */
    public enum Status {
        READY
    }
}
