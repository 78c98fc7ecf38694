/*
 * Parses a release endpoint response. It is accepted only when rel is "tolstoy" and api is
 * "release", and then the modified date and release text are read and valid is set. A null json or
 * a mismatch leaves the object invalid, while a missing key or a bad date throws ApiException.
 */
package com.solnolia.droid.api;

import com.solnolia.droid.util.Logger.AppLog;

import org.json.JSONObject;

public final class ReleaseData
    extends ApiData
{
    public String release;


    public ReleaseData(JSONObject json)
        throws ApiManager.ApiException
    {
        if (json != null)
        {
            try
            {
                if ((json.getString("rel").equalsIgnoreCase("tolstoy")) &&
                    (json.getString("api").equalsIgnoreCase("release")))
                {
                    super.setModified(json.getString("modified"));
                    release = json.getString("release");

                    valid = true;
                }
            }
            catch (Exception ex)
            {
                AppLog.logError("APIDataHelp", "create", ex);
                throw new ApiManager.ApiException("Could not parse release json.");
            }
        }
    }
}
