/*
 * Carries a millisecond timestamp and a user agent string that describe the client.
 */
package com.nortevik.client.hivecommon.telemetry;

class ClientContext {
    public long timestamp_millis;
    public String user_agent;
}
