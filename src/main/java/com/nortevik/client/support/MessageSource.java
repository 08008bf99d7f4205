package com.nortevik.client.support;

import com.nortevik.client.support.exceptions.ErrorException;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Words errors from a messages file: a key and its parameters give an ErrorException whose message
 * is the key's text with the parameters filled in. A key with no text gives the key and its
 * parameters as the message.
 */
public class MessageSource
{
    private final ResourceBundle m_messages;

    public MessageSource(String bundleName)
    {
        m_messages = ResourceBundle.getBundle(bundleName);
    }

    /**
     * The key's text is a MessageFormat pattern, so a single quote in it quotes text rather than
     * printing as a quote. Only a missing key is caught; any other failure of getString or format
     * reaches the caller.
     */
    public ErrorException createGeneralException(String key, String... params)
    {
        String message;
        try
        {
            message = MessageFormat.format(m_messages.getString(key), (Object[]) params);
        }
        catch (MissingResourceException e)
        {
            // For example, key "X" with params "a" and "b" gives "X: a, b", and key "X" with no
            // params gives "X".
            message = params.length == 0 ? key : key + ": " + String.join(", ", params);
        }
        // The params array itself is kept, and the SQL state is always null here.
        return new ErrorException(message, params, null);
    }

    public ErrorException createGeneralException(Enum<?> key, String... params)
    {
        // The bundle key is the constant's name(), not its toString().
        return createGeneralException(key.name(), params);
    }
}
