/*
 * Holds the host activity and a single event listener in static fields; send calls the listener on
 * the caller's thread.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;

// The host app's activity, and the events that the SDK sends to the app.
public final class ActivityHost {
    public enum Event {
        FACECAM_STATUS, FACECAM_START, FACECAM_STOP
    }

    public interface Listener {
        void onEvent(Event event, Object[] args);
    }

    private static Activity activity;
    private static Listener listener;

    public static void setActivity(Activity hostActivity) {
        activity = hostActivity;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void setListener(Listener eventListener) {
        listener = eventListener;
    }

    public static void send(Event event, Object... args) {
        // Read once into a local so that a concurrent setListener(null) cannot cause a null call
        // between the check and the call; with no listener the event is dropped.
        Listener current = listener;
        if (current != null)
            current.onEvent(event, args);
    }
}
