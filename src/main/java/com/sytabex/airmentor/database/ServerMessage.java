/*
 * Maps one message between two JSON shapes and a row of the SQLite table tblMessages.
 * loadFromServer reads the server's shape, keyed by id with ISO 8601 date strings.
 * loadFromDatabase reads a row already turned into JSON, keyed by _id with dates as whole seconds
 * since the epoch. persistance writes the fields as an insert or an update, while the two
 * set...AndPersistance methods change one column of an existing row. Dates are Date objects in
 * memory, -1 in the table when absent, and null again when a stored value is zero or below.
 */
package com.sytabex.airmentor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sytabex.airmentor.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerMessage{
    private static final String TAG = "ServerMessage";
    private static final Logger LOG = LoggerFactory.getLogger(ServerMessage.class);

    private int id;
    private String type;
    private String title;
    private String contentType;
    private String contentData;
    private int devices;
    private int topics;
    /**
     * Compared with "y" by getUnreadCount and with "x" by persistance, which keeps a stored "x" on
     * update.
     */
    private String status;
    /**
     * A null date is written as -1 and read back as null, since loadFromDatabase turns any value
     * of zero or below into null.
     */
    private Date overdueDatetime;
    private Date publishDatetime;
    /**
     * Defaults to "n", the value getUnreadCount treats as unread, so a message whose JSON has no
     * read key starts unread.
     */
    private String read = "n";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentData() {
        return contentData;
    }

    public void setContentData(String contentData) {
        this.contentData = contentData;
    }

    public int getDevices() {
        return devices;
    }

    public void setDevices(int devices) {
        this.devices = devices;
    }

    public int getTopics() {
        return topics;
    }

    public void setTopics(int topics) {
        this.topics = topics;
    }

    public Date getOverdueDatetime() {
        return overdueDatetime;
    }

    public void setOverdueDatetime(Date overdueDatetime) {
        this.overdueDatetime = overdueDatetime;
    }

    public Date getPublishDatetime() {
        return publishDatetime;
    }

    public void setPublishDatetime(Date publishDatetime) {
        this.publishDatetime = publishDatetime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Without _id the result is a blank message with id 0, which persistance skips. A wrong-typed
     * scalar field throws JSONException and makes the whole result null, while a bad date only
     * nulls that date. The read key is not taken from the object, so read keeps its default "n".
     */
    public static ServerMessage loadFromDatabase(JSONObject databaseObject){
        ServerMessage result = new ServerMessage();
        try {
            if (databaseObject.has("_id")) {
                result.setId(databaseObject.getInt("_id"));
                if (databaseObject.has("type")) {
                    result.setType(databaseObject.getString("type"));
                }
                if (databaseObject.has("title")) {
                    result.setTitle(databaseObject.getString("title"));
                }
                if (databaseObject.has("contentType")) {
                    result.setContentType(databaseObject.getString("contentType"));
                }
                if (databaseObject.has("contentData")) {
                    result.setContentData(databaseObject.getString("contentData"));
                }
                if (databaseObject.has("devices")) {
                    result.setDevices(databaseObject.getInt("devices"));
                }
                if (databaseObject.has("topics")) {
                    result.setTopics(databaseObject.getInt("topics"));
                }
                if (databaseObject.has("status")) {
                    result.setStatus(databaseObject.getString("status"));
                }
                if (databaseObject.has("overdueDatetime")) {
                    try {
                        // Stored as seconds, so 1500000000 becomes new Date(1500000000000L). The
                        // 1000L multiplier makes the product a long, so it cannot overflow int.
                        int overdueDatetime = databaseObject.getInt("overdueDatetime");
                        if (overdueDatetime > 0) {
                            result.setOverdueDatetime(new Date(overdueDatetime * 1000L));
                        }else{
                            result.setOverdueDatetime(null);
                        }
                    } catch (Exception ex) {
                        result.setOverdueDatetime(null);
                        Log.e(TAG, "parse overdue datetime error");
                    }
                }
                if (databaseObject.has("publishDatetime")) {
                    try {
                        int publishDatetime = databaseObject.getInt("publishDatetime");
                        if (publishDatetime > 0) {
                            result.setPublishDatetime(new Date(publishDatetime * 1000L));
                        }else{
                            result.setPublishDatetime(null);
                        }
                    } catch (Exception ex) {
                        result.setPublishDatetime(null);
                        Log.e(TAG, "parse overdue datetime error");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Unlike loadFromDatabase, a JSONException from a scalar field reaches the caller instead of
     * yielding null. A missing id still yields a blank message with id 0.
     */
    public static ServerMessage loadFromServer(JSONObject jsonObject) throws JSONException {
        ServerMessage serverMessage = new ServerMessage();
        if(jsonObject.has("id")){
            serverMessage.setId(jsonObject.getInt("id"));
            if(jsonObject.has("type")){
                serverMessage.setType(jsonObject.getString("type"));
            }
            if(jsonObject.has("title")){
                serverMessage.setTitle(jsonObject.getString("title"));
            }
            if(jsonObject.has("contentType")){
                serverMessage.setContentType(jsonObject.getString("contentType"));
            }
            if(jsonObject.has("contentData")){
                serverMessage.setContentData(jsonObject.getString("contentData"));
            }
            if(jsonObject.has("devices")){
                serverMessage.setDevices(jsonObject.getInt("devices"));
            }
            if(jsonObject.has("topics")){
                serverMessage.setTopics(jsonObject.getInt("topics"));
            }
            if(jsonObject.has("status")){
                serverMessage.setStatus(jsonObject.getString("status"));
            }
            if(jsonObject.has("read")){
                serverMessage.setRead((jsonObject.getString("read")));
            }
            if(jsonObject.has("overdueDatetime")){
                try {
                    String overdueDatetimeStr = jsonObject.getString("overdueDatetime");
                    // An empty string or the text "null" in any case clears the date instead of
                    // being parsed. A JSON null reads back as "null" through getString.
                    if(overdueDatetimeStr != null && overdueDatetimeStr.length() > 0
                            && !overdueDatetimeStr.equalsIgnoreCase("null")) {
                        serverMessage.setOverdueDatetime(Utils.ISO8601Format.parse(jsonObject.getString("overdueDatetime")));
                    }else{
                        serverMessage.setOverdueDatetime(null);
                    }
                }catch (Exception ex){
                    serverMessage.setOverdueDatetime(null);
                    Log.e(TAG, "parse overdue datetime error");
                }
            }
            if(jsonObject.has("publishDatetime")){
                try {
                    String publishDatetimeStr = jsonObject.getString("publishDatetime");
                    if(publishDatetimeStr != null && publishDatetimeStr.length() > 0
                            && !publishDatetimeStr.equalsIgnoreCase("null")) {
                        serverMessage.setPublishDatetime(Utils.ISO8601Format.parse(jsonObject.getString("publishDatetime")));
                    }else{
                        serverMessage.setPublishDatetime(null);
                    }
                }catch (Exception ex){
                    serverMessage.setPublishDatetime(null);
                    Log.e(TAG, "parse overdue datetime error." + ex.toString());
                    LOG.error("parse overdue datetime error." + ex.toString());
                }
            }
        }

        return serverMessage;
    }

    /**
     * Upserts this message into tblMessages by id, and ids of zero or below are ignored. A lookup
     * of the existing row decides between update and insert. The values carry no read entry, so an
     * update leaves a stored read mark as it was. Errors from update or insert are logged and
     * swallowed, and the cursor is closed afterwards either way.
     */
    public void persistance(Context context){
        if(id > 0){
            SQLiteDatabase db = AirPlanDatabaseHelper.getAirPlanDatabase(context).getWritableDatabase();
            Cursor cursor = db.query("tblMessages", new String[]{ "_id", "status" }, "_id=?", new String[]{String.valueOf(id)}, null, null, "");
            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("title", title);
            values.put("contentType", contentType);
            values.put("contentData", contentData);
            values.put("devices", devices);
            values.put("topics", topics);
            values.put("status", status);
            if(overdueDatetime == null){
                values.put("overdueDatetime", -1);
            }else {
                // Milliseconds to rounded seconds: 1500000000600 ms gives 1500000000.6, which
                // rounds to 1500000001.
                values.put("overdueDatetime", Math.round(overdueDatetime.getTime() / 1000.0));
            }
            if(publishDatetime == null){
                values.put("publishDatetime", -1);
            }else{
                values.put("publishDatetime", Math.round(publishDatetime.getTime() / 1000.0));
            }
            // A row means a message with this _id is already stored, so it is updated in place.
            if(cursor.moveToNext()){
                //Update
                // a message the user deleted (status x) stays deleted
                if("x".equals(cursor.getString(1))){
                    values.remove("status");
                }
                try {
                    db.update("tblMessages", values, "_id=?", new String[]{String.valueOf(cursor.getInt(0))});
                } catch (Exception ex) {
                    Log.e(TAG, "persistent(update) error." + ex.toString());
                    LOG.error("persistent(update) error." + ex.toString());
                }
            }else {
                //Insert
                values.put("_id", id);
                try {
                    // insertOrThrow throws on a constraint failure, such as a row with this _id
                    // added between the query and here. The catch only logs it.
                    db.insertOrThrow("tblMessages", null, values);
                } catch (Exception ex) {
                    Log.e(TAG, "persistent(insertOrThrow) error." + ex.toString());
                    LOG.error("persistent(insertOrThrow) error." + ex.toString());
                }
            }
            cursor.close();
        }
    }

    /**
     * Counts listed rows (status "y") whose read column is exactly "n". The count is returned in
     * a column named unreadCount, through the callback given to asyncQuery.
     */
    public static void getUnreadCount(Context context, AirPlanDatabaseHelper.AsyncQueryCallback callback){
        List<String> columns = new ArrayList<>();
        columns.add("COUNT(*) AS unreadCount");
        List<String> args = new ArrayList<>();
        String selection = "read=? AND status=?";
        args.add("n");
        args.add("y");
        // The two arguments bind in order to the two ? placeholders, so the order of the adds must
        // match the selection string.
        AirPlanDatabaseHelper.asyncQuery(context, "tblMessages", columns.toArray(new String[columns.size()]), selection, args.toArray(new String[args.size()]), null, null, null, null, callback);
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    /**
     * The field is set first, so the in-memory value changes even when id is zero or below or the
     * update fails. An update that matches no row changes nothing and reports no error.
     */
    public void setReadAndPersistance(Context context, String read) {
        this.setRead(read);
        if(id > 0){
            SQLiteDatabase db = AirPlanDatabaseHelper.getAirPlanDatabase(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("read", read);
            try {
                db.update("tblMessages", values, "_id=?", new String[]{String.valueOf(id)});
            } catch (Exception ex) {
                Log.e(TAG, "persistent(update) error." + ex.toString());
                LOG.error("persistent(update) error." + ex.toString());
            }
        }
    }

    /**
     * Same pattern as setReadAndPersistance, for the status column. Storing "x" here is the value
     * persistance later preserves on update.
     */
    public void setStatusAndPersistance(Context context, String status) {
        this.setStatus(status);
        if(id > 0){
            SQLiteDatabase db = AirPlanDatabaseHelper.getAirPlanDatabase(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("status", status);
            try {
                db.update("tblMessages", values, "_id=?", new String[]{String.valueOf(id)});
            } catch (Exception ex) {
                Log.e(TAG, "persistent(update) error." + ex.toString());
                LOG.error("persistent(update) error." + ex.toString());
            }
        }
    }
}
