/*
 * One entry of the links array, read from the JSON object handed in by LinksData. All five keys
 * are required: a missing or mistyped key makes the constructor throw ApiException, which aborts
 * the whole LinksData parse.
 */
package com.solnolia.droid.api;

import com.solnolia.droid.util.Logger.AppLog;

import java.io.Serializable;

import org.json.JSONObject;

public final class Link
    implements Serializable
{
    private int aid;
    public String site;
    public String url;
    public String link;
    public String image;


    public Link(JSONObject json)
        throws ApiManager.ApiException
    {
        try
        {
            aid = json.getInt("aid");
            site = json.getString("site");
            url = json.getString("url");
            link = json.getString("link");
            image = json.getString("image");
        }
        catch (Exception ex)
        {
            AppLog.logError("APILink", "create", ex);
            throw new ApiManager.ApiException("Could not parse link json.");
        }
    }
}
