package com.ixsadex.apollo.common.models;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Something that happened to a service or an item: when it started and ended, what it was and how
 * it went, with an optional message and named details.
 */
public class HistoryEvent {
    public Date start;
    public Date end;
    public String name;
    public String action;
    public String status;
    public String message;
    public Map<String, String> details;

    public HistoryEvent() {
    }

    public HistoryEvent(Date start, Date end, String name, String action, String status,
                        String message, Map<String, String> details) {
        this.start = start;
        this.end = end;
        this.name = name;
        this.action = action;
        this.status = status;
        this.message = message;
        this.details = details;
    }

    public void addDetail(String key, String value) {
        if (details == null) {
            details = new LinkedHashMap<>();
        }
        details.put(key, value);
    }
}
