/*
 * Attaches one page's receiver to the in-process broadcast that reports a finished offline-package
 * update, and detaches it again. registerReceiver listens only for the OFFLINE_PACK_UPDATE action
 * through LocalBroadcastManager, so only senders inside this process reach the receiver.
 * unregisterReceiver removes that same receiver.
 */
package com.wellebex.jsnative;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 为页面注册 / 注销离线包更新完成的本地广播（OfflineUpdateManager 发出的 "OFFLINE_PACK_UPDATE"）。
 */
public class OfflineUpadteBroadcastManager {

    public static final String ACTION_OFFLINE_PACK_UPDATE = "OFFLINE_PACK_UPDATE";

    private final Context mContext;
    private final BroadcastReceiver mReceiver;

    public OfflineUpadteBroadcastManager(Context context, BroadcastReceiver receiver) {
        mContext = context;
        mReceiver = receiver;
    }

    public void registerReceiver() {
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mReceiver, new IntentFilter(ACTION_OFFLINE_PACK_UPDATE));
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }
}
