/*
 * Holds a batch of log strings with an upload time, and the list starts empty and non-null.
 */
package com.nortevik.client.hivecommon.telemetry;

import java.util.ArrayList;
import java.util.List;

class TelemetryLogObject {

    public long uploadTime;
    public List<String> protoLogs;
    
    public TelemetryLogObject() {
        protoLogs = new ArrayList<String>();
    }
}
