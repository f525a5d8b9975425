/*
 * Looks up place names for a coordinate through the Google Maps Geocoding web service and measures
 * great-circle distances between points. reverseGeoCoding fills the shared endpoint template,
 * sends the request asynchronously and passes the callback either a GeoResult built from political
 * address components or null. Null comes on an HTTP failure, a non-OK status, a missing results
 * key or a JSON error. getGeoDistance converts degrees with getRad and applies the haversine
 * formula on a sphere of EARTH_RADIUS; GeoPoint wraps a coordinate pair and delegates to it.
 */
package com.sytabex.airmentor.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Locale;

public class GeoService {
    private static final Logger LOG = LoggerFactory.getLogger(GeoService.class);

    public static class GeoResult {
        public String country;
        public String county;
        public String township;
    }

    public static interface ReverseGeoCodingCallback {
        public void response(GeoResult result);
    }

    /**
     * The two %f placeholders are filled in latitude-then-longitude order, so any replacement
     * template must keep that count and order.
     */
    public static String reverseGeoCoding_endpoint = "https://maps.googleapis.com/maps/api/geocode/json?language=en&latlng=%f,%f";
    private static double EARTH_RADIUS = 6378137.0;

    public static void reverseGeoCoding(final Double latitude, final Double lontigude, final ReverseGeoCodingCallback callback) {
        AsyncHttpClient client = new AsyncHttpClient();

        // Locale.US forces a dot as the decimal separator in the query. %f writes six decimals, so
        // 25.033 becomes 25.033000.
        String url = String.format(Locale.US, reverseGeoCoding_endpoint, latitude, lontigude);
        client.get(url, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonString = new String(responseBody, Utils.UTF8_CHARSET);

                LOG.debug("onSuccess:"+jsonString);
                try {
                    JSONObject resultJson = new JSONObject(jsonString);
                    // getString throws JSONException when status is absent, which ends in the null
                    // callback. Any status other than OK skips parsing entirely.
                    if (resultJson.getString("status").equalsIgnoreCase("OK")) {
                        if (resultJson.has("results")) {
                            GeoResult geoResult = new GeoResult();

                            JSONArray results = resultJson.getJSONArray("results");
                            if (results != null) {
                                int resultSize = results.length();
                                for (int i = 0; i < resultSize; i++) {
                                    JSONObject res = results.getJSONObject(i);
                                    JSONArray types = res.getJSONArray("types");
                                    if (types != null && types.length() > 0) {
                                        // Only results whose last type entry is political are
                                        // read, and a later matching result can overwrite township
                                        // or county set by an earlier one.
                                        if (types.getString(types.length() - 1).equalsIgnoreCase("political")) {
                                            //only analyze political address
                                            if (res.has("address_components")) {
                                                JSONArray addressArray = res.getJSONArray("address_components");
                                                int addressSize = addressArray.length();
                                                for (int j = 0; j < addressSize; j++) {
                                                    JSONObject addressItem = addressArray.getJSONObject(j);
                                                    JSONArray addressTypes = addressItem.getJSONArray("types");
                                                    if (addressTypes != null && addressTypes.length() > 0) {
                                                        if (addressTypes.getString(addressTypes.length() - 1).equalsIgnoreCase("political")) {
                                                            if (addressItem.has("short_name")) {
                                                                // The first type names the component's level. A
                                                                // level 2 area always replaces county, while a level
                                                                // 1 area fills it only when it is still empty, so
                                                                // the level 2 name wins whichever comes first.
                                                                String type = addressTypes.getString(0);
                                                                if (type.equalsIgnoreCase("locality")) {
                                                                    geoResult.township = addressItem.getString("short_name");
                                                                } else if (type.equalsIgnoreCase("administrative_area_level_1")) {
                                                                    if(geoResult.county==null || geoResult.county.length()==0)
                                                                        geoResult.county = addressItem.getString("short_name");
                                                                } else if (type.equalsIgnoreCase("administrative_area_level_2")) {
                                                                    geoResult.county = addressItem.getString("short_name");
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Returning here stops the null callback below from also firing. A
                                // response with no matching components still arrives as a
                                // GeoResult whose fields are null.
                                if (callback != null) callback.response(geoResult);
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                    LOG.error("parse json failt:" + e.toString());
                    LOG.error(new String(responseBody, Utils.UTF8_CHARSET));
                }
                if (callback != null) callback.response(null);
            }

            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LOG.error(String.format("onFailure---statusCode:%d,%s", statusCode, error.toString()));
                // The body is logged only when present and non-empty.
                if (responseBody != null && responseBody.length > 0)
                    LOG.error(new String(responseBody, Utils.UTF8_CHARSET));
                if (callback != null) callback.response(null);
            }
        });
    }

    static double getRad(double d) {
        // Degrees to radians, e.g. 180 gives pi.
        return d * Math.PI / 180.0;
    }


    public static class GeoPoint {
        public GeoPoint(double la, double lo) {
            latitude = la;
            longtitude = lo;
        }

        public double latitude;
        public double longtitude;

        /**
         * The result is the same in either argument order, because both coordinate differences are
         * squared.
         */
        public double getGeoDistance(GeoPoint geoPoint) {
            return GeoService.getGeoDistance(this, geoPoint);
        }
    }

    /**
     * Identical coordinates return 0 without any trigonometry. Example: (0,0) to (0,1) gives a = 0
     * and b = -pi/180, and the sign drops out after squaring. The central angle is therefore
     * pi/180, and the distance is 111319.4908.
     */
    public static double getGeoDistance(GeoPoint p0, GeoPoint p1) {//unit:meter
        double dis = 0;
        if (p0.latitude == p1.latitude && p0.longtitude == p1.longtitude) return dis;

        double radLat1 = getRad(p0.latitude);
        double radLat2 = getRad(p1.latitude);
        double a = radLat1 - radLat2;
        double b = getRad(p0.longtitude) - getRad(p1.longtitude);

        dis = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.pow(Math.sin(b / 2), 2)));
        dis = dis * EARTH_RADIUS;
        // Rounds to four decimal places. The divisor is a double, so the fraction survives:
        // 1234.56789 becomes 12345679, then 1234.5679.
        dis = Math.round(dis * 10000) / 10000.0;
        return dis;

    }
}
