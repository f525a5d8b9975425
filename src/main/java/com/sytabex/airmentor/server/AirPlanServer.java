package com.sytabex.airmentor.server;

import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sytabex.airmentor.database.AirEvent;
import com.sytabex.airmentor.database.KnowledgeCategory;
import com.sytabex.airmentor.database.KnowledgeDocument;
import com.sytabex.airmentor.database.ServerMessage;
import com.sytabex.airmentor.util.GeoService;
import com.sytabex.airmentor.util.Messages;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXCondition;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Date;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's access to the vendor's cloud: the shared HTTP client, the JSON records the service
 * uploads, the live-reading post and the message and knowledge-center downloads. Every answer is
 * a JSON object whose "ret" is AirPlanServerRet.OK on success. Datetimes are sent as
 * Utils.datetimeFormat_UTC text.
 */
public class AirPlanServer {
    private static final Logger LOG = LoggerFactory.getLogger(AirPlanServer.class);

    public static final Charset UTF8_CHARSET = Utils.UTF8_CHARSET;

    /**
     * GET. Answer: {"ret":"RET_OK","messages":[{"id":1,"type":"..","title":"..",
     * "contentType":"webview"|"html","contentData":"<url or html>","devices":0,"topics":0,
     * "status":"y","read":"n","overdueDatetime":"<ISO8601Format>","publishDatetime":"<ISO8601Format>"}]}
     * (ServerMessage.loadFromServer).
     */
    private static final String EndPoint_ServerMessages = "https://www.sensorcloud.example/services/queryServerMessages.php";
    /**
     * GET. Answer: {"ret":"RET_OK","categories":[{"id":1,"parent_id":-1,"title":"..",
     * "description":"..","orderIndex":1,"status":"y"}]} (KnowledgeCategory.loadFromServer; parent_id
     * -1 is the root).
     */
    private static final String EndPoint_KnowledgeCategories = "https://www.sensorcloud.example/services/queryKnowledgeCategories.php";
    /**
     * GET. Answer: {"ret":"RET_OK","documents":[{"id":1,"category_id":1,"title":"..","attribute":"..",
     * "description":"..","orderIndex":1,"status":"y","creatorName":"..","binaryType":"..",
     * "binaryData":{"data":{"path":"<url>"},"thumbnail":{"n":{"path":"<url>"}}}}]}
     * (KnowledgeDocument.loadFromServer).
     */
    private static final String EndPoint_KnowledgeDocuments = "https://www.sensorcloud.example/services/queryKnowledgeDocuments.php";
    /**
     * GET. Answer: {"ret":"RET_OK","airEvents":[{"id":1,"category_id":1,"type":"..","title":"..",
     * "description":"..","orderIndex":1,"status":"y","creatorName":"..","binaryType":"..",
     * "binaryData":{"data":{"path":"<url>"},"thumbnail":{"n":{"path":"<url>"}}},"score":0,
     * "pmScore":0,"vocScore":0,"co2Score":0,"temperatureScore":0,"humidityScore":0}]}
     * (AirEvent.loadFromServer).
     */
    private static final String EndPoint_AirEvents = "https://www.sensorcloud.example/services/queryAirEvents.php";
    /**
     * POST json=[one record shaped like toRecordJSON]. Answer: {"ret":"RET_OK"}.
     */
    private static final String EndPoint_SensorData = "https://www.sensorcloud.example/services/pushSensorData.php";

    private static final int TIMEOUT = 60 * 1000;

    private static AsyncHttpClient mAsyncHttpClient = null;
    private static SecureRandom mRandom = new SecureRandom();

    public static class AirPlanServerRet {
        public static final String OK = "RET_OK";
    }

    /**
     * Takes one item of an answer's list and stores it.
     */
    private interface ItemLoader {
        void load(JSONObject item) throws JSONException;
    }

    /**
     * One client shared by all callers.
     */
    public static synchronized AsyncHttpClient getServer(Context context) {
        if (mAsyncHttpClient == null) {
            mAsyncHttpClient = new AsyncHttpClient();
            mAsyncHttpClient.setTimeout(TIMEOUT);
        }
        return mAsyncHttpClient;
    }

    /**
     * A random id that tags one request in the log.
     */
    public static String nextSessionId() {
        return new BigInteger(130, mRandom).toString(32);
    }

