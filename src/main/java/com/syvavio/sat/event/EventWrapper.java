package com.syvavio.sat.event;

/**
 * Mutable holder letting a tree slot be created before its Event is attached.
 */
public class EventWrapper {

    /**
     * Null until setEvent is called.
     */
    private Event event;

    public void setEvent(final Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

}
