/*
 * Resolves hostnames for OkHttp, sending hosts that contain api.rpc-gateway.example to the fastest
 * IP that DnsManager has measured. When both the http.proxyHost and http.proxyPort system
 * properties are set, or for any other host, it uses the system resolver.
 */
package com.wellebex.servicegmu.rpc.dns;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class HttpDns implements Dns {

    /**
     * Taken once at construction; this is the same singleton that getInstance returns later.
     */
    private DnsManager dnsManager = DnsManager.getInstance();

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> lookup;

        // getInstance creates the instance when it is missing, so this system DNS branch is never
        // taken.
        if (DnsManager.getInstance() == null) {
            lookup = Dns.SYSTEM.lookup(hostname);
        } else {
            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPort = System.getProperty("http.proxyPort");
            if (proxyHost != null && proxyPort != null) {
                lookup = Dns.SYSTEM.lookup(hostname);

            } else {
                if (hostname.contains("api.rpc-gateway.example")) {
                    try {
                        IpModel ipModel = dnsManager.getFastIp();

                        // Falls back to the system resolver when there is no usable IP, the ip or
                        // rtt is empty, the rtt is "-1", or anything throws; getAllByName on an IP
                        // literal returns that address without a DNS query.
                        if (ipModel != null &&
                                !TextUtils.isEmpty(ipModel.ip) &&
                                !TextUtils.isEmpty(ipModel.rtt) && !"-1".equals(ipModel.rtt)) {
                            lookup = new ArrayList<>();
                            lookup.addAll(Arrays.asList(InetAddress.getAllByName(ipModel.ip)));
                        } else {
                            lookup = Dns.SYSTEM.lookup(hostname);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        lookup = Dns.SYSTEM.lookup(hostname);
                    }
                } else {
                    lookup = Dns.SYSTEM.lookup(hostname);
                }
            }
        }
        return lookup;
    }
}
