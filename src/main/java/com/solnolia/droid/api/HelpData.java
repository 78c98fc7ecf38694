/*
 * Parses a help endpoint response. The response is accepted only when rel is "tolstoy" and api is
 * "help", in which case the modified date and help text are read and valid is set. A null json or
 * a rel/api mismatch leaves the object invalid without any error. A missing key or an unparseable
 * date throws ApiException, which FetchTask logs without calling back.
 */
package com.solnolia.droid.api;

import com.solnolia.droid.util.Logger.AppLog;

import org.json.JSONObject;

public final class HelpData
    extends ApiData
{
    public String help;


    public HelpData(JSONObject json)
        throws ApiManager.ApiException
    {
        if (json != null)
        {
            try
            {
                if ((json.getString("rel").equalsIgnoreCase("tolstoy")) &&
                    (json.getString("api").equalsIgnoreCase("help")))
                {
                    super.setModified(json.getString("modified"));
                    help = json.getString("help");

                    valid = true;
                }
            }
            catch (Exception ex)
            {
                AppLog.logError("APIDataHelp", "create", ex);
                throw new ApiManager.ApiException("Could not parse help json.");
            }
        }
    }
}
