/*
 * Groups a host URL, an integer port and a proxy auth type, and the constructor copies all three
 * unchanged.
 */
package com.nortevik.client.hivecommon.telemetry;

class HostDetails {
    public String host_url;
    public int port;
    public String proxy_auth_type;

    public HostDetails(String host_url, int port, String proxy_auth_type) {
        this.host_url = host_url;
        this.port = port;
        this.proxy_auth_type = proxy_auth_type;
    }
}
