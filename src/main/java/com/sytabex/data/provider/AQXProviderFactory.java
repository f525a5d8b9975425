/*
 * Creates the data provider used by callers; both overloads currently build a fresh PlanAirEPA
 * from the context and ignore their other argument.
 */
package com.sytabex.data.provider;

import android.content.Context;

import com.sytabex.airmentor.util.GeoService;

public class AQXProviderFactory {

    /**
     * The location result is not consulted; each call returns a new instance.
     */
    public static AQXProvider getProvider(Context context, GeoService.GeoResult geo) {
        return new PlanAirEPA(context);
    }

    public static AQXProvider getProvider(Context context, String providerName) {
        return new PlanAirEPA(context);
    }

}
