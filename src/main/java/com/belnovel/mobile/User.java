package com.belnovel.mobile;

import java.io.Serializable;

/**
 * User
 * <p/>
 * The person whose records the session submits, with the access token the records server knows them by.
 */
public class User implements Serializable
{
    private final String organizationID;
    private final String belnovelUserID;
    private final String accessToken;

    public User(String organizationID, String belnovelUserID, String accessToken)
    {
        this.organizationID = organizationID;
        this.belnovelUserID = belnovelUserID;
        this.accessToken = accessToken;
    }

    public String getOrganizationID()
    {
        return organizationID;
    }

    public String getBelnovelUserID()
    {
        return belnovelUserID;
    }

    public String getAccessToken()
    {
        return accessToken;
    }
}
