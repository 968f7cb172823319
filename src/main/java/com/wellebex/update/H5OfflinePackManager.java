/*
 * Turns URLs on a ".vhost.light.com" host into either a local file URL inside the pack's folder or
 * a download URL. The registry map is loaded from shared preferences on first use and then cached
 * in a static field, which setCurrentOfflineWidgetMap replaces. getPackInfo parses one entry, and
 * both isSync and getMatchedUrlFromLocalFiles read packs through it.
 */
package com.wellebex.update;

import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.servicegmu.OfflineUpdateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The offline pack registry: virtual domain ("<h5AppId>.vhost.light.com") -> OfflinePackBean JSON,
 * saved by OfflineUpdateManager under "offline_widgets_map". Maps an offline pack URL to the file
 * in the pack's unzipped folder files/stream/<h5AppId>/<version>.
 */
public class H5OfflinePackManager {
    private static final String OFFLINE_WIDGETS_MAP = "offline_widgets_map";
    private static final String VHOST_SUFFIX = ".vhost.light.com";
    private static H5OfflinePackManager mInstance;
    private static Map<String, String> sCurrentOfflineWidgetMap;

    public static synchronized H5OfflinePackManager getInstance() {
        if (mInstance == null) {
            mInstance = new H5OfflinePackManager();
        }
        return mInstance;
    }

    @SuppressWarnings("unchecked")
    public static synchronized Map<String, String> getCurrentOfflineWidgetMap() {
        // Loaded only once; after that the stored preference is not read again, and setting the
        // map to null makes the next call reload it.
        if (sCurrentOfflineWidgetMap == null) {
            String saved = SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_WIDGETS_MAP);
            sCurrentOfflineWidgetMap = TextUtils.isEmpty(saved)
                    ? new HashMap<String, String>() : OfflineUpdateManager.transStringToMap(saved);
        }
        return sCurrentOfflineWidgetMap;
    }

    public static synchronized void setCurrentOfflineWidgetMap(Map<String, String> map) {
        // Replaces only the in-memory map; nothing here writes it back to preferences.
        sCurrentOfflineWidgetMap = map;
    }

    private static JSONObject getPackInfo(String domain) {
        // Returns null for an empty domain, for a domain not in the map, or for an entry that is
        // not valid JSON.
        String info = TextUtils.isEmpty(domain) ? null : getCurrentOfflineWidgetMap().get(domain);
        if (info == null) {
            return null;
        }
        try {
            return new JSONObject(info);
        } catch (Exception e) {
            return null;
        }
    }

    /** "abc.vhost.light.com" for "http://abc.vhost.light.com/app.native.js#/x"; "" for other URLs. */
    public String getVirtualDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = url;
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        for (char end : new char[]{'/', '?', '#', ':'}) {
            int i = host.indexOf(end);
            if (i >= 0) {
                host = host.substring(0, i);
            }
        }
        return host.endsWith(VHOST_SUFFIX) ? host : "";
    }

    /** Whether the pack of this domain must be updated before its page loads. */
    public static boolean isSync(String domain) {
        JSONObject info = getPackInfo(domain);
        return info != null && info.optBoolean("sync");
    }

    /**
     * ["useLocal", "file://" + local file + query/fragment] when a version folder of the pack is on
     * disk (the current version, else the one before it), ["download", the pack's failbackUrl (else
     * url) + query/fragment] when none is, null when url is not an offline pack URL.
     */
    public List<Object> getMatchedUrlFromLocalFiles(String url) {
        String domain = getVirtualDomain(url);
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        String rest = url.substring(url.indexOf(domain) + domain.length()).replaceFirst("^:\\d*", "");
        int cut = rest.length();
        for (char end : new char[]{'?', '#'}) {
            if (rest.indexOf(end) >= 0) {
                cut = Math.min(cut, rest.indexOf(end));
            }
        }
        String path = rest.substring(0, cut);
        String suffix = rest.substring(cut);

        JSONObject info = getPackInfo(domain);
        String h5AppId = info != null ? info.optString("h5AppId") : "";
        if (TextUtils.isEmpty(h5AppId)) {
            // Without a stored h5AppId, the first label of the domain is used: "abc" for
            // "abc.vhost.light.com".
            h5AppId = domain.substring(0, domain.indexOf('.'));
        }
        File packDir = new File(HybridCore.getInstance().getContext().getFilesDir().getAbsoluteFile(),
                "stream/" + h5AppId);
        List<String> versions = new ArrayList<>();
        if (info != null) {
            // Tried in this order; an empty string from a missing key is skipped by the check
            // below.
            versions.add(info.optString("version"));
            versions.add(info.optString("recentVer"));
        } else if (packDir.list() != null) {
            // With no registry entry, the folder whose name is greatest in plain string order is
            // used, for example "2.0" over "1.5"; an empty folder leaves "" and leads to the
            // download branch.
            String newest = "";
            for (String name : packDir.list()) {
                if (new File(packDir, name).isDirectory() && name.compareTo(newest) > 0) {
                    newest = name;
                }
            }
            versions.add(newest);
        }

        List<Object> result = new ArrayList<>();
        for (String version : versions) {
            File versionDir = new File(packDir, version);
            if (!TextUtils.isEmpty(version) && versionDir.isDirectory()) {
                result.add("useLocal");
                result.add("file://" + versionDir.getAbsolutePath() + path + suffix);
                return result;
            }
        }
        String failbackUrl = info != null ? info.optString("failbackUrl") : "";
        result.add("download");
        // Without a failbackUrl the whole original url is returned, and it already carries its
        // query and fragment.
        result.add(TextUtils.isEmpty(failbackUrl) ? url : failbackUrl + suffix);
        return result;
    }
}