    /**
     * A tblAQX row as posted to pushAQXConditions.php: macAddress, meatureDatetime, latitude,
     * longitude, the readings present in the row (psi, so2, co, o3, pm100, pm25, no2, co2,
     * temperature, humidity, voc, battery) and status and majorPollutant.
     */
    public static JSONObject toRecordJSON(JSONObject row) throws JSONException {
        JSONObject record = new JSONObject();
        copy(row, record, "macAddress", "latitude", "longitude",
                "psi", "so2", "co", "o3", "pm100", "pm25", "no2", "co2", "temperature", "humidity", "voc", "battery",
                "status", "majorPollutant");
        putDatetime(row, record, "meatureDatetime");
        return record;
    }

    /**
     * A tblConnnectStatus row as posted to pushConnectStatus.php: macAddress, connectStatus,
     * latitude, longitude and createDatetime.
     */
    public static JSONObject toConnectStatusJSON(JSONObject row) throws JSONException {
        JSONObject record = new JSONObject();
        copy(row, record, "macAddress", "connectStatus", "latitude", "longitude");
        putDatetime(row, record, "createDatetime");
        return record;
    }

    /**
     * A tblEvent row as posted to pushUserEvent.php, in the form AirPlanDatabaseHelper.toObject
     * reads back: issueDatetime as text and photo as Base64, plus the readings before (psi..voc)
     * and after (psi_n..voc_n) and updateDatetime and createDatetime as text.
     */
    public static JSONObject toUserEventJSON(JSONObject row) throws JSONException {
        JSONObject event = new JSONObject();
        // asyncQuery hands the photo BLOB over as Base64 text
        copy(row, event, "_id", "type", "macAddress", "description", "photo",
                "psi", "so2", "co", "o3", "pm100", "pm25", "no2", "co2", "temperature", "humidity", "voc",
                "psi_n", "so2_n", "co_n", "o3_n", "pm100_n", "pm25_n", "no2_n", "co2_n", "temperature_n", "humidity_n", "voc_n");
        putDatetime(row, event, "issueDatetime");
        putDatetime(row, event, "updateDatetime");
        // tblEvent keeps createDatetime in milliseconds
        if (row.has("createDatetime"))
            event.put("createDatetime", Utils.datetimeFormat_UTC.format(new Date(row.getLong("createDatetime"))));
        return event;
    }

