/*
 * Fetches air-quality data for Taiwan from public open-data web services and turns the JSON
 * replies into AQXSite and AQXCondition objects for the app's AQXProvider interface. Each request
 * method starts an asynchronous HTTP GET with AsyncHttpClient and returns at once. The parsed
 * list, or null plus an error code, arrives later through the caller's callback. Site listing also
 * saves every parsed site in the local database. The single-site query chains a second request to
 * a weather XML feed and copies temperature and humidity from the matching or nearest station onto
 * the result before reporting it. Malformed entries are logged and skipped one by one, while an
 * unparsable body or a failed request ends the call with an error.
 */
package com.sytabex.data.provider;

import android.content.Context;

import com.sytabex.airmentor.R;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.util.GeoService;
import com.sytabex.airmentor.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements AQXProvider for Taiwanese sources; the coordinate-based current-condition query and
 * the date-range history make no request and return false.
 */
public class TaiwanEPA implements AQXProvider {

    private final static Logger LOG = LoggerFactory.getLogger(TaiwanEPA.class);

    /**
     * Stamped onto every AQXSite this provider builds and returned by getProviderName.
     */
    public static String PROVIDER_NAME = "TaiwanEPA";
    /**
     * Full site list, sorted by County, asking for up to 10000 rows in one page so no paging is
     * done.
     */
    private static String EndPoint_availableAQXSite =     "http://opendata.epa.gov.tw/ws/Data/AQXSite/?$orderby=County&$skip=0&$top=10000&format=json";
    /**
     * Latest readings for all sites in one reply, up to 1000 rows sorted by SiteName; used by
     * getCurrentCondition.
     */
    private static String EndPoint_currentAQXCondition =  "http://opendata.epa.gov.tw/ws/Data/AQX/?$orderby=SiteName&$skip=0&$top=1000&format=json";
    /**
     * Latest readings filtered to one site; getSiteCondition fills the %s with the site's name, so
     * only rows whose SiteName equals it come back.
     */
    private static String EndPoint_currentSingileAQXCondition =  "http://opendata.epa.gov.tw/ws/Data/AQX/?$filter=SiteName eq '%s'&$orderby=SiteName&$skip=0&$top=1000&format=json";
    /**
     * Daily history of one site, newest MonitorDate first; %s takes the site name and %d the row
     * limit, so a count of 7 yields at most the 7 latest days.
     */
    private static String EndPoint_AQXConditionHistory =   "http://opendata.epa.gov.tw/ws/Data/AQXDaily/?$filter=SiteName eq '%s'&$orderby=MonitorDate desc&$skip=0&$top=%d&format=json";
    /**
     * Weather observation feed in XML, read only by getSiteCondition to add temperature and
     * humidity to the air-quality result.
     */
    private static String EndPoint_currentWeatherCondition = "http://opendata.cwb.gov.tw/opendata/DIV2/O-A0001-001.xml";

    /**
     * Attribution entries exposed through getReference; the constructor adds exactly one, built
     * from string resources.
     */
    List<AQXReference> reference = new ArrayList<>();
    /**
     * Returns true only for a non-null address whose country code is TW, ignoring case, so "tw"
     * also matches; a null address gives false.
     */
    public static boolean checkSupport(GeoService.GeoResult geoAddress) {
        return (geoAddress != null && geoAddress.country.equalsIgnoreCase("TW"));
    }

    /**
     * Uses the Context only to read the attribution name, URL and license strings; the context is
     * not kept.
     */
    public TaiwanEPA(Context context) {
        reference.add(new AQXReference(context.getString(R.string.data_provider_twm), context.getString(R.string.data_provider_twm_url), context.getString(R.string.data_provider_twm_license)));
    }

    @Override
    public String getProviderName() {
        return PROVIDER_NAME;
    }

    /**
     * Hands out the list instance itself, so a caller's changes to it show up in later calls.
     */
    @Override
    public List<AQXReference> getReference() {
        return reference;
    }

    /**
     * Demo mode has no effect on this provider: the flag is ignored.
     */
    @Override
    public void setDemoFlag(boolean demo) {
    }

