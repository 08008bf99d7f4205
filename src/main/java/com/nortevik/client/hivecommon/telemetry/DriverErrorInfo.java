/*
 * Pairs an error name with its stack trace text, and the constructor stores both unchanged.
 */
package com.nortevik.client.hivecommon.telemetry;

class DriverErrorInfo {
    public String error_name;
    public String stack_trace;

    public DriverErrorInfo (String error_name, String stack_trace) {
        this.error_name = error_name;
        this.stack_trace = stack_trace;
    }
}
