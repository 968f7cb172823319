package com.wellebex.gmubase.Interface;

/**
 * Uploads the app's log files for the log tasks the backend hands out.
 */
public interface IAppLogManager {

    /**
     * Asks the log gateway for the current user's log tasks and uploads the files they cover.
     */
    public void getLogTaskId();
}
