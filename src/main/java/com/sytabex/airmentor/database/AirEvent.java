/*
 * Holds one air event and moves it between JSON and the tblAirEvent table. loadFromDatabase reads
 * a row already turned into JSON with flat keys. loadFromServer reads a server object whose binary
 * paths sit in nested objects. persistance writes the fields back as an update or insert keyed by
 * id. Both loaders return an event with id 0 when the id key is absent, and persistance does
 * nothing for such an event.
 */
package com.sytabex.airmentor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AirEvent {
	/**
	 * Row key in tblAirEvent; it stays 0 until a loader sets it, and persistance skips any value
	 * not above 0.
	 */
	private long id;
	private String title;
	private int orderIndex;
	private String type;
	private String description;
	private String status;
	private String binaryType;
	private String binaryThumbnail;
	private String binaryPath;
	private String creatorName;
	private long updateDatetime;
	private int category_id;
	private int score;
	private int pmScore;
	private int vocScore;
	private int co2Score;
	private int temperatureScore;
	private int humidityScore;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public long getUpdateDatetime() {
		return updateDatetime;
	}

	public void setUpdateDatetime(long updateDatetime) {
		this.updateDatetime = updateDatetime;
	}

	/**
	 * Each key other than "_id" is copied only when present, so absent ones keep Java defaults
	 * (null or 0). Any exception, such as a value getInt cannot convert, is swallowed and yields
	 * null rather than a partial event, so callers must check for null.
	 */
	public static AirEvent loadFromDatabase(JSONObject object) {
		AirEvent event = new AirEvent();
		try {
			// Without "_id" an otherwise empty event is returned, not null.
			if(object.has("_id")) {
				event.setId(object.getInt("_id"));
			} else {
				return event;
			}
			
			if(object.has("category_id")) event.setCategory_id(object.getInt("category_id"));
			if(object.has("title")) event.setTitle(object.getString("title"));
			if(object.has("description")) event.setDescription(object.getString("description"));
			if(object.has("orderIndex")) event.setOrderIndex(object.getInt("orderIndex"));
			if(object.has("status")) event.setStatus(object.getString("status"));
			if(object.has("type")) event.setType(object.getString("type"));
			if(object.has("creatorName")) event.setCreatorName(object.getString("creatorName"));
			if(object.has("binaryType")) event.setBinaryType(object.getString("binaryType"));
			if(object.has("binaryPath")) event.setBinaryPath(object.getString("binaryPath"));
			if(object.has("binaryThumbnail")) event.setBinaryThumbnail(object.getString("binaryThumbnail"));
			if(object.has("score")) event.setScore(object.getInt("score"));
			if(object.has("pmScore")) event.setPmScore(object.getInt("pmScore"));
			if(object.has("vocScore")) event.setVocScore(object.getInt("vocScore"));
			if(object.has("co2Score")) event.setCo2Score(object.getInt("co2Score"));
			if(object.has("temperatureScore")) event.setTemperatureScore(object.getInt("temperatureScore"));
			if(object.has("humidityScore")) event.setHumidityScore(object.getInt("humidityScore"));
		} catch (Exception e) {
			event = null;
		}
		
		return event;
	}
	
	/**
	 * Unlike loadFromDatabase, JSON errors reach the caller as JSONException, and the key read is
	 * "id" rather than "_id".
	 */
	public static AirEvent loadFromServer(JSONObject object) throws JSONException {
		AirEvent event = new AirEvent();
		if(object.has("id")) {
			event.setId(object.getInt("id"));
		} else {
			return event;
		}
		
		if(object.has("category_id")) event.setCategory_id(object.getInt("category_id"));
		if(object.has("title")) event.setTitle(object.getString("title"));
		if(object.has("description")) event.setDescription(object.getString("description"));
		if(object.has("orderIndex")) event.setOrderIndex(object.getInt("orderIndex"));
		if(object.has("status")) event.setStatus(object.getString("status"));
		if(object.has("creatorName")) event.setCreatorName(object.getString("creatorName"));

		if(object.has("binaryType")) event.setBinaryType(object.getString("binaryType"));
		if(object.has("type")) event.setType(object.getString("type"));
		// binaryData.data.path becomes binaryPath and binaryData.thumbnail.n.path becomes
		// binaryThumbnail. Thumbnail entries other than "n" are ignored, and each level is
		// checked, so a missing one leaves the field unset.
		if(object.has("binaryData")) {
			JSONObject binaryJson = object.getJSONObject("binaryData");
			if(binaryJson.has("data")) {
				JSONObject dataJson = binaryJson.getJSONObject("data");
				if(dataJson.has("path")) event.setBinaryPath(dataJson.getString("path"));
			}
			if(binaryJson.has("thumbnail")) {
				JSONObject thumbnailJson = binaryJson.getJSONObject("thumbnail");
				if(thumbnailJson.has("n")) {
					JSONObject nJson = thumbnailJson.getJSONObject("n");
					if(nJson.has("path")) event.setBinaryThumbnail(nJson.getString("path"));
				}
			}
		}
		
		if(object.has("score")) event.setScore(object.getInt("score"));
		if(object.has("pmScore")) event.setPmScore(object.getInt("pmScore"));
		if(object.has("vocScore")) event.setVocScore(object.getInt("vocScore"));
		if(object.has("co2Score")) event.setCo2Score(object.getInt("co2Score"));
		if(object.has("temperatureScore")) event.setTemperatureScore(object.getInt("temperatureScore"));
		if(object.has("humidityScore")) event.setHumidityScore(object.getInt("humidityScore"));
		
		return event;
	}
	
	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int category_id) {
		this.category_id = category_id;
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

	public String getBinaryThumbnail() {
		return binaryThumbnail;
	}

	public void setBinaryThumbnail(String binaryThumbnail) {
		this.binaryThumbnail = binaryThumbnail;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getPmScore() {
		return pmScore;
	}

	public void setPmScore(int pmScore) {
		this.pmScore = pmScore;
	}

	public int getVocScore() {
		return vocScore;
	}

	public void setVocScore(int vocScore) {
		this.vocScore = vocScore;
	}
	
	public int getCo2Score() {
		return co2Score;
	}

	public void setCo2Score(int co2Score) {
		this.co2Score = co2Score;
	}

	public int getTemperatureScore() {
		return temperatureScore;
	}

	public void setTemperatureScore(int temperatureScore) {
		this.temperatureScore = temperatureScore;
	}

	public int getHumidityScore() {
		return humidityScore;
	}

	public void setHumidityScore(int humidityScore) {
		this.humidityScore = humidityScore;
	}

	/**
	 * A query on _id decides between update and insert. Every field except id and updateDatetime
	 * goes into the values, so a null field overwrites the stored value with null. Database errors
	 * are printed and swallowed, giving the caller no sign of failure.
	 */
	public void persistance(Context context) {
		if (id > 0) {
			SQLiteDatabase database = AirPlanDatabaseHelper.getAirPlanDatabase(context).getWritableDatabase();

			Cursor cursor = database.query("tblAirEvent", new String[] { "_id" }, 
					"_id=?", 
					new String[] { String.valueOf(id) }, 
					null, null, "");

			ContentValues contentValues = new ContentValues();
			contentValues.put("category_id", category_id);
			contentValues.put("title", title);
			contentValues.put("type", type);
			contentValues.put("description", description);
			contentValues.put("orderIndex", orderIndex);
			contentValues.put("status", status);
			contentValues.put("binaryType", binaryType);
			contentValues.put("binaryPath", binaryPath);
			contentValues.put("binaryThumbnail", binaryThumbnail);
			contentValues.put("creatorName", creatorName);
			contentValues.put("score", score);
			contentValues.put("pmScore", pmScore);
			contentValues.put("vocScore", vocScore);
			contentValues.put("co2Score", co2Score);
			contentValues.put("temperatureScore", temperatureScore);
			contentValues.put("humidityScore", humidityScore);
			contentValues.put("orderIndex", orderIndex);

			// A matching row is updated by the id read back from the cursor; otherwise the row is
			// inserted with an explicit _id.
			if (cursor.moveToNext()) {
				try {
					database.update("tblAirEvent", contentValues, 
							"_id=?", 
							new String[] { String.valueOf(cursor.getInt(0)) });
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				// The explicit _id keeps the table key equal to the loaded id. insertOrThrow
				// returns the new row id, which replaces id, while a thrown exception leaves id
				// unchanged.
				contentValues.put("_id", id);
				try {
					id = database.insertOrThrow("tblAirEvent", null, contentValues);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Closed only after the write, whichever branch ran.
			cursor.close();
			
			// Drop the cached thumbnail so it is reloaded
			File file = new File(context.getFilesDir().getAbsolutePath() + "/binary/ae/" + String.valueOf(id) + ".png");

			try {
				file.delete();
			} catch (Exception ex) {
			}
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
