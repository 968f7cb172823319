package com.wellebex.gmubase.Interface;

/**
 * Handed to the AbstractPushManager tag and alias calls; no member is called.
 */
public interface ITagAliasResultListener {
}
