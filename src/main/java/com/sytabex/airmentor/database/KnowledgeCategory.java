/*
 * Holds one knowledge category and moves it between JSON and the tblKnowledgeCategory table.
 * Either loader fills the fields from a JSON object, copying each optional key only when it is
 * present. persistance then writes the row keyed by id. A field absent from the JSON keeps its
 * default: 0 for orderIndex and null for the texts.
 */
package com.sytabex.airmentor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One knowledge category (a row of tblKnowledgeCategory), read from a local row (loadFromDatabase)
 * or a server JSON object (loadFromServer), and written back with persistance. parent_id -1 is the
 * root, as in the column default.
 */
public class KnowledgeCategory {
    private int id;
    /**
     * Stays -1 unless a loader finds parent_id, so a category read without one is saved as a root.
     */
    private int parent_id = -1;
    private String title;
    private String description;
    /**
     * Only written out by persistance, like status; the class has no getter for either.
     */
    private int orderIndex;
    private String status;

    /**
     * Expects a row as JSON with "_id". Any read failure gives null instead of a partial object.
     */
    public static KnowledgeCategory loadFromDatabase(JSONObject databaseObject) {
        KnowledgeCategory kc = new KnowledgeCategory();
        try {
            // Without "_id" the result is an empty object with id 0, which persistance then never
            // saves.
            if (databaseObject.has("_id")) {
                kc.setId(databaseObject.getInt("_id"));

                if (databaseObject.has("parent_id"))
                    kc.setParent_id(databaseObject.getInt("parent_id"));

                if (databaseObject.has("title"))
                    kc.setTitle(databaseObject.getString("title"));

                if (databaseObject.has("description"))
                    kc.setDescription(databaseObject.getString("description"));

                if (databaseObject.has("orderIndex"))
                    kc.setOrderIndex(databaseObject.getInt("orderIndex"));

                if (databaseObject.has("status"))
                    kc.setStatus(databaseObject.getString("status"));
            }
        } catch (Exception e) {
            // For example, {"_id":"abc"} makes getInt throw, so the whole result becomes null.
            kc = null;
        }
        return kc;
    }

    /**
     * Server objects use "id" rather than "_id". JSON errors reach the caller.
     */
    public static KnowledgeCategory loadFromServer(JSONObject jsonObject) throws JSONException {
        KnowledgeCategory kc = new KnowledgeCategory();

        // A missing "id" likewise yields id 0, which persistance skips.
        if (jsonObject.has("id")) {
            kc.setId(jsonObject.getInt("id"));

            if (jsonObject.has("parent_id"))
                kc.setParent_id(jsonObject.getInt("parent_id"));

            if (jsonObject.has("title"))
                kc.setTitle(jsonObject.getString("title"));

            if (jsonObject.has("description"))
                kc.setDescription(jsonObject.getString("description"));

            if (jsonObject.has("orderIndex"))
                kc.setOrderIndex(jsonObject.getInt("orderIndex"));

            if (jsonObject.has("status"))
                kc.setStatus(jsonObject.getString("status"));
        }
        return kc;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParent_id() {
        return parent_id;
    }

    public void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Saves only when id > 0. Updates the row with this id if one exists, and otherwise inserts it
     * with that same id.
     */
    public void persistance(Context context) {
        // An id of 0 or below, e.g. from a loader that found no id, writes nothing.
        if (id > 0) {
            SQLiteDatabase db = AirPlanDatabaseHelper.getAirPlanDatabase(context).getWritableDatabase();
            // This is only an existence check on _id. The empty orderBy string adds no ordering.
            Cursor c = db.query("tblKnowledgeCategory", new String[]{"_id"}, "_id=?", new String[]{String.valueOf(id)}, null, null, "");

            ContentValues values = new ContentValues();

            values.put("parent_id", parent_id);
            values.put("title", title);
            values.put("description", description);
            values.put("orderIndex", orderIndex);
            values.put("status", status);

            // True only when a row with this id already exists; the query can match at most one
            // row per _id.
            if (c.moveToNext()) {
                try {
                    // The value read back equals id, because the query matched _id=id.
                    db.update("tblKnowledgeCategory", values, "_id=?", new String[]{String.valueOf(c.getInt(0))});
                } catch (Exception ex) {
                    // A failed write is only printed, and the method returns normally either way.
                    ex.printStackTrace();
                }
            } else {
                // _id is added only for the insert, so the new row carries the same id as the
                // source object.
                values.put("_id", id);

                try {
                    db.insertOrThrow("tblKnowledgeCategory", null, values);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Closed in both branches, after the write.
            c.close();
        }
    }
}
