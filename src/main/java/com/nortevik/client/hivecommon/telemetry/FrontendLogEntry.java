/*
 * Wraps a single SQL driver event as the payload of a frontend log entry.
 */
package com.nortevik.client.hivecommon.telemetry;

class FrontendLogEntry {
    public SqlDriverEvent sql_driver_log;
}