    /**
     * Downloads the full site list, saves each site locally and passes the list to
     * aqxSiteCallback. The HTTP call is asynchronous, so this method returns false right away and
     * the outcome reaches the caller only through the callback.
     */
    @Override
    public boolean getAvailableAQXSite(Context context, final AQXSiteCallback aqxSiteCallback) {
        LOG.debug("getAvailableAQXSite");

        // A new client per call, so no client state is shared between requests.
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(EndPoint_availableAQXSite, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                String body = new String(responseBody, Utils.UTF8_CHARSET);
                LOG.debug("onSuccess:" + body);

                List<AQXSite> listAQXSites = null;
                try {
                    listAQXSites = new ArrayList<>();

                    // Throws JSONException if the body is not a JSON array; the outer catch then
                    // reports RET_PARSE_ERROR.
                    JSONArray jsonAQXSites = new JSONArray(body);

                    int jsonAQXSiteLength = jsonAQXSites.length();
                    for (int jsonAQXSiteIndex=0; jsonAQXSiteIndex<jsonAQXSiteLength; jsonAQXSiteIndex++){
                        AQXSite aqxSite = new AQXSite();
                        // Per-site guard: a missing key, a non-numeric coordinate or a failed
                        // database write drops only this entry, so the list may hold fewer sites
                        // than the array.
                        try {
                            JSONObject jsonAQXSite = jsonAQXSites.getJSONObject(jsonAQXSiteIndex);

                            aqxSite.setProviderName(PROVIDER_NAME);
                            aqxSite.setName(jsonAQXSite.getString("SiteName"));
                            aqxSite.setEngName(jsonAQXSite.getString("SiteEngName"));
                            aqxSite.setAreaName(jsonAQXSite.getString("AreaName"));
                            aqxSite.setCounty(jsonAQXSite.getString("County"));
                            aqxSite.setTownship(jsonAQXSite.getString("Township"));
                            aqxSite.setAddress(jsonAQXSite.getString("SiteAddress"));
                            // Coordinates arrive as strings and are parsed to float; a non-numeric
                            // value throws NumberFormatException and the site is skipped.
                            aqxSite.setLongitude(Float.parseFloat(jsonAQXSite.getString("TWD97Lon") ));
                            aqxSite.setLatitude(Float.parseFloat( jsonAQXSite.getString("TWD97Lat")));
                            aqxSite.setType(jsonAQXSite.getString("SiteType"));
                            // The site is saved before it is added to the list, so every site
                            // handed to the callback has already gone through persistent.
                            AirPlanDatabaseHelper.persistent(aqxSite, context);
                            listAQXSites.add(aqxSite);
                        } catch (Exception jsonExceptionSite){
                            LOG.error("parse jsonExceptionSite failed:" + jsonExceptionSite.toString());
                        }


                    }
                    // RET_OK is sent even when every entry failed to parse; in that case the list
                    // is empty, not null.
                    if(aqxSiteCallback != null){
                        aqxSiteCallback.response(listAQXSites, RET_OK);
                    }


                } catch (JSONException jsonException){
                    //handle json parse exception
                    LOG.error("parse json failed:" +jsonException.toString());
                    LOG.error(new String(responseBody, Utils.UTF8_CHARSET));
                    // A body that is not a JSON array yields null with RET_PARSE_ERROR, never a
                    // partial list.
                    if(aqxSiteCallback != null)
                        aqxSiteCallback.response(null, RET_PARSE_ERROR);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when the request fails
                LOG.error(String.format("onFailure---statusCode:%d,%s", statusCode, error.toString()) );
                // The error body is only logged when the server sent one.
                if (responseBody != null && responseBody.length>0)
                    LOG.error(new String(responseBody, Utils.UTF8_CHARSET));

                if(aqxSiteCallback != null){
                    // A status of 0 means no HTTP status was received, as when the connection
                    // fails, and maps to RET_NETWORK_ERROR; any real HTTP error status maps to
                    // RET_INTERNAL_ERROR.
                    aqxSiteCallback.response(null, statusCode==0 ? RET_NETWORK_ERROR : RET_INTERNAL_ERROR);
                }
            }
        });

