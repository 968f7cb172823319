package com.wellebex.gmubase.network;

import org.json.JSONObject;

/**
 * Answer of a LightRequestHelper call, delivered on the main thread; null when the call failed.
 */
public interface LightRequestCallback {
    /**
     * param is null on a network error, a non-2xx answer, or a body that is not a JSON object.
     */
    void onResult(JSONObject param);
}
