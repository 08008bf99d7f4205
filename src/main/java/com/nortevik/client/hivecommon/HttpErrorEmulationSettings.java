package com.nortevik.client.hivecommon;

import com.nortevik.client.jdbc42.internal.apache.http.HttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.HttpVersion;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicHttpResponse;

/**
 * Test setting: makes the calls of one kind whose running index (m_apiIndex, counted by the
 * caller from 1) lies in [m_fromIndex, m_toIndex] see the HTTP status m_httpCode.
 */
public class HttpErrorEmulationSettings
{
    /**
     * The count starts at 0, so with fromIndex at 1 or more no call fails before the caller counts
     * the first one.
     */
    public int m_apiIndex = 0;

    public int m_fromIndex;

    public int m_toIndex;

    public int m_httpCode;

    public HttpErrorEmulationSettings(int httpCode, int fromIndex, int toIndex)
    {
        m_httpCode = httpCode;
        m_fromIndex = fromIndex;
        m_toIndex = toIndex;
    }

    public boolean shouldEmulateError()
    {
        // Both ends are inclusive: with from 2 and to 3, the second and third calls fail. A range
        // with fromIndex above toIndex never fails.
        return m_apiIndex >= m_fromIndex && m_apiIndex <= m_toIndex;
    }

    public HttpResponse populateEmulatedHttpResponse()
    {
        // The response has only a status line with this code and fixed reason text, and no body.
        return new BasicHttpResponse(HttpVersion.HTTP_1_1, m_httpCode, "Emulated error");
    }
}
