package com.ixsadex.apollo.common.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The latest events of a service or an item, oldest first. Only the last {@value #MAX_EVENTS} are
 * kept, which bounds the size of the ZooKeeper node holding them.
 */
public class History {
    public static final int MAX_EVENTS = 100;

    private List<HistoryEvent> events = new ArrayList<>();

    public List<HistoryEvent> getEvents() {
        return events;
    }

    public void setEvents(List<HistoryEvent> events) {
        this.events = events != null ? new ArrayList<>(events) : new ArrayList<HistoryEvent>();
    }

    public void add(HistoryEvent event) {
        events.add(event);
        while (events.size() > MAX_EVENTS) {
            events.remove(0);
        }
    }
}
