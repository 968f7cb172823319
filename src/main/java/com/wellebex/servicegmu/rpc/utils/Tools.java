package com.wellebex.servicegmu.rpc.utils;

/**
 * Small URL helpers of the RPC client.
 */
public class Tools {
    /** Host name of a URL ("http://a.b:8080/x" gives "a.b"); a bare host is returned as is. */
    public static String getHostName(String url) {
        if (url == null) {
            return null;
        }
        String host = url;
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        for (char end : new char[]{'/', '?', '#'}) {
            int i = host.indexOf(end);
            if (i >= 0) {
                host = host.substring(0, i);
            }
        }
        int at = host.lastIndexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        int colon = host.lastIndexOf(':');
        // A bracketed IPv6 host with no port keeps its colons: "[::1]" stays, and "[::1]:80" gives
        // "[::1]".
        if (colon >= 0 && !host.endsWith("]")) {
            host = host.substring(0, colon);
        }
        return host;
    }
}
