package com.nortevik.client.hivecommon.telemetry;

import com.nortevik.client.hivecommon.HiveJDBCSettings;

/** The connection's settings as telemetry reports them; field names are the serialized keys. */
class DriverConnectionParameters
{
    public String http_path;
    public String auth_mech;
    public HostDetails host_info;

    /**
     * The auth mechanism and proxy auth must be non-null; name() gives the enum constant's name.
     */
    DriverConnectionParameters(HiveJDBCSettings settings)
    {
        http_path = settings.m_httpPath;
        auth_mech = settings.m_authMech.name();
        host_info = new HostDetails(settings.m_host, settings.m_port, settings.m_proxySettings.m_proxyAuth.name());
    }
}
