/*
 * Queries a remote JSON service over HTTP for outdoor air quality, either the current condition at
 * a coordinate or the condition history of a named site. Only the coordinate overload of
 * getCurrentCondition and the from/to overload of getSiteHistory send requests; the other request
 * methods log and return false. Each request method returns at once after queuing an
 * AsyncHttpClient GET, and the parsed result or an error arrives later through the caller's
 * callback. The demo flag is read when each URL is built, and the reference list is filled once in
 * the constructor.
 */
package com.sytabex.data.provider;

import android.content.Context;
import android.net.Uri;

import com.sytabex.airmentor.R;
import com.sytabex.airmentor.util.GeoService;
import com.sytabex.airmentor.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlanAirEPA implements AQXProvider {
    private final static Logger LOG = LoggerFactory.getLogger(PlanAirEPA.class);

    public static String PROVIDER_NAME = "PlanAirEPA";
    /**
     * Latitude and longitude are cast to float and printed with six decimals, so 25.5 becomes
     * "25.500000".
     */
    private static String EndPoint_AQXCondition = "http://www.provider.example/services/queryOutdoorCondition.php?latitude=%.6f&longtitude=%.6f";
    /**
     * The three %s slots take the encoded site name and the caller's from and to strings, in that
     * order.
     */
    private static String EndPoint_AQXConditionHistory = "http://www.provider.example/services/queryOutdoorHistory.php?name=%s&from=%s&to=%s";

    /**
     * Holds the single AQXReference added by the constructor; getReference hands out this same
     * list instance.
     */
    List<AQXReference> reference = new ArrayList<>();

    /**
     * Read only while a URL is being built, so changing it affects later requests but not ones
     * already sent.
     */
    private boolean demo = false;
    boolean currentCondition = false;

    /**
     * Returns true for every input, including null.
     */
    public static boolean checkSupport(GeoService.GeoResult geoResult){
        return true;
    }

    /**
     * The context is used only to read three string resources here and is not kept.
     */
    public PlanAirEPA(Context context){
        reference.add(new AQXReference(
                context.getString(R.string.data_provider_twm),
                context.getString(R.string.data_provider_twm_url),
                context.getString(R.string.data_provider_twm_license)));
    }

    @Override
    public String getProviderName() {
        return PROVIDER_NAME;
    }

    /**
     * Returns the live field, so a caller that modifies the list changes what later callers see.
     */
    @Override
    public List<AQXReference> getReference() {
        return reference;
    }

    @Override
    public boolean getAvailableAQXSite(Context activity, AQXSiteCallback callback) {
        LOG.debug("getAvailableAQXSite");
        return false;
    }

    @Override
    public boolean getCurrentCondition(Context activity, AQXSiteCallback callback) {
        LOG.debug("getCurrentCondition");
        return false;
    }

    @Override
    public boolean getSiteCondition(Context activity, AQXSite mainSite, AQXSiteCallback callback) {
        LOG.debug("getAvailableAQXSite");
        return false;
    }

    @Override
    public boolean getSiteHistory(Context activity, AQXSite mainSite, int count, AQXSiteHistcotyCallback callback) {
        LOG.debug("getAvailableAQXSite");
        return false;
    }

    @Override
    public boolean getCurrentCondition(Context activity, double latitude, double longitude, AQXSiteCallback callback) {
        LOG.debug("getCurrentCondition");

        AsyncHttpClient client = new AsyncHttpClient();
        // Timeout of 60 * 1000 = 60000 milliseconds.
        client.setTimeout(60 * 1000);

        // Locale.ENGLISH keeps the decimal separator a dot, so a locale that prints commas cannot
        // change the query.
        String url = String.format(Locale.ENGLISH, EndPoint_AQXCondition, (float)latitude, (float)longitude);
        // Appended after formatting, as an extra query parameter.
        if ( demo )
            url += "&demo=y";

        currentCondition = true;

        client.get(url, new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            String data = new String(response, Utils.UTF8_CHARSET);
            LOG.debug("onSuccess:" + data);

            try {

                List<AQXSite> results = new ArrayList<>();

                JSONObject json = new JSONObject(data);

                // A missing "ret" key throws JSONException. The match ignores case, so "ret_ok"
                // passes, and any other value throws a plain Exception so that it takes the same
                // error path as a malformed body.
                String retCode = json.getString("ret");
                if (retCode == null || !retCode.equalsIgnoreCase("RET_OK")){
                    LOG.debug("getCurrentCondition failed:" + retCode);
                    throw new Exception();
                }

                AQXSite site = new AQXSite();
                site.setProviderName(PROVIDER_NAME);
                JSONObject jsonSite = json.getJSONObject("data");
                // Name, County, Latitude and Longitude are required, and a missing one fails the
                // whole response. SiteType is set only when present.
                site.setName(jsonSite.getString("Name"));
                site.setCounty(jsonSite.getString("County"));
                site.setLatitude((float) jsonSite.getDouble("Latitude"));
                site.setLongitude((float) jsonSite.getDouble("Longitude"));
                if (jsonSite.has("SiteType"))
                    site.setType(jsonSite.getString("SiteType"));

                    //parse condition
                    AQXCondition condition = new AQXCondition();
                    // The "condition" object and its MajorPollutant and Status keys are required.
                    JSONObject jsonCondition = jsonSite.getJSONObject("condition");
                    condition.setMajorPollutant(jsonCondition.getString("MajorPollutant"));
                    condition.setStatus(jsonCondition.getString("Status"));

                    // Each reading is set only when its key exists and its string is non-empty, so
                    // absent or "" values leave the setter uncalled. Non-numeric text such as
                    // "N/A" makes Float.parseFloat throw NumberFormatException, which the generic
                    // catch turns into RET_PARSE_ERROR for the whole response.
                    String report = "PSI";
                    if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                        condition.setPSI(Float.parseFloat(jsonCondition.getString(report)));

                    report = "SO2";
                if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                    condition.setSO2(Float.parseFloat(jsonCondition.getString(report)));

                report = "CO";
                    if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                        condition.setCO(Float.parseFloat(jsonCondition.getString(report)));

                report = "O3";
                    if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                        condition.setO3(Float.parseFloat(jsonCondition.getString(report)));

                report = "PM100";
                    if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                        condition.setPM100(Float.parseFloat(jsonCondition.getString(report)));

                report = "PM25";
                    if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                        condition.setPM25(Float.parseFloat(jsonCondition.getString(report)));

                report = "NO2";
                    if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                        condition.setNO2(Float.parseFloat(jsonCondition.getString(report)));

                    report = "WindSpeed";
                    if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                        condition.setWindSpeed(Float.parseFloat(jsonCondition.getString(report)));

                    report = "WindDirect";
                    if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                        condition.setWindDirect(Float.parseFloat(jsonCondition.getString(report)));

                    report = "Humidity";
                    if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                        condition.setHumidity(Float.parseFloat(jsonCondition.getString(report)));

                    report = "Temperature";
                    if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                        condition.setTemperature(Float.parseFloat(jsonCondition.getString(report)));

                    report = "CO2";
                    if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                        condition.setCO2(Float.parseFloat(jsonCondition.getString(report)));

                    report = "VOC";
                    if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                        condition.setVOC(Float.parseFloat(jsonCondition.getString(report)));

                // PublishTime is required and is read after all optional readings.
                condition.setPublishTime(jsonCondition.getString("PublishTime"));

                site.setCurrentCondition(condition);

                results.add(site);

                // A null callback is allowed; the request still runs and its result is dropped.
                if ( callback != null )
                    callback.response(results, RET_OK);

                // Returning here skips the error callback below, which is reached only after one
                // of the catches has run.
                return;
            } catch ( JSONException je) {
                LOG.error("parse json failed:"+je.toString());
                LOG.error(new String(response, Utils.UTF8_CHARSET));
            } catch ( Exception ex) {
                LOG.error("parse json failed:"+ex.toString());
                LOG.error(new String(response, Utils.UTF8_CHARSET));
            }

            if ( callback != null )
                callback.response(null, RET_PARSE_ERROR);

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
            // Network and HTTP failures land here rather than in onSuccess, and the raw body is
            // logged only when one was received.
            LOG.error(String.format("onFailure---statusCode:%d,%s", statusCode, throwable.toString()));
            if ( response != null && response.length > 0 )
                LOG.error(new String(response, Utils.UTF8_CHARSET));

            // 3 when no HTTP status was received, 2 otherwise
            if ( callback != null )
                callback.response(null, statusCode == 0 ? RET_NETWORK_ERROR : RET_INTERNAL_ERROR);
            return;
        }
        });

        return true;

    }

    @Override
    public boolean getSiteHistory(Context context, AQXSite site, String from, String to, AQXSiteHistcotyCallback callback) {
        if ( site == null )
            return false;

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(60 * 1000);

        // The site name is URL-encoded; the from and to strings are placed into the query exactly as given.
        String url = String.format(EndPoint_AQXConditionHistory, Uri.encode(site.getName()), from, to);
        // Added after the encoded name and dates, as in the current-condition request.
        if ( demo )
            url += "&demo=y";

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String data = new String(response, Utils.UTF8_CHARSET);
                LOG.debug("onSuccess:" + data);

                try {
                    List<AQXCondition> results = new ArrayList<>();
                    JSONObject json = new JSONObject(data);

                    // The same ret check as the current-condition parser: any value other than a
                    // case-insensitive "RET_OK" is reported through the failure callback.
                    String retCode = json.getString("ret");
                    if (retCode == null || !retCode.equalsIgnoreCase("RET_OK")){
                        LOG.debug("getCurrentCondition failed:" + retCode);
                        throw new Exception();
                    }

                    // Optional top-level key; when it is absent, the success callback receives
                    // null here.
                    String historyFrom = null;
                    if ( json.has("historyFrom") )
                        historyFrom = json.getString("historyFrom");

                    AQXSite site = new AQXSite();
                    site.setProviderName(PROVIDER_NAME);
                    // "data" must hold Name, County and a "history" array, and a missing one sends
                    // the response to the failure path.
                    JSONObject jsonSite = json.getJSONObject("data");
                    site.setName(jsonSite.getString("Name"));
                    site.setCounty(jsonSite.getString("County"));

                    // Entries are added in array order. An empty array gives an empty list that is
                    // still delivered as a success.
                    JSONArray jsonHistory = jsonSite.getJSONArray("history");
                    int length = jsonHistory.length();
                    for (int i = 0; i < length; ++i) {
                        //parse condition
                        AQXCondition condition = new AQXCondition();
                        // Each entry needs MajorPollutant, Status and PublishTime; one bad entry
                        // discards the entire list rather than returning the entries already
                        // parsed.
                        JSONObject jsonCondition = jsonHistory.getJSONObject(i);
                        condition.setMajorPollutant(jsonCondition.getString("MajorPollutant"));
                        condition.setStatus(jsonCondition.getString("Status"));

                        // Reads the same optional keys as the current-condition parser, except
                        // that CO2 and VOC are not read here.
                        String report = "PSI";
                        if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                            condition.setPSI(Float.parseFloat(jsonCondition.getString(report)));

                        report = "SO2";
                        if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                            condition.setSO2(Float.parseFloat(jsonCondition.getString(report)));

                        report = "CO";
                        if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                            condition.setCO(Float.parseFloat(jsonCondition.getString(report)));

                        report = "O3";
                        if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                            condition.setO3(Float.parseFloat(jsonCondition.getString(report)));

                        report = "PM100";
                        if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                            condition.setPM100(Float.parseFloat(jsonCondition.getString(report)));

                        report = "PM25";
                        if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                            condition.setPM25(Float.parseFloat(jsonCondition.getString(report)));

                        report = "NO2";
                        if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                            condition.setNO2(Float.parseFloat(jsonCondition.getString(report)));

                        report = "WindSpeed";
                        if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                            condition.setWindSpeed(Float.parseFloat(jsonCondition.getString(report)));

                        report = "WindDirect";
                        if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                            condition.setWindDirect(Float.parseFloat(jsonCondition.getString(report)));

                        report = "Humidity";
                        if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                            condition.setHumidity(Float.parseFloat(jsonCondition.getString(report)));

                        report = "Temperature";
                        if (jsonCondition.has(report) && jsonCondition.getString(report).length() > 0)
                            condition.setTemperature(Float.parseFloat(jsonCondition.getString(report)));

                        condition.setPublishTime(jsonCondition.getString("PublishTime"));

                        results.add(condition);
                    }

                    // results holds one AQXCondition per history entry. The site built above is
                    // not passed to the callback.
                    if ( callback != null )
                        callback.response(results,  historyFrom);

                    return;
                } catch ( JSONException je) {
                    LOG.error("parse json failed:"+je.toString());
                    LOG.error(new String(response, Utils.UTF8_CHARSET));
                } catch ( Exception ex) {
                    LOG.error("parse json failed:"+ex.toString());
                    LOG.error(new String(response, Utils.UTF8_CHARSET));
                }

                // Parse failures and non-OK ret values are reported the same way as network
                // failures: a null list and "".
                if ( callback != null )
                    callback.response(null, "");

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                LOG.error(String.format("onFailure---statusCode:%d,%s", statusCode, throwable.toString()));
                if ( response != null && response.length > 0 )
                    LOG.error(new String(response, Utils.UTF8_CHARSET));

                // Network and HTTP failures give the same null list and "" as parse failures, with
                // no separate error code.
                if ( callback != null )
                    callback.response(null,  "");
                return;
            }
        });

        return true;
    }

    @Override
    public void setDemoFlag(boolean flag) {
        demo = flag;
    }
}
