package com.wellebex.servicegmu;

import android.content.Context;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.IRpcMananger;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.servicegmu.rpc.dns.DnsManager;
import com.wellebex.servicegmu.rpc.dns.HttpDns;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The RPC client: an OkHttpClient that resolves the gateway host through HttpDns. LightBaseHost
 * and LightIpBaseUrl (the HTTP-DNS list URL) come from the config, AppConfig first, then the main
 * GMU config.
 */
public class RpcManager implements IRpcMananger {
    private static final String TAG = "RpcManager";
    /**
     * Public and mutable. A value set before initClient wins over the config, because
     * checkConfigValid fills only empty values.
     */
    public static String LightBaseHost = "";
    public static String LightIpBaseUrl = "";
    private static RpcManager mInstance;
    private static OkHttpClient sClient;

    public static synchronized RpcManager getInstance() {
        if (mInstance == null) {
            mInstance = new RpcManager();
        }
        return mInstance;
    }

    /** Reads LightBaseHost / LightIpBaseUrl from the config when they are still empty. */
    public static void checkConfigValid() {
        if (TextUtils.isEmpty(LightBaseHost)) {
            LightBaseHost = LightRequestHelper.readConfig("LightBaseHost");
        }
        if (TextUtils.isEmpty(LightIpBaseUrl)) {
            LightIpBaseUrl = LightRequestHelper.readConfig("LightIpBaseUrl");
        }
    }

    public static void initClient(Context context) {
        checkConfigValid();
        // Every call builds a new client and replaces sClient. getClient returns null until the
        // first call.
        sClient = new OkHttpClient.Builder()
                .dns(new HttpDns())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        LogUtils.d(TAG, "initClient host=" + LightBaseHost + " ipUrl=" + LightIpBaseUrl);
        // The domains are preloaded only when a base host is configured.
        if (!TextUtils.isEmpty(LightBaseHost)) {
            DnsManager.getInstance().preLoadDomains();
        }
    }

    public static OkHttpClient getClient() {
        return sClient;
    }
}
