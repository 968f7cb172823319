package com.wellebex.gmubase.manager;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * A GMU template that runs an action instead of showing a page. GmuManager.openGmu creates it with
 * its no-argument constructor and calls execute with the GMU's input params and the arguments.
 */
public interface IGMUAction {

    /**
     * Implementations need a public no-argument constructor, because openGmu creates them with it.
     */
    public void execute(Context context, JSONObject params, Bundle arguments);
}
