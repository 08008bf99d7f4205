package com.nortevik.client.hivecommon.telemetry;

class DriverConnectionParameters
{
}
