/*
 * Top-level log record holding an event id, the entry with the driver event, and its client
 * context.
 */
package com.nortevik.client.hivecommon.telemetry;

class FrontendLog {
    public String frontend_log_event_id;
    public FrontendLogEntry entry;
    public FrontendLogContext context;
}
