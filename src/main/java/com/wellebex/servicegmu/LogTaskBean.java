/*
 * Plain holder for one log upload task: app, user and task ids, a start/end time pair, and day and
 * hour strings that are set separately, with no checks or conversion between them.
 */
package com.wellebex.servicegmu;

/**
 * One log upload task from the log gateway: the time range, and the day / hour bounds that
 * AppLogManager derives from it to pick the log files.
 */
public class LogTaskBean {
    private String appId;
    private String userId;
    private long taskId;
    /**
     * starTime and endTime are stored as given; the bean never derives the day or hour fields from
     * them, so whoever fills it must keep the two forms consistent.
     */
    private long starTime;
    private long endTime;
    private String startYMD;
    private String endYMD;
    private String startHour;
    private String endHour;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getStarTime() {
        return starTime;
    }

    public void setStarTime(long starTime) {
        this.starTime = starTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getStartYMD() {
        return startYMD;
    }

    public void setStartYMD(String startYMD) {
        this.startYMD = startYMD;
    }

    public String getEndYMD() {
        return endYMD;
    }

    public void setEndYMD(String endYMD) {
        this.endYMD = endYMD;
    }

    public String getStartHour() {
        return startHour;
    }

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    public String getEndHour() {
        return endHour;
    }

    public void setEndHour(String endHour) {
        this.endHour = endHour;
    }
}
