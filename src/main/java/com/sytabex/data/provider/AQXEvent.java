/*
 * Models one event for a device identified by MAC address, and fills it with averaged air readings
 * from before and after the time it was issued. Static TypedArrays hold the event icons, names,
 * images and trend arrays that every instance shares. loadResource must run before those arrays
 * are read, and unloadResource recycles them. deleteFromDatabaseAsync removes the event's row on a
 * background task. refreshPerformance queries tblAQXHistory through AirPlanDatabaseHelper, stores
 * the result in previos or follows, and then persists the whole event.
 */
package com.sytabex.data.provider;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.sytabex.airmentor.R;
import com.sytabex.airmentor.database.AirPlanDatabase;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AQXEvent {
    private static final  String TAG = AQXEvent.class.getSimpleName();
    private final static Logger LOG = LoggerFactory.getLogger(AQXEvent.class);

    /**
     * These arrays are static and shared by all events. They stay null until loadResource obtains
     * them and return to null after unloadResource.
     */
    public static TypedArray EventTypeIcons = null;
    public static TypedArray EventTypeNames = null;
    public static TypedArray EventTypeImages = null;
    public static TypedArray EventTrendUp = null;
    public static TypedArray EventTrendDown = null;

    /**
     * Length of each comparison window, 7 * 3600 = 25200, in the same units as issueDatetime and
     * the history rows' meatureDatetime.
     */
    public static long EventPerformancePeriod = 7 * 3600;

    /**
     * Starts at -1, meaning no database id yet; refreshPerformance checks for a negative id before
     * querying.
     */
    private long   id = -1;
    private String description;
    private Bitmap photo;
    private long   updateDatetime;
    private long   createDatetime;
    private long   issueDatetime;
    private int    type;
    private String macAddress;
    /**
     * Set by refreshPerformance: previos from the window before issueDatetime, follows from the
     * window after it.
     */
    private AQXCondition previos;
    private AQXCondition follows;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getIssueDatetime() {
        return issueDatetime;
    }

    public void setIssueDatetime(long issueDatetime) {
        this.issueDatetime = issueDatetime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public long getUpdateDatetime() {
        return updateDatetime;
    }

    public void setUpdateDatetime(long updateDatetime) {
        this.updateDatetime = updateDatetime;
    }

    public long getCreateDatetime() {
        return createDatetime;
    }

    public void setCreateDatetime(long createDatetime) {
        this.createDatetime = createDatetime;
    }

    public AQXCondition getPrevios() {
        return previos;
    }

    public void setPrevios(AQXCondition previos) {
        this.previos = previos;
    }

    public AQXCondition getFollows() {
        return follows;
    }

    public void setFollows(AQXCondition follows) {
        this.follows = follows;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Returns at once; the delete runs later on an AsyncTask, and no result or error is reported
     * back to the caller.
     */
    public void deleteFromDatabaseAsync(final Context context) {

        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                LOG.info("doInBackground:doInBackground");

                AirPlanDatabase master = AirPlanDatabaseHelper.getAirPlanDatabase(context);

                SQLiteDatabase db = master.getWritableDatabase();
                List<String> whereargs = new ArrayList<String>();
                String      where = "_id=?";
                // The id is read from the enclosing event when the task runs, not when it is
                // created, so a later setId changes which row is deleted.
                whereargs.add(String.valueOf(id));
                db.delete("tblEvent", where, whereargs.toArray(new String[whereargs.size()]));
                return null;
            }
        }.execute();

    }


    /**
     * Each array is obtained only if still null, so repeated calls are harmless and keep the first
     * arrays loaded.
     */
    public static void loadResource(Context context) {
        if(EventTypeIcons == null) {
            EventTypeIcons = context.getResources().obtainTypedArray(R.array.event_icons);
        }

        if(EventTypeNames == null) {
            EventTypeNames = context.getResources().obtainTypedArray(R.array.event_type);
        }

        if(EventTypeImages == null) {
            EventTypeImages = context.getResources().obtainTypedArray(R.array.event_images);
        }

        if(EventTrendUp == null) {
            EventTrendUp = context.getResources().obtainTypedArray(R.array.event_trend_up);
        }

        if(EventTrendDown == null) {
            EventTrendDown = context.getResources().obtainTypedArray(R.array.event_trend_down);
        }

    }

    /**
     * Recycling and nulling each array lets a later loadResource obtain fresh ones; calling this
     * twice does nothing the second time.
     */
    public static void unloadResource() {
        if(EventTypeIcons != null) {
            EventTypeIcons.recycle();
            EventTypeIcons = null;
        }

        if(EventTypeNames != null) {
            EventTypeNames.recycle();
            EventTypeNames = null;
        }

        if(EventTypeImages != null) {
            EventTypeImages.recycle();
            EventTypeImages = null;
        }

        if(EventTrendUp != null) {
            EventTrendUp.recycle();
            EventTrendUp = null;
        }

        if(EventTrendDown != null) {
            EventTrendDown.recycle();
            EventTrendDown = null;
        }
    }

    /**
     * getting history data from issue date range from database
     * @param context
     * @param filter <0:before event
     *               =0:before and after event
     *               >0:after event
     */
    public void refreshPerformance(final Context context, final long filter) {

        // Returns without querying when the event has no id yet but does have a non-empty MAC
        // address.
        if(id < 0 && macAddress != null && macAddress.length() > 0) {
            return;
        }

        // A zero filter becomes two separate queries, one for each window, and each one persists
        // the event from its own callback.
        if(filter == 0) {
            // refresh data before and after the event
            refreshPerformance(context, -1);
            refreshPerformance(context, 1);
        } else {
            List<String> columns = new ArrayList<String>();
            columns.add("AVG(psi) AS psi");
            columns.add("AVG(pm25) AS pm25");
            columns.add("AVG(temperature) AS temperature");
            columns.add("AVG(pm100) AS pm100");
            columns.add("AVG(humidity) AS humidity");
            columns.add("AVG(co2) AS co2");
            columns.add("AVG(voc) AS voc");
            // Besides averaging each reading, the query keeps the latest sample time in the
            // window; the after-window callback copies it into updateDatetime.
            columns.add("MAX(meatureDatetime) AS meatureDatetime");


            List<String> whereargs = new ArrayList<String>();
            String       where     = "macAddress=?";
            whereargs.add(getMacAddress());

            // filter by date
            where += " AND meatureDatetime >= ?";
            where += " AND meatureDatetime <= ?";

            // For example, with issueDatetime 100000 a negative filter matches rows from 74800 to
            // 100000, and a positive filter matches rows from 100000 to 125200; both bounds are
            // inclusive.
            if(filter < 0) {
                whereargs.add(String.valueOf(this.issueDatetime - EventPerformancePeriod));
                whereargs.add(String.valueOf(this.issueDatetime));
            } else {
                whereargs.add(String.valueOf(this.issueDatetime));
                whereargs.add(String.valueOf(this.issueDatetime + EventPerformancePeriod));
            }

            AirPlanDatabaseHelper.asyncQuery(context, "tblAQXHistory",
                    columns.toArray(new String[columns.size()]),
                    where,
                    whereargs.toArray(new String[whereargs.size()]),
                    null,
                    null,
                    null,
                    null,
                    new AirPlanDatabaseHelper.AsyncQueryCallback() {
                    @Override
                    public void success(JSONArray rows) {

                        if(rows != null && rows.length() > 0) {
                            try {
                                // Only the first row is used, since the aggregate columns are
                                // expected to yield a single summary row.
                                JSONObject    item = rows.getJSONObject(0);
                                AQXCondition aqx  = new AQXCondition();
                                AirPlanDatabaseHelper.toObject(item, aqx);

                                // Only the before-window result is stored here; the after-window
                                // branch also moves updateDatetime forward before persisting.
                                if(filter < 0) {
                                    setPrevios(aqx);
                                    AirPlanDatabaseHelper.persistent(AQXEvent.this, context);
                                } else {
                                    setFollows(aqx);
                                    // The key is checked first so that a row without it does not
                                    // throw and skip persisting.
                                    if(item.has("meatureDatetime")) {
                                        updateDatetime = item.getLong("meatureDatetime");
                                    }

                                    AirPlanDatabaseHelper.persistent(AQXEvent.this, context);
                                }

                            } catch (JSONException ex) {
                                LOG.error("JSONException:" + ex.toString());
                            }

                        }
                    }

                    // A failed query is ignored: previos, follows and updateDatetime keep their
                    // old values and nothing is persisted.
                    @Override
                    public void failure() {

                    }
                });

        }
    }
}
