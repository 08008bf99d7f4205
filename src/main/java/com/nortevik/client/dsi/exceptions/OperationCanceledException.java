package com.nortevik.client.dsi.exceptions;

/** Thrown when a running operation is cancelled. */
public class OperationCanceledException extends Exception
{
    /**
     * Exception is Serializable, so this fixes the class's stream version.
     */
    private static final long serialVersionUID = 1L;

    public OperationCanceledException(String message)
    {
        super(message);
    }
}
