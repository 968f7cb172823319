package com.wellebex.gmubase.buryingPoint;

import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The tracking service. getInstance() is null until a service is set. The default service (this
 * class, set by BuryingPointTool when the app opens) writes each event as a log line through
 * LogUtils, so events land in the app's hourly log files that AppLogManager uploads; an analytics
 * module can replace it with a subclass through setInstance.
 */
public class InformationCollection {
    public static final String TAG = "InformationCollection";

    /**
     * Read and written only under the class lock.
     */
    private static InformationCollection sInstance = null;

    public static synchronized InformationCollection getInstance() {
        return sInstance;
    }

    /** Sets the tracking service; null removes it. */
    public static synchronized void setInstance(InformationCollection instance) {
        sInstance = instance;
    }

    /**
     * Records one event with its attributes (may be null) and duration in milliseconds (0 when
     * it has none).
     */
    public void sendEvent(String event, Map<String, String> attributes, long duration) {
        // Null attributes log as {}. A line looks like "event=app_open attributes={...}
        // duration=0".
        JSONObject attrs = new JSONObject(attributes == null ? new HashMap<String, String>() : attributes);
        // A subclass that overrides sendEvent replaces this log line entirely.
        LogUtils.i(TAG, "event=" + event + " attributes=" + attrs + " duration=" + duration);
    }
}
