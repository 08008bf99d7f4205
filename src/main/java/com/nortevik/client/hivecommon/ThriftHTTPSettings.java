package com.nortevik.client.hivecommon;

import java.util.HashMap;
import java.util.Map;

/** Settings of the HTTP calls; the emulation map is keyed by the call's name, such as "Download". */
public class ThriftHTTPSettings
{
    /**
     * The map is empty by default, so nothing is emulated until entries are added.
     */
    public Map<String, HttpErrorEmulationSettings> m_httpErrorEmulationSettingsMap = new HashMap<>();
}
