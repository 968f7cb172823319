package com.wellebex.JSAPI;

import org.json.JSONObject;

/**
 * Test data: the push module's JSAPI, which ClassUtil names for "push." but this program does not
 * hold. addEventListener answers with the arguments it got.
 */
public class PushJSAPI {
    private IPluginCallback mCallback;

    public void setPluginCallback(IPluginCallback callback) {
        mCallback = callback;
    }

    /**
     * Answers success with its own arguments, so a test sees what the bridge passed in.
     * setPluginCallback must be called first.
     */
    public void addEventListener(JSONObject args) {
        mCallback.sendSuccessInfoJavascript(args);
    }
}
