package com.galvera.Galvera.events.data;

public final class EventManager {
    /**
     * Null until an event starts; loadOrigin then gives TOP_LEFT.
     */
    private static EventData currentEvent;

    public static EventData getCurrentEvent() {
        return currentEvent;
    }

    // Called by the SDK when an event starts.
    public static void setCurrentEvent(EventData eventData) {
        currentEvent = eventData;
    }
}
