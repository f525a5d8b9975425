/*
 * Keeps one shared AirPlanDatabase for the whole process and moves air-quality data between app
 * model objects and its SQLite tables. Each public entry point except getAirPlanDatabase calls
 * init first, so the first non-null Context passed in is the one the database is built with. The
 * persistent* methods turn a site, reading, event, history record, debug reading or connection
 * status into ContentValues and write it at once on the caller's thread. persistentAsync and the
 * two asyncQuery overloads do the same kind of work on an AsyncTask and report back through small
 * callback interfaces. The toObject overloads map query rows, as a Cursor or as the JSON those
 * queries produce, back onto model objects, turning stored epoch seconds into formatted time
 * strings.
 */
package com.sytabex.airmentor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.sytabex.airmentor.util.GeoService;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXCondition;
import com.sytabex.data.provider.AQXEvent;
import com.sytabex.data.provider.AQXHistory;
import com.sytabex.data.provider.AQXSite;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirPlanDatabaseHelper {
    /**
     * Only cleanTrialData logs through this Android tag; every other error and info message in
     * this class goes through LOG.
     */
    private static final String TAG = "mAirPlanDatabase";
    static final Logger LOG = LoggerFactory.getLogger(AirPlanDatabaseHelper.class);

    /**
     * Holds the first non-null Context this class receives. It is read only when the database is
     * created, so once mAirPlanDatabase exists, contexts passed later are ignored.
     */
    private static Context mContext = null;

    /**
     * The single shared database handle. It is created lazily by init or getAirPlanDatabase, and
     * nothing in this class ever resets it to null.
     */
    private static AirPlanDatabase mAirPlanDatabase = null;

    /**
     * Does the same lazy creation as getAirPlanDatabase without returning the handle. If no
     * non-null context has been seen yet, AirPlanDatabase is constructed with a null context.
     */
    private static void init(Context context) {
        if (mAirPlanDatabase == null) {
            if (context != null)
                mContext = context;
            mAirPlanDatabase = new AirPlanDatabase(mContext);
        }
    }

    /**
     * Public accessor for the shared handle. It follows the same creation rule as init, so a
     * caller that needs the database directly gets the same instance the persistent methods write
     * to.
     */
    public static AirPlanDatabase getAirPlanDatabase(Context context) {
        if (mAirPlanDatabase == null) {
            if (context != null)
                mContext = context;
            mAirPlanDatabase = new AirPlanDatabase(mContext);
        }

        return mAirPlanDatabase;
    }

    /**
     * Upserts a monitoring site keyed on the pair (providerName, name). When a row with that pair
     * exists, it is updated by its _id. Otherwise a new row is inserted. In both cases a
     * non-positive id on the model is filled in from the database. Example: a site with id 0 that
     * matches existing row _id 7 updates row 7 and leaves the model with id 7.
     */
    public static void persistent(AQXSite aqxSite, Context context) {
        init(context);

        if (mAirPlanDatabase != null) {
            SQLiteDatabase db = mAirPlanDatabase.getWritableDatabase();
            // Looks up an existing row for this provider/name pair. Only _id is read from the
            // result, so the other projected columns only document the key.
            Cursor cursor = db.query("tblAQXSite", new String[]{"_id", "providerName", "name"},
                    "providerName=? AND name=?", new String[]{aqxSite.getProviderName(), aqxSite.getName()}, null, null, "");

            ContentValues contentValues = new ContentValues();
            // A positive model id is written as _id as well. On update, the matched row therefore
            // takes the model's id. On insert, the model's id becomes the rowid instead of an
            // automatically assigned one.
            if (aqxSite.getId() > 0) {
                contentValues.put("_id", aqxSite.getId());
            }
            contentValues.put("engName", aqxSite.getEngName());
            contentValues.put("areaName", aqxSite.getAreaName());
            contentValues.put("county", aqxSite.getCounty());
            contentValues.put("township", aqxSite.getTownship());
            contentValues.put("address", aqxSite.getAddress());
            contentValues.put("latitude", aqxSite.getLatitude());
            contentValues.put("longitude", aqxSite.getLongitude());
            contentValues.put("type", aqxSite.getType());

            // A fresh cursor sits before the first row, so this takes the first match only. Any
            // later duplicates are left untouched.
            if (cursor.moveToNext()) {
                try {
                    // The update filters by the _id found in the lookup, not by the key pair.
                    // Failures are only logged, and the model id is then left as it was.
                    db.update("tblAQXSite", contentValues, "_id=?", new String[]{String.valueOf(cursor.getInt(0))});
                    if (aqxSite.getId() <= 0)
                        aqxSite.setId(cursor.getInt(0));
                } catch (Exception e) {
                    LOG.error("insertOrThrow:" + e.toString());
                }
            } else {
                // providerName and name are added only on insert. An updated row already holds
                // exactly these values, because they were the lookup keys.
                contentValues.put("providerName", aqxSite.getProviderName());
                contentValues.put("name", aqxSite.getName());
                try {
                    // insertOrThrow returns the new rowid. When it throws, the catch below logs
                    // the error and the model keeps its old id.
                    long id = db.insertOrThrow("tblAQXSite", null, contentValues);
                    if (aqxSite.getId() <= 0)
                        aqxSite.setId(id);
                    LOG.info("Write tblAQXSite done." + String.valueOf(id));
                } catch (Exception e) {
                    LOG.error("insertOrThrow:" + e.toString());
                }
            }
            // The cursor is closed after either branch. Both write paths catch their own
            // exceptions, so reaching this line does not depend on the write succeeding.
            cursor.close();
        }
    }

    /**
     * Appends one reading to tblAQX, linked to a site through aqxSiteId. It always inserts and
     * never updates, so calling it twice with the same reading stores two rows. meatureDatetime is
     * stored in whole epoch seconds.
     */
    public static void persistent(AQXCondition aqxCondition, long aqxSiteId, String macAddress, GeoService.GeoPoint location, Context context) {
        init(context);

        if (mAirPlanDatabase != null) {
            SQLiteDatabase db = mAirPlanDatabase.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            Calendar c = Calendar.getInstance();
            Date now = c.getTime();

            // When the publish time is the empty string, the current time is stored directly.
            // Otherwise the three Utils formats are tried in order, the first one that parses
            // wins, and if none parses the current time is used. Seconds are rounded, not
            // truncated: 2499 ms becomes 2 and 2500 ms becomes 3.
            if (aqxCondition.getPublishTime() == "") {
                contentValues.put("meatureDatetime", Math.round(now.getTime() / 1000.0));
            } else {
                try {
                    contentValues.put("meatureDatetime", Math.round(Utils.ISO8601Format.parse(aqxCondition.getPublishTime()).getTime() / 1000.0));
                } catch (Exception e0) {
                    try {
                        contentValues.put("meatureDatetime", Math.round(Utils.datetimeFormat.parse(aqxCondition.getPublishTime()).getTime() / 1000.0));
                    } catch (Exception e1) {
                        try {
                            contentValues.put("meatureDatetime", Math.round(Utils.datetimeFormat_1.parse(aqxCondition.getPublishTime()).getTime() / 1000.0));
                        } catch (Exception e2) {
                            contentValues.put("meatureDatetime", Math.round(now.getTime() / 1000.0));
                        }
                    }
                }
            }

            contentValues.put("macAddress", macAddress);
            contentValues.put("aqxSite_id", aqxSiteId);
            // Coordinates default to 0 so both columns are always written. They are overwritten
            // only when a location is supplied.
            contentValues.put("latitude", 0d);
            contentValues.put("longitude", 0d);

            if (location != null) {
                contentValues.put("latitude", location.latitude);
                // GeoPoint's longitude field is named longtitude, and that is the spelling read
                // here.
                contentValues.put("longitude", location.longtitude);
            }

            // Float.MIN_VALUE, the smallest positive float and not the most negative one, marks a
            // value as not measured. Such fields are left out of the ContentValues, so the column
            // gets the table's default instead of the marker. Zero and negative values still pass
            // this != test and are written.
            if (aqxCondition.getPSI() != Float.MIN_VALUE)
                contentValues.put("psi", aqxCondition.getPSI());
            if (aqxCondition.getSO2() != Float.MIN_VALUE)
                contentValues.put("so2", aqxCondition.getSO2());
            if (aqxCondition.getCO() != Float.MIN_VALUE)
                contentValues.put("co", aqxCondition.getCO());
            if (aqxCondition.getO3() != Float.MIN_VALUE)
                contentValues.put("o3", aqxCondition.getO3());
            if (aqxCondition.getPM100() != Float.MIN_VALUE)
                contentValues.put("pm100", aqxCondition.getPM100());
            if (aqxCondition.getPM25() != Float.MIN_VALUE)
                contentValues.put("pm25", aqxCondition.getPM25());
            if (aqxCondition.getNO2() != Float.MIN_VALUE)
                contentValues.put("no2", aqxCondition.getNO2());
            if (aqxCondition.getCO2() != Float.MIN_VALUE)
                contentValues.put("co2", aqxCondition.getCO2());
            if (aqxCondition.getVOC() != Float.MIN_VALUE)
                contentValues.put("voc", aqxCondition.getVOC());
            if (aqxCondition.getTemperature() != Float.MIN_VALUE)
                contentValues.put("temperature", aqxCondition.getTemperature());
            if (aqxCondition.getHumidity() != Float.MIN_VALUE)
                contentValues.put("humidity", aqxCondition.getHumidity());
            if (aqxCondition.getBatteryLevel() != Float.MIN_VALUE)
                contentValues.put("battery", aqxCondition.getBatteryLevel());

            // Unlike the measurements, majorPollutant and status are always put, so a null on the
            // model becomes NULL in the row.
            contentValues.put("majorPollutant", aqxCondition.getMajorPollutant());
            contentValues.put("status", aqxCondition.getStatus());
            try {
                // An insert failure is only logged. The method returns normally, and the caller
                // cannot tell whether the row was stored.
                long id = db.insertOrThrow("tblAQX", null, contentValues);
                LOG.info("Write tblAQX done." + String.valueOf(id));
            } catch (Exception e) {
                LOG.error("insertOrThrow:" + e.toString());
            }
        }
    }

    /**
     * Saves an event to tblEvent. An id of 0 or more means the row exists and is updated. A
     * negative id means a new row is inserted, and the new rowid is copied back onto the event.
     * Only fields that are set are put, so on update any field left unset keeps its stored value.
     */
    public static void persistent(AQXEvent aqxEvent, Context context) {
        init(context);

        if (mAirPlanDatabase != null) {
            SQLiteDatabase db = mAirPlanDatabase.getWritableDatabase();
            Calendar c = Calendar.getInstance();
            Date now = c.getTime();

            ContentValues contentValues = new ContentValues();

            // A null or empty MAC is skipped. The same goes for a negative type, an issue time of
            // 0 or less, and a null or empty description.
            if (aqxEvent.getMacAddress() != null && aqxEvent.getMacAddress().length() > 0)
                contentValues.put("macAddress", aqxEvent.getMacAddress());
            if (aqxEvent.getType() >= 0)
                contentValues.put("type", aqxEvent.getType());
            if (aqxEvent.getIssueDatetime() > 0)
                contentValues.put("issueDatetime", aqxEvent.getIssueDatetime());
            if (aqxEvent.getDescription() != null && aqxEvent.getDescription().length() > 0) {
                contentValues.put("description", aqxEvent.getDescription());
                // An empty description is skipped by the test above, so the literal "EMPTY" (in
                // any letter case) is how a caller stores an empty description, for example to
                // clear one on update.
                if (aqxEvent.getDescription().equalsIgnoreCase("EMPTY")) {
                    contentValues.put("description", "");
                }
            }
            // The bitmap is stored as PNG bytes in a BLOB. PNG is lossless, so the quality value
            // of 100 has no effect. The JSON asyncQuery turns this BLOB into Base64, and
            // toObject(JSONObject, AQXEvent) decodes it back into a bitmap.
            if (aqxEvent.getPhoto() != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                aqxEvent.getPhoto().compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                contentValues.put("photo", byteArray);
            }
            // updateDatetime is stored in epoch seconds, and this integer division truncates: 1999
            // ms becomes 1. A caller-supplied positive value is stored as given.
            if (aqxEvent.getUpdateDatetime() > 0)
                contentValues.put("updateDatetime", aqxEvent.getUpdateDatetime());
            else
                contentValues.put("updateDatetime", now.getTime() / 1000);

            // The before-event condition fills the plain columns and the after-event condition
            // fills the _n columns. Here a value must be strictly greater than Float.MIN_VALUE, so
            // 0 and negatives, such as a temperature of -3.5, are not written. Battery level is
            // not stored for either condition.
            if (aqxEvent.getPrevios() != null) {
                AQXCondition aqxCondition = aqxEvent.getPrevios();

                if (aqxCondition.getPSI() > Float.MIN_VALUE)
                    contentValues.put("psi", aqxCondition.getPSI());
                if (aqxCondition.getSO2() > Float.MIN_VALUE)
                    contentValues.put("so2", aqxCondition.getSO2());
                if (aqxCondition.getCO() > Float.MIN_VALUE)
                    contentValues.put("co", aqxCondition.getCO());
                if (aqxCondition.getO3() > Float.MIN_VALUE)
                    contentValues.put("o3", aqxCondition.getO3());
                if (aqxCondition.getPM100() > Float.MIN_VALUE)
                    contentValues.put("pm100", aqxCondition.getPM100());
                if (aqxCondition.getPM25() > Float.MIN_VALUE)
                    contentValues.put("pm25", aqxCondition.getPM25());
                if (aqxCondition.getNO2() > Float.MIN_VALUE)
                    contentValues.put("no2", aqxCondition.getNO2());
                if (aqxCondition.getCO2() > Float.MIN_VALUE)
                    contentValues.put("co2", aqxCondition.getCO2());
                if (aqxCondition.getVOC() > Float.MIN_VALUE)
                    contentValues.put("voc", aqxCondition.getVOC());
                if (aqxCondition.getTemperature() > Float.MIN_VALUE)
                    contentValues.put("temperature", aqxCondition.getTemperature());
                if (aqxCondition.getHumidity() > Float.MIN_VALUE)
                    contentValues.put("humidity", aqxCondition.getHumidity());
            }

            if (aqxEvent.getFollows() != null) {
                AQXCondition aqxCondition = aqxEvent.getFollows();

                if (aqxCondition.getPSI() > Float.MIN_VALUE)
                    contentValues.put("psi_n", aqxCondition.getPSI());
                if (aqxCondition.getSO2() > Float.MIN_VALUE)
                    contentValues.put("so2_n", aqxCondition.getSO2());
                if (aqxCondition.getCO() > Float.MIN_VALUE)
                    contentValues.put("co_n", aqxCondition.getCO());
                if (aqxCondition.getO3() > Float.MIN_VALUE)
                    contentValues.put("o3_n", aqxCondition.getO3());
                if (aqxCondition.getPM100() > Float.MIN_VALUE)
                    contentValues.put("pm100_n", aqxCondition.getPM100());
                if (aqxCondition.getPM25() > Float.MIN_VALUE)
                    contentValues.put("pm25_n", aqxCondition.getPM25());
                if (aqxCondition.getNO2() > Float.MIN_VALUE)
                    contentValues.put("no2_n", aqxCondition.getNO2());
                if (aqxCondition.getCO2() > Float.MIN_VALUE)
                    contentValues.put("co2_n", aqxCondition.getCO2());
                if (aqxCondition.getVOC() > Float.MIN_VALUE)
                    contentValues.put("voc_n", aqxCondition.getVOC());
                if (aqxCondition.getTemperature() > Float.MIN_VALUE)
                    contentValues.put("temperature_n", aqxCondition.getTemperature());
                if (aqxCondition.getHumidity() > Float.MIN_VALUE)
                    contentValues.put("humidity_n", aqxCondition.getHumidity());
            }

            // An id of 0 counts as existing. When no row has this _id, the update changes nothing,
            // and no insert follows.
            if (aqxEvent.getId() >= 0) {
                try {
                    db.update("tblEvent", contentValues, "_id=?", new String[]{String.valueOf(aqxEvent.getId())});
                } catch (Exception e) {
                    LOG.error("insertOrThrow:" + e.toString());
                }
            } else {
                // createDatetime is set only on insert and, unlike updateDatetime, is in
                // milliseconds.
                contentValues.put("createDatetime", now.getTime());
                try {
                    long id = db.insertOrThrow("tblEvent", null, contentValues);
                    LOG.info("Write tblEvent done." + String.valueOf(id));
                    // The id is copied back only after a successful insert. On failure the event
                    // keeps its negative id, so a later call will try to insert again.
                    aqxEvent.setId(id);
                } catch (Exception e) {
                    LOG.error("insertOrThrow:" + e.toString());
                }
            }
        }
    }

    /**
     * Inserts a device history record into tblAQXHistory unless a row with the same macAddress and
     * meatureDatetime already exists. This makes replaying the same log entries idempotent. All
     * values are written unconditionally, without the Float.MIN_VALUE filtering the reading
     * writers use.
     */
    public static void persistent(AQXHistory aqxHistory, String macAddress, GeoService.GeoPoint location, Context context) {
        init(context);

        if (mAirPlanDatabase != null) {
            ContentValues contentValues = new ContentValues();
            Calendar c = Calendar.getInstance();
            Date now = c.getTime();

            // Uses the same time fallback chain as the reading writers. The resulting seconds
            // value also serves as half of the duplicate key below.
            if (aqxHistory.getPublishTime() == "") {
                contentValues.put("meatureDatetime", Math.round(now.getTime() / 1000.0));
            } else {
                try {
                    contentValues.put("meatureDatetime", Math.round(Utils.ISO8601Format.parse(aqxHistory.getPublishTime()).getTime() / 1000.0));
                } catch (Exception e0) {
                    try {
                        contentValues.put("meatureDatetime", Math.round(Utils.datetimeFormat.parse(aqxHistory.getPublishTime()).getTime() / 1000.0));
                    } catch (Exception e1) {
                        try {
                            contentValues.put("meatureDatetime", Math.round(Utils.datetimeFormat_1.parse(aqxHistory.getPublishTime()).getTime() / 1000.0));
                        } catch (Exception e2) {
                            contentValues.put("meatureDatetime", Math.round(now.getTime() / 1000.0));
                        }
                    }
                }
            }

            contentValues.put("macAddress", macAddress);
            contentValues.put("latitude", 0d);
            contentValues.put("longitude", 0d);

            if (location != null) {
                contentValues.put("latitude", location.latitude);
                contentValues.put("longitude", location.longtitude);
            }

            // Every history value, including psi and the two RTC fields, is copied as-is.
            contentValues.put("pm100", aqxHistory.getPM100());
            contentValues.put("pm25", aqxHistory.getPM25());
            contentValues.put("co2", aqxHistory.getCO2());
            contentValues.put("voc", aqxHistory.getVOC());
            contentValues.put("temperature", aqxHistory.getTemperature());
            contentValues.put("humidity", aqxHistory.getHumidity());
            contentValues.put("pm100", aqxHistory.getPM100());
            contentValues.put("deviceStatus", aqxHistory.getDeviceStatus());
            contentValues.put("userMode", aqxHistory.getUserMode());
            contentValues.put("logRTC", aqxHistory.getLogRtc());
            contentValues.put("currentRTC", aqxHistory.getCurrentRtc());
            contentValues.put("psi", aqxHistory.getPsi());
            try {
                SQLiteDatabase db;
                String whereClause;
                List<String> whereArgs = new ArrayList<String>();
                whereClause = "macAddress" + "=? AND " + "meatureDatetime" + "=?";
                whereArgs.add(macAddress);
                // The lookup uses the exact rounded seconds value that will be inserted, so the
                // duplicate check compares like with like.
                whereArgs.add(String.valueOf(contentValues.getAsLong("meatureDatetime")));

                // A readable handle is enough for the existence check. A writable one is fetched
                // only when an insert is actually needed.
                db = mAirPlanDatabase.getReadableDatabase();

                Cursor cursor = db.query("tblAQXHistory", null,
                        whereClause, whereArgs.toArray(new String[whereArgs.size()]),
                        null, null, null, null);

                // only insert when no record exists for this device and time
                int count = cursor.getCount();
                cursor.close();
                if (count <= 0) {
                    db = mAirPlanDatabase.getWritableDatabase();
                    // A failed insert throws into the outer catch, which logs the error. Nothing
                    // is reported back to the caller.
                    long id = db.insertOrThrow("tblAQXHistory", null, contentValues);
                    LOG.info("Write tblAQXHistory done." + String.valueOf(id));
                }

            } catch (Exception e) {
                LOG.error("insertOrThrow:" + e.toString());
            }
        }
    }

    /**
     * Convenience overload that stores the reading with aqxSiteId -1. cleanTrialData keeps exactly
     * the tblAQX rows with aqxSite_id -1, so readings written through this overload survive that
     * cleanup.
     */
    public static void persistent(AQXCondition aqxCondition, String macAddress, GeoService.GeoPoint location, Context context) {
        persistent(aqxCondition, -1l, macAddress, location, context);
    }

    /**
     * Writes a reading to tblAQXDebug instead of tblAQX, with the extra debugLog value and no
     * aqxSite_id. Apart from that, the time chain, coordinates and Float.MIN_VALUE filtering match
     * persistent(AQXCondition, long, ...). A null debugLog is stored as NULL.
     */
    public static void persistentDebugLog(AQXCondition aqxCondition,
                                          String macAddress,
                                          GeoService.GeoPoint location,
                                          Long debugLog,
                                          Context context
    ) {
        Log.d("persistentDebugLog", "persistentDebugLog");
        init(context);

        if (mAirPlanDatabase != null) {
            SQLiteDatabase db = mAirPlanDatabase.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            Calendar c = Calendar.getInstance();
            Date now = c.getTime();

            if (aqxCondition.getPublishTime() == "") {
                contentValues.put("meatureDatetime",
                        Math.round(now.getTime() / 1000.0));
            } else {
                try {
                    contentValues.put("meatureDatetime",
                            Math.round(Utils.ISO8601Format.parse(aqxCondition.getPublishTime()).getTime() / 1000.0));
                } catch (Exception e0) {
                    try {
                        contentValues.put("meatureDatetime",
                                Math.round(Utils.datetimeFormat.parse(aqxCondition.getPublishTime()).getTime() / 1000.0));
                    } catch (Exception e1) {
                        try {
                            contentValues.put("meatureDatetime",
                                    Math.round(Utils.datetimeFormat_1.parse(aqxCondition.getPublishTime()).getTime() / 1000.0));
                        } catch (Exception e2) {
                            contentValues.put("meatureDatetime", Math.round(now.getTime() / 1000.0));
                        }
                    }
                }
            }

            contentValues.put("macAddress", macAddress);
            contentValues.put("latitude", 0d);
            contentValues.put("longitude", 0d);

            if (location != null) {
                contentValues.put("latitude", location.latitude);
                contentValues.put("longitude", location.longtitude);
            }

            if (aqxCondition.getPSI() != Float.MIN_VALUE)
                contentValues.put("psi", aqxCondition.getPSI());
            if (aqxCondition.getSO2() != Float.MIN_VALUE)
                contentValues.put("so2", aqxCondition.getSO2());
            if (aqxCondition.getCO() != Float.MIN_VALUE)
                contentValues.put("co", aqxCondition.getCO());
            if (aqxCondition.getO3() != Float.MIN_VALUE)
                contentValues.put("o3", aqxCondition.getO3());
            if (aqxCondition.getPM100() != Float.MIN_VALUE)
                contentValues.put("pm100", aqxCondition.getPM100());
            if (aqxCondition.getPM25() != Float.MIN_VALUE)
                contentValues.put("pm25", aqxCondition.getPM25());
            if (aqxCondition.getNO2() != Float.MIN_VALUE)
                contentValues.put("no2", aqxCondition.getNO2());
            if (aqxCondition.getCO2() != Float.MIN_VALUE)
                contentValues.put("co2", aqxCondition.getCO2());
            if (aqxCondition.getVOC() != Float.MIN_VALUE)
                contentValues.put("voc", aqxCondition.getVOC());
            if (aqxCondition.getTemperature() != Float.MIN_VALUE)
                contentValues.put("temperature", aqxCondition.getTemperature());
            if (aqxCondition.getHumidity() != Float.MIN_VALUE)
                contentValues.put("humidity", aqxCondition.getHumidity());
            if (aqxCondition.getBatteryLevel() != Float.MIN_VALUE)
                contentValues.put("battery", aqxCondition.getBatteryLevel());

            contentValues.put("majorPollutant", aqxCondition.getMajorPollutant());
            contentValues.put("debugLog", debugLog);
            contentValues.put("status", aqxCondition.getStatus());
            try {
                long id = db.insertOrThrow("tblAQXDebug", null, contentValues);
                LOG.info("Write tblAQXDebug done." + String.valueOf(id));
            } catch (Exception e) {
                LOG.error("insertOrThrow:" + e.toString());
            }
        }
    }

    /**
     * Appends a connection-status event for a device, stamped with the current time in rounded
     * epoch seconds. Coordinates default to 0 unless a location is given. Failures are only
     * logged.
     */
    public static void persistentConnectStatus(String macAddress, GeoService.GeoPoint location, String connectStatus, Context context) {
        init(context);

        if (mAirPlanDatabase != null) {
            SQLiteDatabase db = mAirPlanDatabase.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            Calendar c = Calendar.getInstance();

            contentValues.put("createDatetime", Math.round(c.getTime().getTime() / 1000.0));

            contentValues.put("macAddress", macAddress);
            contentValues.put("connectStatus", connectStatus);
            contentValues.put("latitude", 0d);
            contentValues.put("longitude", 0d);

            if (location != null) {
                contentValues.put("latitude", location.latitude);
                contentValues.put("longitude", location.longtitude);
            }

            try {
                long id = db.insertOrThrow("tblConnnectStatus", null, contentValues);
                LOG.info("Write tblConnnectStatus done." + String.valueOf(id));
            } catch (Exception e) {
                LOG.error("insertOrThrow:" + e.toString());
            }
        }
    }

    /**
     * Callback for persistentAsync. AsyncTask calls onPostExecute on the main thread, so success
     * and failure run there.
     */
    public interface AsyncPersistanceCallback {
        void success();

        void failure();
    }

    /**
     * Inserts a batch of readings for one site on a background AsyncTask. The return value is true
     * as soon as the task is queued, not once the rows are written, and false only when no
     * database exists. Arguments travel through execute as varargs in the fixed order database,
     * list, site id, callback. doInBackground reads them back by index, so both places must change
     * together.
     */
    public static boolean persistentAsync(final List<AQXCondition> aqxConditions, long aqxSiteId, Context context, AsyncPersistanceCallback asyncPersistanceCallback) {
        boolean ret;
        LOG.info("persistentAsync");

        init(context);
        ret = false;
        if (mAirPlanDatabase != null) {
            new AsyncTask<Object, Void, Object[]>() {

                @Override
                protected void onPostExecute(Object[] result) {
                    // Results with fewer than two entries carry no callback, so neither success
                    // nor failure is called for them.
                    if (result != null && result.length >= 2) {
                        boolean ret = (boolean) result[0];
                        AsyncPersistanceCallback asyncPersistanceCallback = (AsyncPersistanceCallback) result[1];

                        if (asyncPersistanceCallback != null) {
                            if (ret) {
                                asyncPersistanceCallback.success();
                            } else {
                                asyncPersistanceCallback.failure();
                            }
                        }
                    }
                }


                @Override
                protected Object[] doInBackground(Object... params) {
                    Object[] ret;
                    LOG.info("persistentAsync:doInBackground");
                    // execute always passes four arguments here, so the batch branch below is the
                    // one that runs.
                    if (params.length < 3) {
                        ret = new Object[1];
                        ret[0] = false;
                        return ret;
                    } else {
                        AirPlanDatabase airPlanDatabase = (AirPlanDatabase) params[0];
                        List<AQXCondition> aqxConditions = (List<AQXCondition>) params[1];
                        Long aqxSiteId = (Long) params[2];
                        // The callback takes the round trip through the result array because
                        // doInBackground cannot use the outer method's locals by name.
                        // onPostExecute reads it back from index 1.
                        AsyncPersistanceCallback asyncPersistanceCallback = (AsyncPersistanceCallback) params[3];
                        // Only an exception outside the per-row try, such as from
                        // getWritableDatabase or a null list, reports failure. Each row is
                        // inserted on its own. A failing row is logged and skipped, and the batch
                        // still reports success, so success means the loop finished, not that
                        // every row was stored.
                        try {
                            int nCount = aqxConditions.size();
                            SQLiteDatabase db = airPlanDatabase.getWritableDatabase();

                            for (int index = 0; index < nCount; index++) {
                                AQXCondition aqxCondition = aqxConditions.get(index);
                                ContentValues contentValues = new ContentValues();
                                // The current time is taken per row, so rows without a parseable
                                // publish time can get slightly different timestamps.
                                Calendar c = Calendar.getInstance();
                                Date now = c.getTime();

                                if (aqxCondition.getPublishTime() == "") {
                                    contentValues.put("meatureDatetime", Math.round(now.getTime() / 1000.0));
                                } else {
                                    try {
                                        contentValues.put("meatureDatetime", Math.round(Utils.ISO8601Format.parse(aqxCondition.getPublishTime()).getTime() / 1000.0));
                                    } catch (Exception e0) {
                                        try {
                                            contentValues.put("meatureDatetime", Math.round(Utils.datetimeFormat.parse(aqxCondition.getPublishTime()).getTime() / 1000.0));
                                        } catch (Exception e1) {
                                            try {
                                                contentValues.put("meatureDatetime", Math.round(Utils.datetimeFormat_1.parse(aqxCondition.getPublishTime()).getTime() / 1000.0));
                                            } catch (Exception e2) {
                                                contentValues.put("meatureDatetime", Math.round(now.getTime() / 1000.0));
                                            }
                                        }
                                    }
                                }

                                // Batch rows have no device or location, so macAddress is empty
                                // and the coordinates stay 0.
                                contentValues.put("macAddress", "");
                                contentValues.put("aqxSite_id", aqxSiteId);
                                contentValues.put("latitude", 0d);
                                contentValues.put("longitude", 0d);

                                if (aqxCondition.getPSI() != Float.MIN_VALUE)
                                    contentValues.put("psi", aqxCondition.getPSI());
                                if (aqxCondition.getSO2() != Float.MIN_VALUE)
                                    contentValues.put("so2", aqxCondition.getSO2());
                                if (aqxCondition.getCO() != Float.MIN_VALUE)
                                    contentValues.put("co", aqxCondition.getCO());
                                if (aqxCondition.getO3() != Float.MIN_VALUE)
                                    contentValues.put("o3", aqxCondition.getO3());
                                if (aqxCondition.getPM100() != Float.MIN_VALUE)
                                    contentValues.put("pm100", aqxCondition.getPM100());
                                if (aqxCondition.getPM25() != Float.MIN_VALUE)
                                    contentValues.put("pm25", aqxCondition.getPM25());
                                if (aqxCondition.getNO2() != Float.MIN_VALUE)
                                    contentValues.put("no2", aqxCondition.getNO2());
                                if (aqxCondition.getCO2() != Float.MIN_VALUE)
                                    contentValues.put("co2", aqxCondition.getCO2());
                                if (aqxCondition.getVOC() != Float.MIN_VALUE)
                                    contentValues.put("voc", aqxCondition.getVOC());
                                if (aqxCondition.getTemperature() != Float.MIN_VALUE)
                                    contentValues.put("temperature", aqxCondition.getTemperature());
                                if (aqxCondition.getHumidity() != Float.MIN_VALUE)
                                    contentValues.put("humidity", aqxCondition.getHumidity());
                                if (aqxCondition.getBatteryLevel() != Float.MIN_VALUE)
                                    contentValues.put("battery", aqxCondition.getBatteryLevel());
                                contentValues.put("majorPollutant", aqxCondition.getMajorPollutant());
                                contentValues.put("status", aqxCondition.getStatus());
                                try {
                                    long id = db.insertOrThrow("tblAQX", null, contentValues);
                                    LOG.info("Write tblAQX done." + String.valueOf(id));
                                } catch (Exception e) {
                                    LOG.error("insertOrThrow:" + e.toString());
                                }
                            }
                        } catch (Exception ex) {
                            if (ex != null)
                                LOG.error("persistentAsync--Exceptioon:" + ex.toString());
                            // Indexes 2 and 3 carry the inputs along, but onPostExecute reads only
                            // indexes 0 and 1.
                            ret = new Object[4];
                            ret[0] = false;
                            ret[1] = asyncPersistanceCallback;
                            ret[2] = aqxConditions;
                            ret[3] = aqxSiteId;
                            return ret;
                        }

                        ret = new Object[4];
                        ret[0] = true;
                        ret[1] = asyncPersistanceCallback;
                        ret[2] = aqxConditions;
                        ret[3] = aqxSiteId;
                        return ret;
                    } // if (params.length < 3)
                } // doInBackground

            }.execute(mAirPlanDatabase, aqxConditions, aqxSiteId, asyncPersistanceCallback);
            // True here means only that the task was queued. The real outcome arrives through the
            // callback.
            ret = true;
        }
        return ret;
    }

    /**
     * Receives query results already converted to JSON. Each element is one row, keyed by column
     * name.
     */
    public interface AsyncQueryCallback {
        void success(JSONArray jsonArray);

        void failure();
    }

    /**
     * success hands over a live Cursor. Returning true lets the helper close it after the
     * callback. Returning false means the callback keeps the cursor and must close it itself.
     */
    public interface AsyncQueryCursorCallback {
        boolean success(Cursor cursor);

        void failure();
    }

    /**
     * Runs SQLiteDatabase.query on a background task and hands the open cursor to the callback on
     * the main thread. The ten execute arguments (database, table, columns, selection,
     * selectionArgs, groupBy, having, orderBy, limit, callback) are unpacked by index in
     * doInBackground, so their order must stay in step.
     */
    public static boolean asyncQuery(Context context, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit, AsyncQueryCursorCallback asyncQueryCallback) {
        boolean ret;
        LOG.info("asyncQuery");

        ret = false;
        init(context);
        if (mAirPlanDatabase != null) {
            new AsyncTask<Object, Void, Object[]>() {

                @Override
                protected void onPostExecute(Object[] result) {
                    if (result != null && result.length >= 2) {
                        boolean ret = (boolean) result[0];
                        AsyncQueryCursorCallback asyncQueryCallback = (AsyncQueryCursorCallback) result[1];

                        if (asyncQueryCallback != null) {
                            if (ret && result.length >= 3) {
                                Cursor cursor = (Cursor) result[2];
                                // The cursor is closed only when the callback returns true. On
                                // false, ownership stays with the callback.
                                if (asyncQueryCallback.success(cursor) && cursor != null)
                                    cursor.close();

                            } else {
                                asyncQueryCallback.failure();
                            }
                        }
                    }
                }


                @Override
                protected Object[] doInBackground(Object... params) {
                    Object[] ret;
                    LOG.info("asyncQuery:doInBackground");
                    // Ten arguments are always passed, so in practice the query branch runs.
                    if (params.length < 3) {
                        ret = new Object[3];
                        ret[0] = false;
                        return ret;
                    } else {
                        AirPlanDatabase airPlanDatabase = (AirPlanDatabase) params[0];
                        String table = (String) params[1];
                        String[] columns = (String[]) params[2];
                        String selection = (String) params[3];
                        String[] selectionArgs = (String[]) params[4];
                        String groupBy = (String) params[5];
                        String having = (String) params[6];
                        String orderBy = (String) params[7];
                        String limit = (String) params[8];
                        AsyncQueryCursorCallback asyncQueryCallback = (AsyncQueryCursorCallback) params[9];
                        try {
                            Cursor cursor;
                            SQLiteDatabase db = airPlanDatabase.getReadableDatabase();
                            // The cursor is created here on the worker thread. Android's SQLite
                            // cursors fill their row window lazily, though, so rows are read when
                            // the callback first counts or moves the cursor.
                            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

                            ret = new Object[3];
                            ret[0] = true;
                            ret[1] = asyncQueryCallback;
                            ret[2] = cursor;
                        } catch (Exception ex) {
                            if (ex != null)
                                LOG.error("asyncQuery--Exceptioon:" + ex.toString());
                            // On failure the result has no cursor entry, so onPostExecute calls
                            // failure instead of success.
                            ret = new Object[3];
                            ret[0] = false;
                            ret[1] = asyncQueryCallback;
                            return ret;
                        }
                    }
                    return ret;
                } // doInBackground

            }.execute(mAirPlanDatabase, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, asyncQueryCallback);
            ret = true;
        }
        return ret;
    }

    /**
     * Same query as the Cursor overload, but the rows are turned into a JSONArray on the worker
     * thread and the cursor is closed before returning. The callback therefore owns no database
     * resources. The execute argument order follows the same ten-slot layout.
     */
    public static boolean asyncQuery(Context context, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit, AsyncQueryCallback asyncQueryCallback) {
        boolean ret;
        LOG.info("asyncQuery");

        ret = false;
        init(context);
        if (mAirPlanDatabase != null) {
            new AsyncTask<Object, Void, Object[]>() {

                @Override
                protected void onPostExecute(Object[] result) {
                    if (result != null && result.length >= 2) {
                        boolean ret = (boolean) result[0];
                        AsyncQueryCallback asyncQueryCallback = (AsyncQueryCallback) result[1];

                        if (asyncQueryCallback != null) {
                            if (ret && result.length >= 3) {
                                JSONArray jsonArray = (JSONArray) result[2];
                                asyncQueryCallback.success(jsonArray);
                            } else {
                                asyncQueryCallback.failure();
                            }
                        }
                    }
                }


                @Override
                protected Object[] doInBackground(Object... params) {
                    Object[] ret;
                    LOG.info("asyncQuery:doInBackground");
                    if (params.length < 3) {
                        ret = new Object[1];
                        ret[0] = false;
                        return ret;
                    } else {
                        AirPlanDatabase airPlanDatabase = (AirPlanDatabase) params[0];
                        String table = (String) params[1];
                        String[] columns = (String[]) params[2];
                        String selection = (String) params[3];
                        String[] selectionArgs = (String[]) params[4];
                        String groupBy = (String) params[5];
                        String having = (String) params[6];
                        String orderBy = (String) params[7];
                        String limit = (String) params[8];
                        AsyncQueryCallback asyncQueryCallback = (AsyncQueryCallback) params[9];
                        Cursor cursor = null;
                        try {
                            JSONArray jsonArray = new JSONArray();
                            SQLiteDatabase db = airPlanDatabase.getReadableDatabase();

                            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
                            // A new cursor starts before the first row, so moveToNext lands on row
                            // one. An empty result skips the loop and yields an empty array that
                            // is still reported as success.
                            if (cursor.moveToNext()) {
                                do {
                                    JSONObject aqxObject = new JSONObject();
                                    for (int index = 0; index < cursor.getColumnCount(); index++) {
                                        try {
                                            String columnName = cursor.getColumnName(index);
                                            // Each value maps by its SQLite storage type. BLOBs
                                            // become Base64 text in Android DEFAULT mode, which
                                            // wraps long output with line breaks. REALs are read
                                            // as float and widened, so a stored 0.1 comes out as
                                            // about 0.10000000149. INTEGERs become long and TEXT
                                            // becomes String. NULL has no case, so that key is
                                            // missing from the object, and toObject's has() checks
                                            // then skip it.
                                            switch (cursor.getType(index)) {
                                                case Cursor.FIELD_TYPE_BLOB:
                                                    aqxObject.put(columnName, Base64.encodeToString(cursor.getBlob(index), Base64.DEFAULT));
                                                    break;
                                                case Cursor.FIELD_TYPE_FLOAT:
                                                    aqxObject.put(columnName, (double) cursor.getFloat(index));
                                                    break;
                                                case Cursor.FIELD_TYPE_INTEGER:
                                                    aqxObject.put(columnName, cursor.getLong(index));
                                                    break;
                                                case Cursor.FIELD_TYPE_STRING:
                                                    aqxObject.put(columnName, cursor.getString(index));
                                                    break;
                                            }
                                        } catch (Exception e) {
                                            LOG.error("asyncQuery:" + e.toString());
                                        }
                                    }
                                    jsonArray.put(aqxObject);
                                } while (cursor.moveToNext());
                            }

                            ret = new Object[3];
                            ret[0] = true;
                            ret[1] = asyncQueryCallback;
                            ret[2] = jsonArray;
                        } catch (Exception ex) {
                            if (ex != null)
                                LOG.error("asyncQuery--Exceptioon:" + ex.toString());
                            ret = new Object[3];
                            ret[0] = false;
                            ret[1] = asyncQueryCallback;
                            return ret;
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                    }
                    return ret;
                } // doInBackground

            }.execute(mAirPlanDatabase, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, asyncQueryCallback);
            ret = true;
        }
        return ret;
    }


    /**
     * Copies only the keys present in the JSON onto the site, so missing keys leave the model's
     * values untouched. A JSONException, such as a non-numeric latitude, stops the copy, but the
     * fields set before it remain set. Coordinates are narrowed from double to float.
     */
    public static void toObject(JSONObject jsonObject, AQXSite aqxSite) {
        try {
            if (jsonObject.has("_id"))
                aqxSite.setId(jsonObject.getLong("_id"));

            if (jsonObject.has("providerName"))
                aqxSite.setProviderName(jsonObject.getString("providerName"));

            if (jsonObject.has("name"))
                aqxSite.setName(jsonObject.getString("name"));

            if (jsonObject.has("engName"))
                aqxSite.setEngName(jsonObject.getString("engName"));

            if (jsonObject.has("areaName"))
                aqxSite.setAreaName(jsonObject.getString("areaName"));

            if (jsonObject.has("township"))
                aqxSite.setTownship(jsonObject.getString("township"));

            if (jsonObject.has("latitude"))
                aqxSite.setLatitude((float) jsonObject.getDouble("latitude"));

            if (jsonObject.has("longitude"))
                aqxSite.setLongitude((float) jsonObject.getDouble("longitude"));

            if (jsonObject.has("type"))
                aqxSite.setType(jsonObject.getString("type"));

            if (jsonObject.has("address"))
                aqxSite.setAddress(jsonObject.getString("address"));

            if (jsonObject.has("county"))
                aqxSite.setCounty(jsonObject.getString("county"));
        } catch (JSONException e) {
            LOG.error("toObject:AQXSite -- error:" + e.toString());
        }
    }

    /**
     * Reads the cursor's current row into a history object, so the caller must position the cursor
     * first. Columns are looked up by name, and any that are not in the projection (index -1) are
     * skipped. Any exception stops the copy partway and is only logged.
     */
    public static void toObject(Cursor cursor, AQXHistory aqxHistory) {
        try {
            int nIndex = cursor.getColumnIndex("macAddress");
            if (nIndex >= 0)
                aqxHistory.setMacAddress(cursor.getString(nIndex));

            nIndex = cursor.getColumnIndex("deviceStatus");
            if (nIndex >= 0)
                aqxHistory.setDeviceStatus(cursor.getFloat(nIndex));

            nIndex = cursor.getColumnIndex("userMode");
            if (nIndex >= 0)
                aqxHistory.setUserMode(cursor.getLong(nIndex));

            // Stored seconds are multiplied by 1000 to get milliseconds before formatting, so a
            // stored 90 becomes 90000 ms and is shown as a datetimeFormat string.
            nIndex = cursor.getColumnIndex("meatureDatetime");
            if (nIndex >= 0) {
                Date issue = new Date();
                issue.setTime(cursor.getLong(nIndex) * 1000);
                aqxHistory.setPublishTime(Utils.datetimeFormat.format(issue));
            }

            nIndex = cursor.getColumnIndex("logRTC");
            // The RTC values are read as double and cast to long, which drops any fractional part,
            // for example 12.9 to 12.
            if (nIndex >= 0)
                aqxHistory.setLogRtc((long) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("currentRTC");
            if (nIndex >= 0)
                aqxHistory.setCurrentRtc((long) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("pm100");
            if (nIndex >= 0)
                aqxHistory.setPM100((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("pm25");
            if (nIndex >= 0)
                aqxHistory.setPM25((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("co2");
            if (nIndex >= 0)
                aqxHistory.setCO2((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("temperature");
            if (nIndex >= 0)
                aqxHistory.setTemperature((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("humidity");
            if (nIndex >= 0)
                aqxHistory.setHumidity((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("voc");
            if (nIndex >= 0)
                aqxHistory.setVOC((float) cursor.getDouble(nIndex));

        } catch (Exception e) {
            LOG.error("toObject:AQXSite -- error:" + e.toString());
        }
    }

    /**
     * JSON counterpart of the Cursor reader above, taking keys such as those produced by the JSON
     * asyncQuery. userMode and the RTC values go through getDouble and a cast, so a JSON 3.9
     * becomes 3. A JSONException stops the copy partway.
     */
    public static void toObject(JSONObject jsonObject, AQXHistory aqxHistory) {
        try {
            if (jsonObject.has("macAddress"))
                aqxHistory.setMacAddress(jsonObject.getString("macAddress"));

            if (jsonObject.has("deviceStatus"))
                aqxHistory.setDeviceStatus((float) jsonObject.getDouble("deviceStatus"));

            if (jsonObject.has("userMode"))
                aqxHistory.setUserMode((long) jsonObject.getDouble("userMode"));

            // getLong accepts numbers or numeric strings. The seconds are scaled to milliseconds
            // and formatted the same way as in the Cursor version.
            if (jsonObject.has("meatureDatetime")) {
                Date issue = new Date();
                issue.setTime(jsonObject.getLong("meatureDatetime") * 1000);
                aqxHistory.setPublishTime(Utils.datetimeFormat.format(issue));
            }

            if (jsonObject.has("logRTC"))
                aqxHistory.setLogRtc((long) jsonObject.getDouble("logRTC"));

            if (jsonObject.has("currentRTC"))
                aqxHistory.setCurrentRtc((long) jsonObject.getDouble("currentRTC"));

            if (jsonObject.has("pm100"))
                aqxHistory.setPM100((float) jsonObject.getDouble("pm100"));

            if (jsonObject.has("pm25"))
                aqxHistory.setPM25((float) jsonObject.getDouble("pm25"));

            if (jsonObject.has("co2"))
                aqxHistory.setCO2((float) jsonObject.getDouble("co2"));

            if (jsonObject.has("temperature"))
                aqxHistory.setTemperature((float) jsonObject.getDouble("temperature"));

            if (jsonObject.has("humidity"))
                aqxHistory.setHumidity((float) jsonObject.getDouble("humidity"));

            if (jsonObject.has("voc"))
                aqxHistory.setVOC((float) jsonObject.getDouble("voc"));

        } catch (JSONException e) {
            LOG.error("toObject:AQXSite -- error:" + e.toString());
        }
    }


    /**
     * Reads the cursor's current row into a reading. Absent columns are skipped and errors stop
     * the copy partway. The order matters: publishTime is set first and then overwritten by
     * meatureDatetime when that column exists, so tblAQX rows, which have only meatureDatetime,
     * still end up with a publish time.
     */
    public static void toObject(Cursor cursor, AQXCondition aqxCondition) {
        try {
            int nIndex = cursor.getColumnIndex("psi");
            if (nIndex >= 0)
                aqxCondition.setPSI((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("so2");
            if (nIndex >= 0)
                aqxCondition.setSO2((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("co");
            if (nIndex >= 0)
                aqxCondition.setCO((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("o3");
            if (nIndex >= 0)
                aqxCondition.setO3((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("pm100");
            if (nIndex >= 0)
                aqxCondition.setPM100((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("pm25");
            if (nIndex >= 0)
                aqxCondition.setPM25((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("no2");
            if (nIndex >= 0)
                aqxCondition.setNO2((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("windSpeed");
            if (nIndex >= 0)
                aqxCondition.setWindSpeed((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("windDirect");
            if (nIndex >= 0)
                aqxCondition.setWindDirect((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("co2");
            if (nIndex >= 0)
                aqxCondition.setCO2((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("voc");
            if (nIndex >= 0)
                aqxCondition.setVOC((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("temperature");
            if (nIndex >= 0)
                aqxCondition.setTemperature((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("humidity");
            if (nIndex >= 0)
                aqxCondition.setHumidity((float) cursor.getDouble(nIndex));

            nIndex = cursor.getColumnIndex("publishTime");
            if (nIndex >= 0)
                aqxCondition.setPublishTime(cursor.getString(nIndex));

            nIndex = cursor.getColumnIndex("status");
            if (nIndex >= 0)
                aqxCondition.setStatus(cursor.getString(nIndex));

            nIndex = cursor.getColumnIndex("majorPollutant");
            if (nIndex >= 0)
                aqxCondition.setMajorPollutant(cursor.getString(nIndex));

            nIndex = cursor.getColumnIndex("aqxSite_id");
            if (nIndex >= 0)
                aqxCondition.setAqxSiteId(cursor.getLong(nIndex));

            // The raw battery value goes to the double tag, and the level is truncated to short:
            // 87.6 gives a tag of 87.6 and a level of 87.
            nIndex = cursor.getColumnIndex("battery");
            if (nIndex >= 0) {
                aqxCondition.setDoubleTag(cursor.getDouble(nIndex));
                aqxCondition.setBatteryLevel((short) cursor.getDouble(nIndex));
            }

            // Comes after publishTime on purpose, so the epoch-seconds column wins whenever both
            // are present.
            nIndex = cursor.getColumnIndex("meatureDatetime");
            if (nIndex >= 0) {
                Date issue = new Date();
                issue.setTime(cursor.getLong(nIndex) * 1000);
                aqxCondition.setPublishTime(Utils.datetimeFormat.format(issue));
            }

        } catch (Exception e) {
            LOG.error("toObject:AQXSite -- error:" + e.toString());
        }
    }

    /**
     * JSON counterpart of the Cursor reader above, with the same fields in the same order.
     * meatureDatetime, when present, therefore also overrides publishTime here. A JSONException
     * stops the copy partway and is logged.
     */
    public static void toObject(JSONObject jsonObject, AQXCondition aqxCondition) {
        try {
            if (jsonObject.has("psi"))
                aqxCondition.setPSI((float) jsonObject.getDouble("psi"));

            if (jsonObject.has("so2"))
                aqxCondition.setSO2((float) jsonObject.getDouble("so2"));

            if (jsonObject.has("co"))
                aqxCondition.setCO((float) jsonObject.getDouble("co"));

            if (jsonObject.has("o3"))
                aqxCondition.setO3((float) jsonObject.getDouble("o3"));

            if (jsonObject.has("pm100"))
                aqxCondition.setPM100((float) jsonObject.getDouble("pm100"));

            if (jsonObject.has("pm25"))
                aqxCondition.setPM25((float) jsonObject.getDouble("pm25"));

            if (jsonObject.has("no2"))
                aqxCondition.setNO2((float) jsonObject.getDouble("no2"));

            if (jsonObject.has("windSpeed"))
                aqxCondition.setWindSpeed((float) jsonObject.getDouble("windSpeed"));

            if (jsonObject.has("windDirect"))
                aqxCondition.setWindDirect((float) jsonObject.getDouble("windDirect"));

            if (jsonObject.has("co2"))
                aqxCondition.setCO2((float) jsonObject.getDouble("co2"));

            if (jsonObject.has("voc"))
                aqxCondition.setVOC((float) jsonObject.getDouble("voc"));

            if (jsonObject.has("temperature"))
                aqxCondition.setTemperature((float) jsonObject.getDouble("temperature"));

            if (jsonObject.has("humidity"))
                aqxCondition.setHumidity((float) jsonObject.getDouble("humidity"));

            if (jsonObject.has("publishTime"))
                aqxCondition.setPublishTime(jsonObject.getString("publishTime"));

            if (jsonObject.has("status"))
                aqxCondition.setStatus(jsonObject.getString("status"));

            if (jsonObject.has("majorPollutant"))
                aqxCondition.setMajorPollutant(jsonObject.getString("majorPollutant"));

            if (jsonObject.has("aqxSite_id"))
                aqxCondition.setAqxSiteId(jsonObject.getLong("aqxSite_id"));

            // As in the Cursor version, the exact value goes to the double tag and the truncated
            // value to the short battery level.
            if (jsonObject.has("battery")) {
                aqxCondition.setDoubleTag(jsonObject.getDouble("battery"));
                aqxCondition.setBatteryLevel((short) jsonObject.getDouble("battery"));
            }

            if (jsonObject.has("meatureDatetime")) {
                Date issue = new Date();
                issue.setTime(jsonObject.getLong("meatureDatetime") * 1000);
                aqxCondition.setPublishTime(Utils.datetimeFormat.format(issue));
            }

        } catch (JSONException e) {
            LOG.error("toObject:AQXSite -- error:" + e.toString());
        }
    }

    /**
     * Builds the "?" list for a SQL IN clause: 3 gives "?,?,?". The builder's capacity of 2n-1 (5
     * for n = 3) matches the result length exactly. A length below 1 still returns a single "?",
     * so the clause is never empty but then needs one argument.
     */
    public static String makePlaceholders(int len) {
        if (len < 1) {
            return "?";
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Deletes, synchronously on the caller's thread, every tblAQX row whose aqxSite_id is not -1.
     * Rows from the -1 overload of persistent are kept. Under SQL comparison rules a NULL
     * aqxSite_id makes the test unknown, so such rows are kept as well. Errors are logged through
     * the Android log, not LOG.
     */
    public static void cleanTrialData(Context context) {
        LOG.info("asyncQuery");

        init(context);
        if (mAirPlanDatabase != null) {
            SQLiteDatabase db = mAirPlanDatabase.getWritableDatabase();
            try {
                db.execSQL("DELETE FROM tblAQX WHERE aqxSite_id <> -1");
            } catch (Exception e) {
                Log.e(TAG, "execSQL:" + e.toString());
            }
        }
    }

    /**
     * Copies an event from JSON, such as a tblEvent row from the JSON asyncQuery, onto an
     * AQXEvent. Present keys only are applied.
     */
    public static void toObject(JSONObject jsonObject, AQXEvent aqxEvent) {
        try {
            if (jsonObject.has("_id"))
                aqxEvent.setId(jsonObject.getLong("_id"));

            if (jsonObject.has("type"))
                aqxEvent.setType(jsonObject.getInt("type"));

            if (jsonObject.has("macAddress"))
                aqxEvent.setMacAddress(jsonObject.getString("macAddress"));

            // issueDatetime is first read as a UTC datetime string and converted to rounded epoch
            // seconds. If that parse fails, the value is read as a number. Example: a stored 1234
            // fails the date parse, and getLong then yields 1234.
            if (jsonObject.has("issueDatetime")) {
                try {
                    aqxEvent.setIssueDatetime(Math.round(Utils.datetimeFormat_UTC.parse(jsonObject.getString("issueDatetime")).getTime() / 1000.0));
                } catch (Exception ex) {
                    aqxEvent.setIssueDatetime(jsonObject.getLong("issueDatetime"));
                }
            }

            if (jsonObject.has("description"))
                aqxEvent.setDescription((jsonObject.getString("description")));

            if (jsonObject.has("photo")) {
                String strPhoto = jsonObject.getString("photo");
                if (strPhoto != null && strPhoto.length() > 0) {
                    // Malformed input throws IllegalArgumentException, which the final catch logs.
                    byte[] bitmapBinary = Base64.decode(jsonObject.getString("photo"), Base64.DEFAULT);
                    if (bitmapBinary != null && bitmapBinary.length > 0) {
                        // BitmapFactory.decodeByteArray returns null for bytes it cannot decode,
                        // and that null is set as the photo.
                        aqxEvent.setPhoto(BitmapFactory.decodeByteArray(bitmapBinary, 0, bitmapBinary.length));
                    }
                }
            }

        } catch (JSONException e) {
            LOG.error("AQXEvent -- error:" + e.toString());
        } catch (Exception e) {
            LOG.error("AQXEvent -- error:" + e.toString());
        }
    }

}
