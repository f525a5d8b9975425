/*
 * Defines the contract for an air-quality data source: its references, its name, and lookups of
 * current conditions, available sites, a site's condition and a site's history. Results arrive
 * through callbacks. Site lookups report a list plus an int status, which has the RET_ codes
 * declared alongside, and history lookups report conditions plus an error string.
 */
package com.sytabex.data.provider;

import android.content.Context;

import java.util.List;

public interface AQXProvider {
    /**
     * Integer status codes declared on the interface for use by providers and their callers.
     */
    public final static int RET_OK             = 0;
    public final static int RET_PARSE_ERROR    = 1;
    public final static int RET_INTERNAL_ERROR = 2;
    public final static int RET_NETWORK_ERROR  = 3;

    public interface AQXSiteCallback {
        public void response(List<AQXSite> sites, int status);
    }

    public interface AQXSiteHistcotyCallback {
        public void response(List<AQXCondition> items, String error);
    }

    public List<AQXReference> getReference();
    public String getProviderName();

    public boolean getCurrentCondition(Context context, AQXSiteCallback callback);
    public boolean getCurrentCondition(Context context, double latitude, double longitude, AQXSiteCallback callback);
    public boolean getAvailableAQXSite(Context context, AQXSiteCallback callback);

    public boolean getSiteCondition(Context context, AQXSite site, AQXSiteCallback callback);
    /**
     * History can be requested either as a number of hours or as a range between two date strings.
     */
    public boolean getSiteHistory(Context context, AQXSite site, int hours, AQXSiteHistcotyCallback callback) ;
    public boolean getSiteHistory(Context context, AQXSite site, String fromDate, String toDate, AQXSiteHistcotyCallback callback) ;
    public void setDemoFlag(boolean isDemo);
}