        // Always false, even though the request is already in flight.
        return false;
    }

    /**
     * Coordinate lookup is not offered by this provider: no request is made and the callback is
     * never called.
     */
    @Override
    public boolean getCurrentCondition(Context context, double latitude, double lontitude, final AQXSiteCallback aqxSiteCallback) {
        return false;
    }

    /**
     * Fetches the latest readings of all sites in one request. Each site is reported as an AQXSite
     * carrying only name, county, provider and an AQXCondition. Like getAvailableAQXSite it
     * returns false at once and answers through the callback, but nothing is written to the
     * database.
     */
    @Override
    public boolean getCurrentCondition(Context context, final AQXSiteCallback aqxSiteCallback) {
        LOG.debug("getAvailableAQXSite");

        AsyncHttpClient client = new AsyncHttpClient();


        client.get(EndPoint_currentAQXCondition, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                String body = new String(responseBody, Utils.UTF8_CHARSET);
                LOG.debug("onSuccess:" + body);

                List<AQXSite> listAQXSites = null;
                try {

                    listAQXSites = new ArrayList<>();



                    JSONArray jsonAQXSites = new JSONArray(body);
                    int jsonAQXSiteLength = jsonAQXSites.length();
                    for (int jsonAQXSiteIndex=0; jsonAQXSiteIndex<jsonAQXSiteLength; jsonAQXSiteIndex++){
                        // The provider name is set outside the per-site try, but the site is kept
                        // only if every required field below parses.
                        AQXSite aqxSite = new AQXSite();
                        aqxSite.setProviderName(PROVIDER_NAME);
                        try {
                            JSONObject jsonAQXSite = jsonAQXSites.getJSONObject(jsonAQXSiteIndex);
                            aqxSite.setName(jsonAQXSite.getString("SiteName"));
                            aqxSite.setCounty(jsonAQXSite.getString("County"));

                            //parse current condition

                            AQXCondition aqxCondition = new AQXCondition();
                            // Optional numeric readings all follow one pattern: the setter runs
                            // only when the key exists and its text is non-empty. A station that
                            // omits a pollutant therefore leaves that field untouched instead of
                            // failing the whole entry.
                            String key = "PSI";
                            if(jsonAQXSite.has(key) && jsonAQXSite.getString(key).length()>0)
                                aqxCondition.setPSI(Float.parseFloat(jsonAQXSite.getString(key) ));
                            // MajorPollutant, Status and PublishTime are read with getString and
                            // no has() check, so an entry missing any of them throws and is
                            // skipped.
                            aqxCondition.setMajorPollutant(jsonAQXSite.getString("MajorPollutant"));
                            aqxCondition.setStatus(jsonAQXSite.getString("Status"));

                            key = "SO2";
                            if(jsonAQXSite.has(key) && jsonAQXSite.getString(key).length()>0)
                                aqxCondition.setSO2(Float.parseFloat(jsonAQXSite.getString(key) ));

                            key = "CO";
                            if(jsonAQXSite.has(key) && jsonAQXSite.getString(key).length()>0)
                                aqxCondition.setCO(Float.parseFloat(jsonAQXSite.getString(key) ));

                            key = "O3";
                            if(jsonAQXSite.has(key) && jsonAQXSite.getString(key).length()>0)
                                aqxCondition.setO3(Float.parseFloat(jsonAQXSite.getString(key) ));

                            key = "PM10";
                            // The PM10 reading is stored through setPM100.
                            if(jsonAQXSite.has(key) && jsonAQXSite.getString(key).length()>0)
                                aqxCondition.setPM100(Float.parseFloat(jsonAQXSite.getString(key) ));

                            // org.json treats the dot as a plain character in has() and
                            // getString(), so "PM2.5" is looked up as one key.
                            key = "PM2.5";
                            if(jsonAQXSite.has(key) && jsonAQXSite.getString(key).length()>0)
                                aqxCondition.setPM25(Float.parseFloat(jsonAQXSite.getString(key) ));

                            key = "NO2";
                            if(jsonAQXSite.has(key) && jsonAQXSite.getString(key).length()>0)
                                aqxCondition.setNO2(Float.parseFloat(jsonAQXSite.getString(key) ));

                            key = "WindSpeed";
                            if(jsonAQXSite.has(key) && jsonAQXSite.getString(key).length()>0)
                                aqxCondition.setWindSpeed(Float.parseFloat(jsonAQXSite.getString(key) ));

                            // Wind direction is parsed as a number; non-numeric text throws and
                            // drops the site.
                            key = "WindDirect";
                            if(jsonAQXSite.has(key) && jsonAQXSite.getString(key).length()>0)
                                aqxCondition.setWindDirect(Float.parseFloat(jsonAQXSite.getString(key)));

                            aqxCondition.setPublishTime(jsonAQXSite.getString("PublishTime"));

                            // The condition is attached before the site is added, so every listed
                            // site has a non-null current condition.
                            aqxSite.setCurrentCondition(aqxCondition);

                            listAQXSites.add(aqxSite);
                        } catch (Exception jsonExceptionSite){
                            LOG.error("parse jsonExceptionSite failed:" + jsonExceptionSite.toString());
                        }
                    }


                    if(aqxSiteCallback != null){
                        aqxSiteCallback.response(listAQXSites, RET_OK);
                    }


                } catch (JSONException jsonException){
                    //handle json parse exception
                    LOG.error("parse json failed:" +jsonException.toString());
                    LOG.error(new String(responseBody, Utils.UTF8_CHARSET));
                    // A body that is not a JSON array discards all sites and reports
                    // RET_PARSE_ERROR.
                    aqxSiteCallback.response(null, RET_PARSE_ERROR);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when the request fails
                LOG.error(String.format("onFailure---statusCode:%d,%s", statusCode, error.toString()) );
                if (responseBody != null && responseBody.length>0)
                    LOG.error(new String(responseBody, Utils.UTF8_CHARSET));

                if(aqxSiteCallback != null){
                    // Same status mapping as in getAvailableAQXSite.
                    aqxSiteCallback.response(null, statusCode==0 ? RET_NETWORK_ERROR : RET_INTERNAL_ERROR);
                }
            }
        });

        return false;
    }

    /**
     * Looks up the latest reading of one site by name, then fetches the weather feed and copies
     * temperature and humidity onto the result before calling back. Returns true when the first
     * request was started and false only for a null site, in which case the callback is never
     * invoked. The callback fires once: from the weather request on its success or failure, or
     * from the first request when it fails or its body is not JSON.
     */
    @Override
    public boolean getSiteCondition(Context context, final AQXSite aqxSiteFinal, final AQXSiteCallback aqxSiteCallback) {
        LOG.debug("getSiteCondition");

        boolean resut = false;
        if(aqxSiteFinal != null) {
            AsyncHttpClient client = new AsyncHttpClient();
            // Timeout of 1000*60 ms, which is 60 seconds; the two bulk queries above keep the
            // client's default.
            client.setTimeout(1000*60);
            // The site name goes into the filter as is, so only rows whose SiteName equals it
            // exactly come back.
            String url = String.format(EndPoint_currentSingileAQXCondition, aqxSiteFinal.getName());

            client.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // called when response HTTP status is "200 OK"
                    String body = new String(responseBody, Utils.UTF8_CHARSET);
                    LOG.debug("onSuccess:" + body);

                    try {

                        // Rows for the site are collected here and are later enriched by the
                        // weather request.
                        List<AQXSite> listAQXSites = new ArrayList<>();


                        JSONArray jsonAQXSites = new JSONArray(body);
                        int jsonAQXSiteLength = jsonAQXSites.length();
                        for (int jsonAQXSiteIndex = 0; jsonAQXSiteIndex < jsonAQXSiteLength; jsonAQXSiteIndex++) {
                            AQXSite aqxSite = new AQXSite();
                            aqxSite.setProviderName(PROVIDER_NAME);

                            try {
                                JSONObject jsonAQXSite = jsonAQXSites.getJSONObject(jsonAQXSiteIndex);
                                aqxSite.setName(jsonAQXSite.getString("SiteName"));
                                aqxSite.setCounty(jsonAQXSite.getString("County"));

                                //parse current condition

                                AQXCondition aqxCondition = new AQXCondition();
                                // Field parsing mirrors getCurrentCondition: optional readings
                                // need a non-empty value, while MajorPollutant, Status and
                                // PublishTime are required.
                                String key = "PSI";
                                if (jsonAQXSite.has(key) && jsonAQXSite.getString(key).length() > 0)
                                    aqxCondition.setPSI(Float.parseFloat(jsonAQXSite.getString(key)));
                                aqxCondition.setMajorPollutant(jsonAQXSite.getString("MajorPollutant"));
                                aqxCondition.setStatus(jsonAQXSite.getString("Status"));

                                key = "SO2";
                                if (jsonAQXSite.has(key) && jsonAQXSite.getString(key).length() > 0)
                                    aqxCondition.setSO2(Float.parseFloat(jsonAQXSite.getString(key)));

                                key = "CO";
                                if (jsonAQXSite.has(key) && jsonAQXSite.getString(key).length() > 0)
                                    aqxCondition.setCO(Float.parseFloat(jsonAQXSite.getString(key)));

                                key = "O3";
                                if (jsonAQXSite.has(key) && jsonAQXSite.getString(key).length() > 0)
                                    aqxCondition.setO3(Float.parseFloat(jsonAQXSite.getString(key)));

                                key = "PM10";
                                if (jsonAQXSite.has(key) && jsonAQXSite.getString(key).length() > 0)
                                    aqxCondition.setPM100(Float.parseFloat(jsonAQXSite.getString(key)));

                                key = "PM2.5";
                                if (jsonAQXSite.has(key) && jsonAQXSite.getString(key).length() > 0)
                                    aqxCondition.setPM25(Float.parseFloat(jsonAQXSite.getString(key)));

                                key = "NO2";
                                if (jsonAQXSite.has(key) && jsonAQXSite.getString(key).length() > 0)
                                    aqxCondition.setNO2(Float.parseFloat(jsonAQXSite.getString(key)));

                                key = "WindSpeed";
                                if (jsonAQXSite.has(key) && jsonAQXSite.getString(key).length() > 0)
                                    aqxCondition.setWindSpeed(Float.parseFloat(jsonAQXSite.getString(key)));

                                key = "WindDirect";
                                if (jsonAQXSite.has(key) && jsonAQXSite.getString(key).length() > 0)
                                    aqxCondition.setWindDirect(Float.parseFloat(jsonAQXSite.getString(key)));

                                aqxCondition.setPublishTime(jsonAQXSite.getString("PublishTime"));


                                aqxSite.setCurrentCondition(aqxCondition);

                                listAQXSites.add(aqxSite);
                            } catch (Exception jsonExceptionSite) {
                                LOG.error("parse jsonExceptionSite failed:" + jsonExceptionSite.toString());
                            }
                        }


                        //query realtime weather data to add temperature and humidity

                        AsyncHttpClient clientWeather = new AsyncHttpClient();
                        // The weather request is issued only after the site rows have parsed, so
                        // its handlers can read listAQXSites and aqxSiteFinal from this scope.
                        clientWeather.setTimeout(1000*60);
                        // The return that follows this call stops the code from falling through to
                        // the RET_PARSE_ERROR callback at the end of this onSuccess.
                        clientWeather.get(EndPoint_currentWeatherCondition, new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // called when response HTTP status is "200 OK"
                                String body = new String(responseBody, Utils.UTF8_CHARSET);
                                try {
                                    // XML.toJSONObject maps repeated sibling elements to a
                                    // JSONArray. A feed with a single location element therefore
                                    // becomes an object, getJSONArray throws, and the call ends
                                    // with RET_PARSE_ERROR.
                                    JSONObject resultWeatherJSONObject = XML.toJSONObject(body);


                                    // Descends into the cwbopendata root when it is present;
                                    // otherwise location is looked for at the top level.
                                    if(resultWeatherJSONObject.has("cwbopendata")){

                                        resultWeatherJSONObject = resultWeatherJSONObject.getJSONObject("cwbopendata");
                                    }

                                    // Without a location key the site list is reported as is, with
                                    // RET_OK and no temperature or humidity.
                                    if(resultWeatherJSONObject.has("location")){
                                        JSONArray locations = resultWeatherJSONObject.getJSONArray("location");

                                        // Starting at Double.MAX_VALUE lets the first station with
                                        // coordinates and a smaller, finite distance become the
                                        // candidate.
                                        double distance_closed = Double.MAX_VALUE;
                                        JSONObject closeLocation = null;

                                        //geopoint of source location
                                        long LocationsLenth = locations.length();
                                        // Distance is measured from the coordinates on the site
                                        // the caller passed in, not from the freshly parsed rows,
                                        // which carry no coordinates.
                                        GeoService.GeoPoint geoPoint1 = new GeoService.GeoPoint(aqxSiteFinal.getLatitude(), aqxSiteFinal.getLongitude());

                                        // A name match wins over distance: a station whose
                                        // locationName equals the site name, ignoring case, is
                                        // taken at once and ends the loop, even if a nearer
                                        // station was seen earlier. Otherwise the nearest station
                                        // with both lat and lon wins, and stations lacking either
                                        // are ignored. Example: distances 5.2 then 3.1 leave the
                                        // second station, unless a later one carries the site's
                                        // name.
                                        for(int locationIndex=0; locationIndex<LocationsLenth; locationIndex++){
                                            JSONObject location = locations.getJSONObject(locationIndex);

                                            if(aqxSiteFinal!=null && aqxSiteFinal.getName()!=null && location.has("locationName") && aqxSiteFinal.getName().equalsIgnoreCase(location.getString("locationName"))){
                                                //found out site
                                                closeLocation = location;
                                                break;
                                            } else {
                                                //compare geopoint

                                                if(location.has("lat") && location.has("lon")){
                                                    // getDouble also accepts numeric text, so lat and
                                                    // lon given as strings in the XML still parse; text
                                                    // that is not a number throws and ends the call with
                                                    // RET_PARSE_ERROR.
                                                    GeoService.GeoPoint geoPoint2 = new GeoService.GeoPoint(location.getDouble("lat"), location.getDouble("lon"));
                                                    double distance = GeoService.getGeoDistance(geoPoint1, geoPoint2);
                                                    if(distance < distance_closed){
                                                        //update distance_closed
                                                        closeLocation = location;
                                                        distance_closed = distance;
                                                    }
                                                }
                                            }

                                        }

                                        // Float.MIN_VALUE marks a value not found; the update loop
                                        // below writes a field only when it differs from this
                                        // marker.
                                        float temperature = Float.MIN_VALUE;
                                        float relativeHumidity = Float.MIN_VALUE;

                                        // If no station was chosen, both values stay at the marker
                                        // and the sites go out unchanged with RET_OK.
                                        if(closeLocation != null && closeLocation.has("weatherElement")){
                                            //parse temperature & humidity from weather element

                                            JSONArray weatherElements = closeLocation.getJSONArray("weatherElement");
                                            long weatherElementLength = weatherElements.length();

                                            for (int weatherElementIndex=0; weatherElementIndex<weatherElementLength; weatherElementIndex++ ){
                                                JSONObject weatherElement = weatherElements.getJSONObject(weatherElementIndex);

                                                // Only TEMP and HUMD are used and other elements are
                                                // skipped; if one of them repeats, its last
                                                // occurrence wins.
                                                if(weatherElement.has("elementName") && weatherElement.has("elementValue")){
                                                    String elementName = weatherElement.getString("elementName");

                                                    if(elementName.equalsIgnoreCase("TEMP")){
                                                        JSONObject elementValue = weatherElement.getJSONObject( "elementValue");
                                                        if(elementValue.has("value"))
                                                            temperature = (float)elementValue.getDouble("value");
                                                    } else if(elementName.equalsIgnoreCase("HUMD")){
                                                        // Humidity is multiplied by 100 before storing, so a
                                                        // reported value of 0.68 becomes 68.
                                                        JSONObject elementValue = weatherElement.getJSONObject("elementValue");
                                                        if(elementValue.has("value"))
                                                            relativeHumidity = (float)elementValue.getDouble("value") * 100;
                                                    }
                                                }



                                            }
                                        }

                                        //update aqxSite
                                        long siteLenth = listAQXSites.size();
                                        // Every parsed row gets the same station values.
                                        // getCurrentCondition() is non-null here because rows are
                                        // listed only after a condition was attached.
                                        for(int siteIndex=0; siteIndex < siteLenth; siteIndex++){
                                            if ( temperature != Float.MIN_VALUE ){
                                                listAQXSites.get(siteIndex).getCurrentCondition().setTemperature(temperature);
                                            }

                                            if ( relativeHumidity != Float.MIN_VALUE ){
                                                listAQXSites.get(siteIndex).getCurrentCondition().setHumidity(relativeHumidity);
                                            }
                                        }
                                    }
                                } catch (JSONException jsonException) {
                                    //handle json parse exception
                                    LOG.error(String.format("XML.toJSONObject onFailure---%s", jsonException.toString()));
                                    if (responseBody != null && responseBody.length > 0)
                                        LOG.error(new String(responseBody, Utils.UTF8_CHARSET));

                                    // Any parse failure in the weather feed drops the already
                                    // parsed air-quality rows and sends null with RET_PARSE_ERROR.
                                    if(aqxSiteCallback != null){
                                        aqxSiteCallback.response(null, RET_PARSE_ERROR);
                                    }
                                    // Returning here keeps the RET_OK callback below from firing
                                    // after the error was reported.
                                    return;
                                } catch (Exception exception){
                                    LOG.error(String.format("XML.toJSONObject onFailure---%s", exception.toString()));
                                    if (responseBody != null && responseBody.length > 0)
                                        LOG.error(new String(responseBody, Utils.UTF8_CHARSET));

                                    if(aqxSiteCallback != null){
                                        aqxSiteCallback.response(null, RET_PARSE_ERROR);
                                    }
                                    return;
                                }

                                // Reached after a clean parse, whether or not temperature or
                                // humidity were found.
                                if(aqxSiteCallback != null){
                                    aqxSiteCallback.response(listAQXSites, RET_OK);
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // called when the request fails
                                LOG.error(String.format("onFailure---statusCode:%d,%s", statusCode, error.toString()) );
                                if (responseBody != null && responseBody.length>0)
                                    LOG.error(new String(responseBody, Utils.UTF8_CHARSET));

                                // A failed weather request also discards the air-quality rows; the
                                // status maps as in the other handlers.
                                if(aqxSiteCallback != null){
                                    aqxSiteCallback.response(null, statusCode==0 ? RET_NETWORK_ERROR : RET_INTERNAL_ERROR);
                                }
                            }
                        });

                        // the weather request reports the result
                        return;

                    } catch (JSONException jsonException) {
                        //handle json parse exception
                        LOG.error("parse json failed:" + jsonException.toString());
                        LOG.error(new String(responseBody, Utils.UTF8_CHARSET));
                    }

                    // Reached only when the site body was not a JSON array, since the success path
                    // returned after queuing the weather request.
                    if (aqxSiteCallback != null) {
                        aqxSiteCallback.response(null, RET_PARSE_ERROR);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // called when the request fails
                    LOG.error(String.format("onFailure---statusCode:%d,%s", statusCode, error.toString()));
                    if (responseBody != null && responseBody.length > 0)
                        LOG.error(new String(responseBody, Utils.UTF8_CHARSET));

                    // The first request failed, so no weather request is made.
                    if (aqxSiteCallback != null) {
                        aqxSiteCallback.response(null, statusCode == 0 ? RET_NETWORK_ERROR : RET_INTERNAL_ERROR);
                    }
                }
            });

            // True only means a request was started; the outcome comes later through the callback.
            resut = true;
        }

        return resut;
    }

    /**
     * Date-range history is not offered: no request is made, the callback is never called, and the
     * method returns false.
     */
    @Override
    public boolean getSiteHistory(Context context, final AQXSite aqxSite, String from, String to, AQXSiteHistcotyCallback aqxSiteHistoryCallback) {
        return false;
    }

    /**
     * Fetches up to count daily records of one site, newest first, and passes them as AQXCondition
     * objects to aqxSiteHistoryCallback. Returns true when the request started and false for a
     * null site. The second callback argument is the same constant string in every case, so a null
     * list is the only sign of failure.
     */
    @Override
    public boolean getSiteHistory(Context context, final AQXSite aqxSite, int count, final AQXSiteHistcotyCallback aqxSiteHistoryCallback) {
        LOG.debug("getAvailableAQXSite");

        boolean result = false;
        if (aqxSite != null) {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(1000*60);
            // For example, a count of 30 fills %d and the service returns at most 30 rows; the
            // count is not checked, so zero or a negative number is sent to the service as is.
            String url = String.format(EndPoint_AQXConditionHistory, aqxSite.getName(), count);
            client.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // called when response HTTP status is "200 OK"
                    String body = new String(responseBody, Utils.UTF8_CHARSET);
                    LOG.debug("onSuccess:" + body);

                    List<AQXCondition> listAQXConditions = null;
                    try {

                        listAQXConditions = new ArrayList<>();

                        JSONArray jsonAQXConditions = new JSONArray(body);
                        int jsonAQXConditionLength = jsonAQXConditions.length();
                        for (int jsonAQXSiteIndex = 0; jsonAQXSiteIndex < jsonAQXConditionLength; jsonAQXSiteIndex++) {
                            AQXCondition aqxCondition = new AQXCondition();
                            try {
                                JSONObject jsonAQXCondition = jsonAQXConditions.getJSONObject(jsonAQXSiteIndex);
                                // PSI and each pollutant's SubIndex key are stored in the same
                                // SO2, CO, O3, PM100, PM25 and NO2 fields that the
                                // current-condition parsers fill from the plain keys. A reader of
                                // those fields must therefore know which query produced them.
                                String key = "PSI";
                                if (jsonAQXCondition.has(key) && jsonAQXCondition.getString(key).length() > 0)
                                    aqxCondition.setPSI(Float.parseFloat(jsonAQXCondition.getString(key)));
                                key = "SO2SubIndex";
                                if (jsonAQXCondition.has(key) && jsonAQXCondition.getString(key).length() > 0)
                                    aqxCondition.setSO2(Float.parseFloat(jsonAQXCondition.getString(key)));
                                key = "COSubIndex";
                                if (jsonAQXCondition.has(key) && jsonAQXCondition.getString(key).length() > 0)
                                    aqxCondition.setCO(Float.parseFloat(jsonAQXCondition.getString(key)));
                                key = "O3SubIndex";
                                if (jsonAQXCondition.has(key) && jsonAQXCondition.getString(key).length() > 0)
                                    aqxCondition.setO3(Float.parseFloat(jsonAQXCondition.getString(key)));
                                key = "PM10SubIndex";
                                if (jsonAQXCondition.has(key) && jsonAQXCondition.getString(key).length() > 0)
                                    aqxCondition.setPM100(Float.parseFloat(jsonAQXCondition.getString(key)));
                                key = "PM2.5SubIndex";
                                if (jsonAQXCondition.has(key) && jsonAQXCondition.getString(key).length() > 0)
                                    aqxCondition.setPM25(Float.parseFloat(jsonAQXCondition.getString(key)));
                                key = "NO2SubIndex";
                                if (jsonAQXCondition.has(key) && jsonAQXCondition.getString(key).length() > 0)
                                    aqxCondition.setNO2(Float.parseFloat(jsonAQXCondition.getString(key)));

                                // MonitorDate goes into the publish-time field, and a row without
                                // it throws and is dropped; no wind, temperature or humidity is
                                // set for history.
                                aqxCondition.setPublishTime(jsonAQXCondition.getString("MonitorDate"));

                                listAQXConditions.add(aqxCondition);
                            } catch (Exception jsonExceptionSite) {
                                LOG.error("parse jsonExceptionSite failed:" + jsonExceptionSite.toString());
                            }
                        }

                        // An empty list is passed when every row failed to parse; null comes only
                        // from an unparsable body or a failed request.
                        if(aqxSiteHistoryCallback != null){
                            aqxSiteHistoryCallback.response(listAQXConditions, "");
                        }


                    } catch (JSONException jsonException) {
                        //handle json parse exception
                        LOG.error("parse json failed:" + jsonException.toString());
                        LOG.error(new String(responseBody, Utils.UTF8_CHARSET));

                        aqxSiteHistoryCallback.response(null, "");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // called when the request fails
                    LOG.error(String.format("onFailure---statusCode:%d,%s", statusCode, error.toString()));
                    if (responseBody != null && responseBody.length > 0)
                        LOG.error(new String(responseBody, Utils.UTF8_CHARSET));

                    // Network and HTTP errors are not told apart here, unlike in the site queries.
                    aqxSiteHistoryCallback.response(null, "");
                }
            });
            result = true;
        }
        return result;
    }
}
