package com.wellebex.gmubase.Interface;

/**
 * Online update capability, looked up by GmuManager.getOnlineUpdateManager(); no member is called.
 */
public interface IOnlineUpdateManager {
}
