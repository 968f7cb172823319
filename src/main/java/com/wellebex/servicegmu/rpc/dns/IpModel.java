package com.wellebex.servicegmu.rpc.dns;

/**
 * One server IP of the HTTP-DNS list with its speed test record. rtt is "-1" until tested and
 * "9999" after a failed test; the counters hold integer strings.
 */
public class IpModel {
    public String ip;
    public int port;
    /**
     * Stored as text, so parse before comparing: as strings, "9999" sorts below "10".
     */
    public String rtt = "-1";
    public String success_num = "0";
    public String err_num = "0";
    public String finally_success_time = "0";
    public String finally_fail_time = "0";

    public IpModel(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
