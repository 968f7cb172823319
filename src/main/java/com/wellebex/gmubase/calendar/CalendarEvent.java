/*
 * Holds one calendar event as a value object. Every field except id is set only through the
 * constructor, and id is set afterwards with setId.
 */
package com.wellebex.gmubase.calendar;

/**
 * 日历事件。时间为毫秒，advanceTime 为提前提醒的分钟数（0 表示不提醒）。
 */
public class CalendarEvent {

    /**
     * Provider row id. It stays 0 until setId is called, which queryEvents does after reading a
     * row.
     */
    private long id;
    private String title;
    private String description;
    private String eventLocation;
    private long start;
    private long end;
    /**
     * Minutes before start at which to remind. Queries fill it from the event's first reminder
     * row, or 0 when it has none.
     */
    private int advanceTime;

    public CalendarEvent(String title, String description, String eventLocation,
                         long start, long end, int advanceTime) {
        this.title = title;
        this.description = description;
        this.eventLocation = eventLocation;
        this.start = start;
        this.end = end;
        this.advanceTime = advanceTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getEventLocation() {
        return eventLocation;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getAdvanceTime() {
        return advanceTime;
    }
}
