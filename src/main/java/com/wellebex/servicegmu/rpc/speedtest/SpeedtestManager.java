package com.wellebex.servicegmu.rpc.speedtest;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Times a real TCP connection to the IP: on the port written in the host ("name:port"), else 80.
 */
public class SpeedtestManager implements ISpeedtest {
    /** Least time in ms between two speed test runs of DnsManager. */
    public static int time_interval = 60 * 1000;
    private static final int TIMEOUT = 3000;

    @Override
    public int speedTest(String ip, String host) {
        int port = 80;
        // Requiring > 0 keeps 80 when there is no port, and a non-numeric port also falls back to
        // 80.
        if (host != null && host.lastIndexOf(':') > 0) {
            try {
                port = Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
            } catch (NumberFormatException e) {
                port = 80;
            }
        }
        Socket socket = new Socket();
        try {
            long start = System.nanoTime();
            // Each test is bounded by the 3 s connect timeout.
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
            // Anything under 1 ms rounds down to 0, which is a success. Only -1 means failure.
            return (int) ((System.nanoTime() - start) / 1000000);
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
