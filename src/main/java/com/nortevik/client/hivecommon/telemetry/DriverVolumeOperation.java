/*
 * Records a volume operation's type and path for telemetry, and the constructor stores both
 * strings unchanged.
 */
package com.nortevik.client.hivecommon.telemetry;

class DriverVolumeOperation {
    public String volume_operation_type;
    public String volume_path;
    
    public DriverVolumeOperation(String volume_operation_type, String volume_path) {
        this.volume_operation_type = volume_operation_type;
        this.volume_path = volume_path;
    }
}
