/*
 * Holds one knowledge-base document and moves it between two JSON shapes and the
 * tblKnowledgeDocument table. loadFromServer reads the server's shape, keyed by "id" with file
 * paths nested under binaryData. loadFromDatabase reads a flat shape whose keys match the table's
 * column names. persistance then inserts or updates the row under that id and deletes the cached
 * PNG named after the id. An id of 0 marks an object built from JSON without an id key, and
 * persistance skips it.
 */
package com.sytabex.airmentor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeDocument
{
	private long id;
	private int category_id;
	private String title;
	private String attribute;
	private String description;
	private String binaryType;
	private String binaryPath;
	private String binaryThumbnail;
	private String creatorName;
	private int orderIndex;
	private String status;

	/**
	 * Without "_id" this returns an empty document whose id stays 0. Any exception, such as a
	 * non-numeric value for getInt, yields null instead of a partly filled object, so callers must
	 * check for null.
	 */
	public static KnowledgeDocument loadFromDatabase(JSONObject databaseObject)
	{
		KnowledgeDocument kd = new KnowledgeDocument();
		try
		{
			if (databaseObject.has("_id"))
			{
				kd.setId(databaseObject.getInt("_id"));

				if (databaseObject.has("category_id"))
					kd.setCategory_id(databaseObject.getInt("category_id"));

				if (databaseObject.has("title"))
					kd.setTitle(databaseObject.getString("title"));

				if (databaseObject.has("attribute"))
					kd.setAttribute(databaseObject.getString("attribute"));

				if (databaseObject.has("description"))
					kd.setDescription(databaseObject.getString("description"));

				if (databaseObject.has("orderIndex"))
					kd.setOrderIndex(databaseObject.getInt("orderIndex"));

				if (databaseObject.has("status"))
					kd.setStatus(databaseObject.getString("status"));

				if (databaseObject.has("creatorName"))
					kd.setCreatorName(databaseObject.getString("creatorName"));

				if (databaseObject.has("binaryType"))
					kd.setBinaryType(databaseObject.getString("binaryType"));

				if (databaseObject.has("binaryPath"))
					kd.setBinaryPath(databaseObject.getString("binaryPath"));

				if (databaseObject.has("binaryThumbnail"))
					kd.setBinaryThumbnail(databaseObject.getString("binaryThumbnail"));
			}
		}
		catch (Exception e)
		{
			kd = null;
		}
		return kd;
	}

	/**
	 * Unlike loadFromDatabase, this lets JSONException reach the caller; getJSONObject throws when
	 * binaryData, data, thumbnail or n is present but is not an object. For example,
	 * {"id":7,"binaryData":{"thumbnail":{"n":{"path":"a.png"}}}} gives id 7 and thumbnail "a.png",
	 * and binaryPath stays null.
	 */
	public static KnowledgeDocument loadFromServer(JSONObject jsonObject) throws JSONException
	{
		KnowledgeDocument kd = new KnowledgeDocument();

		if (jsonObject.has("id"))
		{
			kd.setId(jsonObject.getInt("id"));

			if (jsonObject.has("category_id"))
				kd.setCategory_id(jsonObject.getInt("category_id"));

			if (jsonObject.has("title"))
				kd.setTitle(jsonObject.getString("title"));

			if (jsonObject.has("attribute"))
				kd.setAttribute(jsonObject.getString("attribute"));

			if (jsonObject.has("description"))
				kd.setDescription(jsonObject.getString("description"));

			if (jsonObject.has("orderIndex"))
				kd.setOrderIndex(jsonObject.getInt("orderIndex"));

			if (jsonObject.has("status"))
				kd.setStatus(jsonObject.getString("status"));

			if (jsonObject.has("creatorName"))
				kd.setCreatorName(jsonObject.getString("creatorName"));

			if (jsonObject.has("binaryType"))
				kd.setBinaryType(jsonObject.getString("binaryType"));

			if (jsonObject.has("binaryData"))
			{
				JSONObject binaryData = jsonObject.getJSONObject("binaryData");

				if (binaryData.has("data"))
				{
					JSONObject data = binaryData.getJSONObject("data");

					if (data.has("path"))
						kd.setBinaryPath(data.getString("path"));
				}

				if (binaryData.has("thumbnail"))
				{
					JSONObject thumbnails = binaryData.getJSONObject("thumbnail");

					if (thumbnails.has("n"))
					{
						JSONObject thumbnail = thumbnails.getJSONObject("n");

						if (thumbnail.has("path"))
							kd.setBinaryThumbnail(thumbnail.getString("path"));
					}
				}
			}
		}
		return kd;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBinaryType() {
		return binaryType;
	}

	public void setBinaryType(String binaryType) {
		this.binaryType = binaryType;
	}

	public String getBinaryPath() {
		return binaryPath;
	}

	public void setBinaryPath(String binaryPath) {
		this.binaryPath = binaryPath;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getBinaryThumbnail() {
		return binaryThumbnail;
	}

	public void setBinaryThumbnail(String binaryThumbnail) {
		this.binaryThumbnail = binaryThumbnail;
	}

	/**
	 * Writes the fields only when id is above 0. It first queries for an existing row with that id
	 * and updates it if found; otherwise it inserts a new row with the id set explicitly. Nulls in
	 * the fields are stored as SQL NULL.
	 */
	public void persistance(Context context)
	{
		if (id > 0)
		{
			AirPlanDatabase dbHelper = AirPlanDatabaseHelper.getAirPlanDatabase(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The query only needs to show whether the row exists, so it selects just _id and
			// passes an empty sort order.
			Cursor c = db.query("tblKnowledgeDocument", new String[]{"_id"}, "_id=?", new String[]{String.valueOf(id)}, null, null, "");

			ContentValues values = new ContentValues();

			values.put("category_id", category_id);
			values.put("title", title);
			values.put("attribute", attribute);
			values.put("description", description);
			values.put("orderIndex", orderIndex);
			values.put("status", status);
			values.put("binaryType", binaryType);
			values.put("binaryPath", binaryPath);
			values.put("binaryThumbnail", binaryThumbnail);
			values.put("creatorName", creatorName);
			values.put("orderIndex", orderIndex);

			// moveToNext returns true only when a row with this id was found.
			if (c.moveToNext())
			{
				try
				{
					db.update("tblKnowledgeDocument", values, "_id=?", new String[]{String.valueOf(c.getInt(0))});
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

			}
			else
			{
				// _id is added only for the insert, so the update path never rewrites the key.
				values.put("_id", id);

				try
				{
					// For an INTEGER PRIMARY KEY table, the returned row id equals the _id
					// inserted, so id keeps its value. If the insert throws, the assignment is
					// skipped and id is also left unchanged.
					id = db.insertOrThrow("tblKnowledgeDocument", null, values);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			c.close();

			// Drop the cached thumbnail of this document
			File thumb = new File(new StringBuilder(context.getFilesDir().getAbsolutePath()).append("/binary/kd/").append(String.valueOf(id)).append(".png").toString());

			// File.delete returns false rather than throwing when the file is missing. For
			// example, id 42 targets files/binary/kd/42.png under the app's files directory.
			try
			{
				thumb.delete();
			}
			catch (Exception ex) { }
		}
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
}
