/*
 * Wraps one driver property value as a string, which getString gives back unchanged.
 */
package com.nortevik.client.dsi.core.utilities;

/** A driver property value. */
public class Variant
{
    private final String m_value;

    public Variant(String value)
    {
        m_value = value;
    }

    public String getString()
    {
        return m_value;
    }
}
