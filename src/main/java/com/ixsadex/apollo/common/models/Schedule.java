/*
 * A mutable record of a repeating call, built whole by the full constructor or field by field
 * after the empty one. It does not override equals, so two schedules compare by identity.
 */
package com.ixsadex.apollo.common.models;

import java.util.Date;

/**
 * A call run again and again: from startTime, every repeatCount intervals of repeatUnit (such as
 * "MONTH"), until endTime when one is set, while active.
 */
public class Schedule {
    public String id;
    public String creatorType;
    public String creator;
    public Date createTime;
    public Date startTime;
    public Date endTime;
    public String repeatUnit;
    /**
     * A primitive int, so a schedule whose count was never set reads as 0.
     */
    public int repeatCount;
    public boolean active;
    public CallParams callParams;

    public Schedule() {
    }

    public Schedule(String id, String creatorType, String creator, Date createTime, Date startTime, Date endTime,
                    String repeatUnit, int repeatCount, boolean active, CallParams callParams) {
        this.id = id;
        this.creatorType = creatorType;
        this.creator = creator;
        this.createTime = createTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.repeatUnit = repeatUnit;
        this.repeatCount = repeatCount;
        this.active = active;
        this.callParams = callParams;
    }

    @Override
    public String toString() {
        // Joins creatorType and creator with a slash: "service" and "scheduler" print as
        // "service/scheduler". The times are left out.
        return "Schedule{id=" + id + ", creator=" + creatorType + "/" + creator + ", every " + repeatCount + " "
                + repeatUnit + ", active=" + active + ", call=" + callParams + "}";
    }
}
