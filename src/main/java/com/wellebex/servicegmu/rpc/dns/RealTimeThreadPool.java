/*
 * Lazily creates one shared executor with two fixed threads; execute queues each task, so at most
 * two run at once and later ones wait their turn.
 */
package com.wellebex.servicegmu.rpc.dns;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background threads for the DNS speed tests.
 */
public class RealTimeThreadPool {
    private static RealTimeThreadPool mInstance;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    public static synchronized RealTimeThreadPool getInstance() {
        if (mInstance == null) {
            mInstance = new RealTimeThreadPool();
        }
        return mInstance;
    }

    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
