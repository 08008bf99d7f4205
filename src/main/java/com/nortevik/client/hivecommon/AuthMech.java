package com.nortevik.client.hivecommon;

/** How a connection authenticates: with a password (a personal access token) or OAuth 2.0. */
public enum AuthMech
{
    /**
     * HS2Client makes a plain wrapper for this; only OAUTH_2 gets the OAuth wrapper.
     */
    USERNAME_AND_PASSWORD,
    OAUTH_2
}
