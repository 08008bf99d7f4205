/*
 * Snapshots driver, operating system, JVM, locale, charset and process details into public string
 * fields for telemetry. Every field first gets the placeholder not_specified, and the try block
 * then overwrites the fields in order. If an ErrorException is thrown partway, fields assigned
 * before it keep real values and later ones keep the placeholder. Only ErrorException is caught,
 * so any other exception leaves the constructor.
 */
package com.nortevik.client.hivecommon.telemetry;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.core.interfaces.IDriver;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

import java.nio.charset.Charset;

class DriverSystemConfiguration {
    public String driver_version;

    public String os_name;
    public String os_version;
    public String os_arch;

    public String runtime_name;
    public String runtime_version;
    public String runtime_vendor;
    
    public String client_app_name;
    public String locale_name;
    public String driver_name;
    public String char_set_encoding;
    public String process_name;

    public DriverSystemConfiguration(ILogger logger, String clientAppName) {
        IDriver driver = DSIDriverSingleton.getInstance();
        // Initialize with default values
        this.driver_version = "not_specified";
        this.os_name = "not_specified";
        this.os_version = "not_specified";
        this.os_arch = "not_specified";
        this.runtime_name = "not_specified";
        this.runtime_version = "not_specified";
        this.runtime_vendor = "not_specified";
        this.client_app_name = "not_specified";
        this.locale_name = "not_specified";
        this.driver_name = "not_specified";
        this.char_set_encoding = "not_specified";
        this.process_name = "not_specified";

        try {
            driver_version = driver.getProperty(IDriver.DSI_DRIVER_VERSION).getString();
            // System.getProperty returns null for an unset key, so these fields can end up null
            // rather than holding the placeholder.
            os_name = System.getProperty("os.name");
            os_version = System.getProperty("os.version");
            os_arch = System.getProperty("os.arch");

            runtime_name = System.getProperty("java.vm.name");
            runtime_version = System.getProperty("java.vm.version");
            runtime_vendor = System.getProperty("java.vm.specification.vendor");

            // The caller's app name is stored as given, null included.
            client_app_name = clientAppName;
            locale_name = driver.getLocale().toString(); 
            // This is a fixed literal, independent of the driver instance.
            driver_name = "DatabricksJDBC";
            char_set_encoding = Charset.defaultCharset().displayName();
            // Process name lookup is delegated, and the logger is handed along to it.
            process_name = TelemetryUtil.getProcessName(logger);
        } catch (ErrorException e) {
            // fields not yet filled in keep their default values
        }
    }
}
