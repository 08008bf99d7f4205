package com.nortevik.client.support.exceptions;

/** A driver error: its worded message, the parameters it was made from and its SQL state. */
public class ErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * The array passed to the constructor, not a copy.
     */
    private final String[] m_messageParams;

    /**
     * Null for exceptions made by MessageSource.
     */
    private final String m_customState;

    public ErrorException(String message, String[] messageParams, String customState)
    {
        super(message);
        m_messageParams = messageParams;
        m_customState = customState;
    }

    public String[] getMessageParams()
    {
        return m_messageParams;
    }

    public String getCustomState()
    {
        return m_customState;
    }
}
