/*
 * Parses a links endpoint response into a list of Link entries. It is accepted only when rel is
 * "tolstoy" and api is "links". A null json or a mismatch leaves valid false without an error,
 * while any malformed field throws ApiException.
 */
package com.solnolia.droid.api;

import com.solnolia.droid.util.Logger.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LinksData
    extends ApiData
{
    public List<Link> links;


    public LinksData(JSONObject json)
        throws ApiManager.ApiException
    {
        if (json != null)
        {
            try
            {
                if ((json.getString("rel").equalsIgnoreCase("tolstoy")) &&
                    (json.getString("api").equalsIgnoreCase("links")))
                {
                    super.setModified(json.getString("modified"));
                    // The list exists only for an accepted response; an invalid object leaves
                    // links null.
                    links = new ArrayList<>();
                    JSONArray linksJson = json.getJSONArray("links");
                    // Entries are added in array order, and one bad entry fails the whole parse,
                    // so a partial list is never marked valid.
                    for (int ii = 0; ii < linksJson.length(); ii++)
                    {
                        JSONObject linkJson = linksJson.getJSONObject(ii);
                        Link l = new Link(linkJson);
                        links.add(l);
                    }

                    // valid is set only after every link has parsed; an empty array still gives
                    // valid data with an empty list.
                    valid = true;
                }
            }
            catch (Exception ex)
            {
                AppLog.logError("APIDataLinks", "create", ex);
                throw new ApiManager.ApiException("Could not parse links json.");
            }
        }
    }
}
