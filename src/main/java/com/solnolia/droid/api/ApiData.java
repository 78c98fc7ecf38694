/*
 * Base class for the API payloads that ApiManager caches to disk by serialization. Subclass
 * constructors set valid only after a full parse and set modified from the server timestamp, while
 * created records when the object was built. ApiManager uses created to judge cache age and
 * modified to decide whether a fetch brought newer content.
 */
package com.solnolia.droid.api;

import com.solnolia.droid.util.Logger.AppLog;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ApiData
    implements Serializable
{
    protected boolean valid;
    protected Date modified;
    protected Date created;


    public ApiData()
    {
        valid = false;
        // Because created is serialized with the object, a restored cache keeps the time of its
        // original fetch rather than the time it was restored.
        created = new Date();
    }


    public final Date getModified()
    {
        return modified;
    }


    /**
     * Expects the form "yyyy-MM-dd HH:mm:ss" in the US locale. Any parse failure, including a null
     * string, is logged and rethrown as ApiException, which makes the calling subclass constructor
     * fail.
     */
    public final void setModified(String dateString) throws ApiManager.ApiException
    {
        try
        {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            modified = formatter.parse(dateString);
        }
        catch (Exception ex)
        {
            AppLog.logError("ApiData", "setModified", ex);
            throw new ApiManager.ApiException(
                String.format("Could not parse modified date <%s>", dateString));
        }
    }


    public final Date getCreated()
    {
        return created;
    }


    public final boolean isValid()
    {
        return valid;
    }
}
