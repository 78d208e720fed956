package com.ixsadex.apollo.common.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The events of a service or an item, oldest first.
 */
public class History {
    private List<HistoryEvent> events = new ArrayList<>();

    public List<HistoryEvent> getEvents() {
        return events;
    }

    public void setEvents(List<HistoryEvent> events) {
        this.events = events != null ? new ArrayList<>(events) : new ArrayList<HistoryEvent>();
    }

    public void add(HistoryEvent event) {
        events.add(event);
    }
}
