package com.wellebex.servicegmu.rpc.speedtest;

/**
 * Measures how fast an IP answers for a host.
 */
public interface ISpeedtest {
    /** Round-trip time in ms of a connection to ip, or -1 when it fails. */
    int speedTest(String ip, String host);
}
