/*
 * Holds one offline pack's settings and turns them into the JSON form the registry keeps for each
 * virtual domain, with keys named after the fields. The setters store values as given, and toJSON
 * is the only place where they are combined.
 */
package com.wellebex.servicegmu;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One offline pack as the deploy gateway describes it. toJSON() is the form stored in the
 * "offline_widgets_map" (read back by H5OfflinePackManager).
 */
public class OfflinePackBean {
    private String virtualDomain;
    /**
     * Read back by isSync in H5OfflinePackManager to decide whether the pack must be current
     * before its page loads.
     */
    private boolean sync;
    private String type;
    private String url;
    private String version;
    private String network;
    /**
     * Used in place of url when no version folder of the pack is on disk.
     */
    private String failbackUrl;
    private String h5AppId;
    /**
     * The version before version; the local file lookup tries it second when the current version's
     * folder is absent.
     */
    private String recentVer;

    public String getVirtualDomain() {
        return virtualDomain;
    }

    public void setVirtualDomain(String virtualDomain) {
        this.virtualDomain = virtualDomain;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getFailbackUrl() {
        return failbackUrl;
    }

    public void setFailbackUrl(String failbackUrl) {
        this.failbackUrl = failbackUrl;
    }

    public String getH5AppId() {
        return h5AppId;
    }

    public void setH5AppId(String h5AppId) {
        this.h5AppId = h5AppId;
    }

    public void setRecentVer(String recentVer) {
        this.recentVer = recentVer;
    }


    public JSONObject toJSON() {
        // org.json drops a key whose value is null, so unset string fields are absent from the
        // output and read back as "" through optString.
        JSONObject obj = new JSONObject();
        try {
            obj.put("virtualDomain", virtualDomain);
            obj.put("sync", sync);
            obj.put("type", type);
            obj.put("url", url);
            obj.put("version", version);
            obj.put("network", network);
            obj.put("failbackUrl", failbackUrl);
            obj.put("h5AppId", h5AppId);
            obj.put("recentVer", recentVer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
