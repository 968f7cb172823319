package com.wellebex.gmubase.manager;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user, read from the stored config key "user_info": a JSON object with "uid" and
 * "nickname" that the login flow writes with AppConfig.setConfig. No uid means not logged in.
 */
public class UserManager {
    public static final String KEY_USER_INFO = "user_info";

    /**
     * Read fresh on every call, so a login or logout is seen at once; unparsable JSON counts as
     * logged out.
     */
    private static JSONObject userInfo() {
        String info = AppConfig.getConfig(KEY_USER_INFO);
        if (!TextUtils.isEmpty(info)) {
            try {
                return new JSONObject(info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    public static boolean userHasLogin() {
        return !TextUtils.isEmpty(getUid());
    }

    /**
     * "" when nobody is logged in.
     */
    public static String getUid() {
        // optString gives "" for a missing uid, and a numeric uid comes back as its text.
        return userInfo().optString("uid");
    }

    public static String getNickname() {
        return userInfo().optString("nickname");
    }
}
