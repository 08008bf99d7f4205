package com.nortevik.client.dsi.core.interfaces;

/** A connection of the driver's core, before it is wrapped for JDBC. */
public interface IConnection
{
}
