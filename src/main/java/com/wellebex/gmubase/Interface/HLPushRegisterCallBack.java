package com.wellebex.gmubase.Interface;

/**
 * Handed to AbstractPushManager.registerPush; no member is called.
 */
public interface HLPushRegisterCallBack {
}
