package com.wellebex.gmubase.event;

/**
 * Marks a GMU page that takes events; GmuManager.getGMUEventInterface returns it. No member is called.
 */
public interface IGMUEvent {
}
