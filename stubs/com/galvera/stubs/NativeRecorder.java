package com.galvera.stubs;

// A plain stand-in for the SDK's native recorder, the C/C++ engine that renders the
// face-cam texture into the game recording. It is not rebuilt here: GalveraNativeBridge
// calls these static methods by name, and it keeps what it is told and nothing more.
public final class NativeRecorder {
    public static volatile boolean ready = true;
    public static volatile boolean supported = true;
    public static volatile boolean sessionActive = false;
    public static volatile int framesSeen = 0;
    private static int lastTextureId = 0;

    public static boolean isReadyForRecording() {
        return ready;
    }

    public static boolean isFaceCamNativeSupported() {
        return supported;
    }

    public static synchronized int faceCamGetTextureId() {
        return ++lastTextureId;
    }

    public static void faceCamStartSession() {
        sessionActive = true;
    }

    public static void faceCamStopSession() {
        sessionActive = false;
    }

    public static synchronized void faceCamTextureReady() {
        framesSeen++;
    }
}
