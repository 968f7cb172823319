package com.wellebex.gmubase.Interface;

/**
 * Handed to AbstractPushManager.setReceivePushCallBack; no member is called.
 */
public interface HLPushReceiveCallBack {
}
