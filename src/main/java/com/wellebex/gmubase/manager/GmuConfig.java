package com.wellebex.gmubase.manager;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON of one GMU (a .gmu file merged with its page entry and input params). Sections:
 * "config", "inputParams", "style", "navigationbar". Parcels as its JSON text.
 */
public class GmuConfig implements Parcelable {
    private final JSONObject mJson;

    public GmuConfig(JSONObject json) {
        // A null json becomes an empty object, so the getters return null instead of throwing.
        mJson = json == null ? new JSONObject() : json;
    }

    public JSONObject getRawValue() {
        // Returns the live object, not a copy; changes to it change this config.
        return mJson;
    }

    public JSONObject getConfig() {
        return mJson.optJSONObject("config");
    }

    public JSONObject getInputParams() {
        return mJson.optJSONObject("inputParams");
    }

    public JSONObject getStyle() {
        return mJson.optJSONObject("style");
    }

    public JSONObject getNavigationBar() {
        return mJson.optJSONObject("navigationbar");
    }

    /** config.menus: the main page's tab menus. */
    public JSONArray getMainMenus() {
        JSONObject config = getConfig();
        return config == null ? null : config.optJSONArray("menus");
    }

    /** config.homepage: the main page's single home page, when it has one instead of menus. */
    public JSONObject getMainHomepage() {
        JSONObject config = getConfig();
        return config == null ? null : config.optJSONObject("homepage");
    }

    /**
     * The object at the path of keys, e.g. ("style", "menu"); null when any step is missing.
     */
    public JSONObject getJsonValue(String... path) {
        // An empty path returns the whole JSON.
        JSONObject value = mJson;
        for (String key : path) {
            if (value == null) {
                return null;
            }
            value = value.optJSONObject(key);
        }
        return value;
    }

    /**
     * The colour at the path under "style", e.g. ("content", "backgroundColor");
     * Integer.MIN_VALUE when it is absent or not a colour.
     */
    public int getStyleColor(String... path) {
        if (path.length == 0) {
            return Integer.MIN_VALUE;
        }
        JSONObject parent = getStyle();
        // Walks all keys except the last; the last key is read as a string. A non-string value is
        // read through its text form.
        for (int i = 0; i < path.length - 1 && parent != null; i++) {
            parent = parent.optJSONObject(path[i]);
        }
        // For example, path ("menu", "textColor") with "#FF0000" gives 0xFFFF0000.
        String color = parent == null ? "" : parent.optString(path[path.length - 1]).trim();
        if (color.isEmpty()) {
            return Integer.MIN_VALUE;
        }
        try {
            // Accepts #RRGGBB, #AARRGGBB and the colour names Color.parseColor knows.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return Integer.MIN_VALUE;
        }
    }

    /** Sets a top-level section, e.g. ("style", styleObject). */
    public void setValue(String key, Object value) {
        try {
            // Replaces the whole section, not a merge.
            mJson.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets key inside the section object, creating the section when absent; a null value removes
     * the key.
     */
    public void setStringValue(String section, String key, Object value) {
        try {
            JSONObject object = mJson.optJSONObject(section);
            if (object == null) {
                object = new JSONObject();
                // The new section is attached before the key is set, so the put on the next lines
                // lands in mJson.
                mJson.put(section, object);
            }
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels as JSON text, so only JSON-representable values survive.
        dest.writeString(mJson.toString());
    }

    public static final Creator<GmuConfig> CREATOR = new Creator<GmuConfig>() {
        @Override
        public GmuConfig createFromParcel(Parcel source) {
            try {
                return new GmuConfig(new JSONObject(source.readString()));
            } catch (JSONException e) {
                // Text that cannot be parsed gives an empty config instead of failing the
                // unparcel.
                return new GmuConfig(null);
            }
        }

        @Override
        public GmuConfig[] newArray(int size) {
            return new GmuConfig[size];
        }
    };
}
