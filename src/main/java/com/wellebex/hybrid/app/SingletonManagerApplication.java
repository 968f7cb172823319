package com.wellebex.hybrid.app;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application. It holds the framework singletons handed to addSingleton (e.g.
 * GmuManager) so they live as long as the process.
 */
public class SingletonManagerApplication extends Application {
    private final List<Object> mSingletons = new ArrayList<Object>();

    /**
     * Synchronized so two threads cannot add the same object twice. Null and already-held objects
     * are ignored.
     */
    public synchronized void addSingleton(Object singleton) {
        if (singleton != null && !mSingletons.contains(singleton)) {
            mSingletons.add(singleton);
        }
    }
}