    /**
     * Posts one live reading with the place it was taken. Readings not taken are left out.
     */
    public static void sendSensorData(Context context, String macAddress, AQXCondition aqxCondition, GeoService.GeoPoint geoPoint) {
        JSONArray records = new JSONArray();
        try {
            JSONObject record = new JSONObject();
            record.put("macAddress", macAddress);
            record.put("meatureDatetime", Utils.datetimeFormat_UTC.format(new Date(aqxCondition.getPublishTimeTick())));
            record.put("latitude", geoPoint.latitude);
            record.put("longitude", geoPoint.longtitude);
            putReading(record, "psi", aqxCondition.getPSI());
            putReading(record, "pm100", aqxCondition.getPM100());
            putReading(record, "pm25", aqxCondition.getPM25());
            putReading(record, "co2", aqxCondition.getCO2());
            putReading(record, "temperature", aqxCondition.getTemperature());
            putReading(record, "humidity", aqxCondition.getHumidity());
            putReading(record, "voc", aqxCondition.getVOC());
            record.put("battery", aqxCondition.getBatteryLevel());
            records.put(record);
        } catch (JSONException e) {
            LOG.error("sendSensorData:" + e.toString());
            return;
        }

        RequestParams params = new RequestParams();
        params.add("json", records.toString());
        final String strSerial = nextSessionId();
        LOG.info("sendSensorData:" + macAddress + "," + strSerial);
        getServer(context).post(EndPoint_SensorData, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String ret = new JSONObject(new String(responseBody, UTF8_CHARSET)).getString("ret");
                    if (!ret.equalsIgnoreCase(AirPlanServerRet.OK)) {
                        LOG.error("sendSensorData " + strSerial + " ret:" + ret);
                    }
                } catch (JSONException e) {
                    LOG.error("sendSensorData " + strSerial + " parse failed:" + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LOG.error(String.format("sendSensorData onFailure %s:statusCode:%d,%s", strSerial, statusCode, String.valueOf(error)));
            }
        });
    }

    /**
     * Stores the server's messages in tblMessages, then broadcasts SYNC_MESSAGES_FROM_SERVER.
     */
    public static void syncMessagesFromServer(final Context context) {
        syncList(context, EndPoint_ServerMessages, "messages", new ItemLoader() {
            @Override
            public void load(JSONObject item) throws JSONException {
                ServerMessage.loadFromServer(item).persistance(context);
            }
        }, new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent(Messages.SYNC_MESSAGES_FROM_SERVER));
            }
        }, null);
    }

    /**
     * Stores categories, then documents, then air events, and broadcasts
     * SYNC_KNOWLEDGE_FROM_SERVER. If a request fails or its answer is not usable, the rest is
     * skipped and SYNC_NO_NETWORK_AVAILABLE is broadcast instead.
     */
    public static void syncKnowledgeCenterFromServer(final Context context) {
        final Runnable noNetwork = new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent(Messages.SYNC_NO_NETWORK_AVAILABLE));
            }
        };
        final Runnable airEvents = new Runnable() {
            @Override
            public void run() {
                syncList(context, EndPoint_AirEvents, "airEvents", new ItemLoader() {
                    @Override
                    public void load(JSONObject item) throws JSONException {
                        AirEvent.loadFromServer(item).persistance(context);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        context.sendBroadcast(new Intent(Messages.SYNC_KNOWLEDGE_FROM_SERVER));
                    }
                }, noNetwork);
            }
        };
        final Runnable documents = new Runnable() {
            @Override
            public void run() {
                syncList(context, EndPoint_KnowledgeDocuments, "documents", new ItemLoader() {
                    @Override
                    public void load(JSONObject item) throws JSONException {
                        KnowledgeDocument.loadFromServer(item).persistance(context);
                    }
                }, airEvents, noNetwork);
            }
        };
        syncList(context, EndPoint_KnowledgeCategories, "categories", new ItemLoader() {
            @Override
            public void load(JSONObject item) throws JSONException {
                KnowledgeCategory.loadFromServer(item).persistance(context);
            }
        }, documents, noNetwork);
    }

    /**
     * GETs url and hands each element of the answer's listName array to loader; an element that
     * fails is skipped. Then runs onDone, or onFailure (if not null) when the request fails, "ret"
     * is not OK or the answer cannot be read.
     */
    private static void syncList(Context context, final String url, final String listName, final ItemLoader loader,
                                 final Runnable onDone, final Runnable onFailure) {
        final String strSerial = nextSessionId();
        LOG.info("sync " + listName + ":" + strSerial);
        getServer(context).get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject rootJSONObject = new JSONObject(new String(responseBody, UTF8_CHARSET));
                    String ret = rootJSONObject.getString("ret");
                    if (!ret.equalsIgnoreCase(AirPlanServerRet.OK)) {
                        LOG.error("sync " + listName + " " + strSerial + " ret:" + ret);
                        if (onFailure != null)
                            onFailure.run();
                        return;
                    }

                    JSONArray items = rootJSONObject.getJSONArray(listName);
                    int length = items.length();
                    for (int i = 0; i < length; i++) {
                        try {
                            loader.load(items.getJSONObject(i));
                        } catch (JSONException e) {
                            LOG.error("sync " + listName + " item " + i + ":" + e.toString());
                        }
                    }
                } catch (JSONException e) {
                    LOG.error("sync " + listName + " " + strSerial + " parse failed:" + e.toString());
                    if (onFailure != null)
                        onFailure.run();
                    return;
                }
                onDone.run();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LOG.error(String.format("sync %s onFailure %s:statusCode:%d,%s", listName, strSerial, statusCode, String.valueOf(error)));
                if (onFailure != null)
                    onFailure.run();
            }
        });
    }

    private static void copy(JSONObject from, JSONObject to, String... keys) throws JSONException {
        for (String key : keys) {
            if (from.has(key))
                to.put(key, from.get(key));
        }
    }

    /**
     * Epoch seconds in the row become Utils.datetimeFormat_UTC text.
     */
    private static void putDatetime(JSONObject from, JSONObject to, String key) throws JSONException {
        if (from.has(key))
            to.put(key, Utils.datetimeFormat_UTC.format(new Date(from.getLong(key) * 1000)));
    }

    private static void putReading(JSONObject to, String key, float value) throws JSONException {
        if (value != Float.MIN_VALUE)
            to.put(key, value);
    }
}
