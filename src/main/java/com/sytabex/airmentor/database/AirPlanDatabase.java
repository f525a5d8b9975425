/*
 * Defines the app's local SQLite schema through Android's SQLiteOpenHelper. onCreate builds the
 * measurement, site, history, event, knowledge and air-event tables with their indexes, then calls
 * the three add methods that the version steps also use, so new and upgraded installs end with the
 * same tables. onUpgrade walks an older stored version forward one step at a time by calling those
 * same add methods. When called with a lower new version, it drops several tables and reruns
 * onCreate instead. The statements in onCreate and in the add methods are wrapped in try/catch
 * blocks that log the exception rather than rethrow it.
 */
package com.sytabex.airmentor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirPlanDatabase extends SQLiteOpenHelper
{
	private static final Logger LOG = LoggerFactory.getLogger(AirPlanDatabase.class);

	/**
	 * SQLiteOpenHelper stores the file under this name in the app's database directory; every
	 * caller sharing the name opens the same data.
	 */
	private static final String DATABASE_NAME = "AirPlanDatabase.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade with
	 * both values when it is higher. onUpgrade has steps from 10 up to 13, so raising this number
	 * needs a matching step there and the same change in onCreate.
	 */
	private static final int DATABASE_VERSION = 13;

	public  AirPlanDatabase(Context aContext)
	{
		// A null cursor factory selects the default cursors; the file is not opened until
		// getReadableDatabase or getWritableDatabase is first called.
		super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
		LOG.info("AirPlanDatabase");
	}

	/**
	 * Runs only when the database file has no schema yet. All statements share one try block, so
	 * the first failing statement skips everything after it; the failure is logged and not
	 * rethrown.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		LOG.info("onCreate");
		try
		{
			// One row per air-quality reading. aqxSite_id defaults to -1 and macAddress to an
			// empty string, and meatureDatetime is required. Each measured value defaults to NULL,
			// so a value a source does not report stays NULL rather than zero.
			db.execSQL("CREATE TABLE 'tblAQX'" +
				" ('_id'" +
				" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,'aqxSite_id' INTEGER DEFAULT -1," +
				"'macAddress' TEXT DEFAULT ''," +
				"'meatureDatetime' INTEGER NOT NULL," +
				"'latitude'\tREAL," +
				"'longitude' REAL," +
				"'psi' REAL DEFAULT NULL," +
				"'so2' REAL  DEFAULT NULL," +
				"'co' REAL  DEFAULT NULL," +
				"'o3' REAL  DEFAULT NULL," +
				"'pm100' REAL  DEFAULT NULL," +
				"'pm25'\tREAL  DEFAULT NULL," +
				"'no2' REAL  DEFAULT NULL," +
				"'co2' REAL  DEFAULT NULL," +
				"'temperature' REAL  DEFAULT NULL," +
				"'humidity' REAL  DEFAULT NULL," +
				"'voc' REAL  DEFAULT NULL," +
				"'battery' REAL  DEFAULT NULL," +
				"'status' TEXT," +
				"'majorPollutant' TEXT)");

			// These indexes cover lookups by site, device address, time range and coordinates.
			db.execSQL("CREATE INDEX `tblAQX_site` ON `tblAQX` (`aqxSite_id` ASC);");
			db.execSQL("CREATE INDEX `tblAQX_macAddress` ON `tblAQX` (`macAddress` ASC);");
			db.execSQL("CREATE INDEX `tblAQX_meatureDatetime` ON `tblAQX` (`meatureDatetime` ASC);");
			db.execSQL("CREATE INDEX `tblAQX_latitude` ON `tblAQX` (`latitude` ASC);");
			db.execSQL("CREATE INDEX `tblAQX_longitude` ON `tblAQX` (`longitude` ASC);");

			// Same columns as tblAQX plus debugLog, but indexed only on site, address and time.
			db.execSQL("CREATE TABLE 'tblAQXDebug'" +
					" ('_id'" +
					" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,'aqxSite_id' INTEGER DEFAULT -1," +
					"'macAddress' TEXT DEFAULT ''," +
					"'meatureDatetime' INTEGER NOT NULL," +
					"'latitude'\tREAL," +
					"'longitude' REAL," +
					"'psi' REAL DEFAULT NULL," +
					"'so2' REAL  DEFAULT NULL," +
					"'co' REAL  DEFAULT NULL," +
					"'o3' REAL  DEFAULT NULL," +
					"'pm100' REAL  DEFAULT NULL," +
					"'pm25'\tREAL  DEFAULT NULL," +
					"'no2' REAL  DEFAULT NULL," +
					"'co2' REAL  DEFAULT NULL," +
					"'temperature' REAL  DEFAULT NULL," +
					"'humidity' REAL  DEFAULT NULL," +
					"'voc' REAL  DEFAULT NULL," +
					"'battery' REAL  DEFAULT NULL," +
					"'debugLog' REAL  DEFAULT NULL," +
					"'status' TEXT," +
					"'majorPollutant' TEXT)");

			db.execSQL("CREATE INDEX `tblAQXDebug_site` ON `tblAQXDebug` (`aqxSite_id` ASC);");
			db.execSQL("CREATE INDEX `tblAQXDebug_macAddress` ON `tblAQXDebug` (`macAddress` ASC);");
			db.execSQL("CREATE INDEX `tblAQXDebug_meatureDatetime` ON `tblAQXDebug` (`meatureDatetime` ASC);");


			// providerName and name are required and are the two indexed columns.
			db.execSQL("CREATE TABLE 'tblAQXSite'" +
				" ('_id'" +
				"\tINTEGER NOT NULL PRIMARY KEY" +
				" AUTOINCREMENT," +
				"'providerName'" +
				"\tTEXT NOT NULL," +
				"'name'" +
				"\tTEXT NOT NULL," +
				"'engName'" +
				" TEXT," +
				"'areaName'" +
				"\tTEXT," +
				"'county'" +
				" TEXT," +
				"'township'" +
				"\tTEXT," +
				"'address'" +
				" TEXT," +
				"'latitude'" +
				"\tREAL," +
				"'longitude'" +
				" REAL," +
				"'type'" +
				" TEXT)");

			db.execSQL("CREATE INDEX `tblAQXSite_providerName` ON `tblAQXSite` (`providerName` ASC);");
			db.execSQL("CREATE INDEX `tblAQXSite_name` ON `tblAQXSite` (`name` ASC);");

			// logRTC and currentRTC are required alongside meatureDatetime. The psi column is not
			// listed here because addColumnForHistory adds it at the end of onCreate, as the
			// version-12 step does on upgrade.
			db.execSQL("CREATE TABLE 'tblAQXHistory'" +
			" ('_id'" +
			"\tINTEGER NOT NULL PRIMARY KEY" +
			" AUTOINCREMENT," +
			"'macAddress' TEXT DEFAULT ''," +
			"'deviceStatus' REAL," +
			"'userMode' REAL," +
			"'meatureDatetime' INTEGER NOT NULL," +
			"'logRTC' INTEGER NOT NULL," +
			"'currentRTC' INTEGER NOT NULL," +
			"'latitude'" +
			"\tREAL," +
			"'longitude' REAL," +
			"'pm100' REAL," +
			"'pm25'" +
			"\tREAL," +
			"'co2' REAL," +
			"'temperature' REAL," +
			"'humidity' REAL," +
			"'voc' REAL," +
			"'battery' REAL)");

			db.execSQL("CREATE INDEX `tblAQXHistory_macAddress` ON `tblAQXHistory` (`macAddress` ASC);");
			db.execSQL("CREATE INDEX `tblAQXHistory_meatureDatetime` ON `tblAQXHistory` (`meatureDatetime` ASC);");
			db.execSQL("CREATE INDEX `tblAQXHistory_latitude` ON `tblAQXHistory` (`latitude` ASC);");
			db.execSQL("CREATE INDEX `tblAQXHistory_longitude` ON `tblAQXHistory` (`longitude` ASC);");

			// Each measured value appears twice, once plain and once with an _n suffix; photo
			// holds raw bytes as a BLOB.
			db.execSQL("CREATE TABLE 'tblEvent'" +
			" ('_id'" +
			"\tINTEGER NOT NULL PRIMARY KEY" +
			" AUTOINCREMENT," +
			"'macAddress' TEXT DEFAULT ''," +
			"'type'" +
			" INTEGER NOT NULL," +
			"'issueDatetime'" +
			" INTEGER NOT NULL," +
			"'description'" +
			" TEXT," +
			"'photo' BLOB," +
			"'psi' REAL DEFAULT NULL," +
			"'so2' REAL  DEFAULT NULL," +
			"'co' REAL  DEFAULT NULL," +
			"'o3' REAL  DEFAULT NULL," +
			"'pm100' REAL  DEFAULT NULL," +
			"'pm25'\tREAL  DEFAULT NULL," +
			"'no2' REAL  DEFAULT NULL," +
			"'co2' REAL  DEFAULT NULL," +
			"'temperature' REAL  DEFAULT NULL," +
			"'humidity' REAL  DEFAULT NULL," +
			"'voc' REAL  DEFAULT NULL," +
			"'psi_n' REAL DEFAULT NULL," +
			"'so2_n' REAL  DEFAULT NULL," +
			"'co_n' REAL  DEFAULT NULL," +
			"'o3_n' REAL  DEFAULT NULL," +
			"'pm100_n' REAL  DEFAULT NULL," +
			"'pm25_n'\tREAL  DEFAULT NULL," +
			"'no2_n' REAL  DEFAULT NULL," +
			"'co2_n' REAL  DEFAULT NULL," +
			"'temperature_n' REAL  DEFAULT NULL," +
			"'humidity_n' REAL  DEFAULT NULL," +
			"'voc_n' REAL  DEFAULT NULL," +
			"'updateDatetime' INTEGER,'createDatetime' INTEGER" +
			")");

			db.execSQL("CREATE INDEX `tblEvent_macAddress` ON `tblEvent` (`macAddress` ASC);");
			db.execSQL("CREATE INDEX `tblEvent_type` ON `tblEvent` (`type` ASC);");
			db.execSQL("CREATE INDEX `tblEvent_issueDatetime` ON `tblEvent` (`issueDatetime` ASC);");

			//Knowledge Directory
			db.execSQL("CREATE TABLE 'tblKnowledgeCategory' ('_id'\tINTEGER NOT NULL PRIMARY KEY,'parent_id'\tINTEGER NOT NULL DEFAULT -1,'title'\tTEXT,'description'\tTEXT,'orderIndex'\tINTEGER NOT NULL DEFAULT 99999,'status'\tTEXT,'updateDatetime' INTEGER,'createDatetime' INTEGER)");
			// parent_id defaults to -1, and orderIndex (created with a default of 99999) is
			// indexed for sorted listings.
			db.execSQL("CREATE INDEX `tblKnowledgeCategory_parentId` ON `tblKnowledgeCategory` (`parent_id` ASC);");
			db.execSQL("CREATE INDEX `tblKnowledgeCategory_orderIndex` ON `tblKnowledgeCategory` (`orderIndex` ASC);");
			db.execSQL("CREATE INDEX `tblKnowledgeCategory_status` ON `tblKnowledgeCategory` (`status` ASC);");

			// _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so rows keep the id the caller
			// supplies; KnowledgeDocument.persistance inserts the id it got from the server.
			db.execSQL("CREATE TABLE 'tblKnowledgeDocument' ('_id'\tINTEGER NOT NULL PRIMARY KEY,'category_id'\tINTEGER NOT NULL DEFAULT -1,'attribute'\tTEXT,'title'\tTEXT,'description'\tTEXT,'binaryType'\tTEXT,'binaryPath'\tTEXT,'binaryThumbnail'\tTEXT,'creatorName'\tTEXT,'orderIndex'\tINTEGER NOT NULL DEFAULT 99999,'status'\tTEXT,'updateDatetime' INTEGER,'createDatetime' INTEGER)");
			db.execSQL("CREATE INDEX `tblKnowledgeDocument_categoryId` ON `tblKnowledgeDocument` (`category_id` ASC);");
			db.execSQL("CREATE INDEX `tblKnowledgeDocument_orderIndex` ON `tblKnowledgeDocument` (`orderIndex` ASC);");
			db.execSQL("CREATE INDEX `tblKnowledgeDocument_status` ON `tblKnowledgeDocument` (`status` ASC);");

			// Every score column is indexed on its own, along with type, category, order and
			// status.
			db.execSQL("CREATE TABLE 'tblAirEvent' ('_id'\tINTEGER NOT NULL PRIMARY KEY,'category_id'\tINTEGER NOT NULL DEFAULT -1,'type'\tTEXT,'title'\tTEXT,'description'\tTEXT,'binaryType'\tTEXT,'binaryPath'\tTEXT,'binaryThumbnail'\tTEXT,'creatorName'\tTEXT,'score'\tINTEGER,'pmScore'\tINTEGER,'vocScore'\tINTEGER,'co2Score'\tINTEGER,'temperatureScore'\tINTEGER,'humidityScore'\tINTEGER,'orderIndex'\tINTEGER NOT NULL DEFAULT 99999,'status'\tTEXT,'updateDatetime' INTEGER,'createDatetime' INTEGER)");
			db.execSQL("CREATE INDEX `tblAirEvent_score` ON `tblAirEvent` (`score` ASC);");
			db.execSQL("CREATE INDEX `tblAirEvent_pmScore` ON `tblAirEvent` (`pmScore` ASC);");
			db.execSQL("CREATE INDEX `tblAirEvent_vocScore` ON `tblAirEvent` (`vocScore` ASC);");
			db.execSQL("CREATE INDEX `tblAirEvent_co2Score` ON `tblAirEvent` (`co2Score` ASC);");
			db.execSQL("CREATE INDEX `tblAirEvent_temperatureScore` ON `tblAirEvent` (`temperatureScore` ASC);");
			db.execSQL("CREATE INDEX `tblAirEvent_humidityScore` ON `tblAirEvent` (`humidityScore` ASC);");
			db.execSQL("CREATE INDEX `tblAirEvent_type` ON `tblAirEvent` (`type` ASC);");
			db.execSQL("CREATE INDEX `tblAirEvent_categoryId` ON `tblAirEvent` (`category_id` ASC);");
			db.execSQL("CREATE INDEX `tblAirEvent_orderIndex` ON `tblAirEvent` (`orderIndex` ASC);");
			db.execSQL("CREATE INDEX `tblAirEvent_status` ON `tblAirEvent` (`status` ASC);");

			// These run last. addColumnForHistory needs tblAQXHistory to exist already, and the
			// two table methods drop any existing table before creating it.
			addMessagesTable(db);
			addConnectionStatusTable(db);
			addColumnForHistory(db);     //add column PSI for tblAQXHistory table
		}
		catch (Exception ex)
		{
			LOG.error("onCreate exception" + ex.toString());
		}
	}

	/**
	 * Drops the table first, so calling it on a database that already has tblMessages recreates it
	 * empty rather than failing. read defaults to 'n', and the publish and overdue times default
	 * to -1.
	 */
	public void addMessagesTable(SQLiteDatabase db)
	{
		LOG.info("addMessagesTable");
		try
		{
			db.execSQL("DROP TABLE IF EXISTS tblMessages");
			db.execSQL("CREATE TABLE 'tblMessages' ('_id'\tINTEGER NOT NULL PRIMARY KEY,'type'\tTEXT,'title'\tTEXT,'contentType'\tTEXT,'contentData'\tTEXT,'devices'\tINTEGER,'topics'\tINTEGER,'overdueDatetime' INTEGER DEFAULT -1,'publishDatetime' INTEGER DEFAULT -1,'read'\tTEXT DEFAULT 'n','status'\tTEXT,'updateDatetime' INTEGER,'createDatetime' INTEGER)");
			db.execSQL("CREATE INDEX `tblMessages_publishDatetime` ON `tblMessages` (`publishDatetime` ASC);");
			db.execSQL("CREATE INDEX `tblMessages_overdueDatetime` ON `tblMessages` (`overdueDatetime` ASC);");
			db.execSQL("CREATE INDEX `tblMessages_status` ON `tblMessages` (`status` ASC);");
			db.execSQL("CREATE INDEX `tblMessages_devices` ON `tblMessages` (`devices` ASC);");
			db.execSQL("CREATE INDEX `tblMessages_topics` ON `tblMessages` (`topics` ASC);");
			db.execSQL("CREATE INDEX `tblMessages_read` ON `tblMessages` (`read` ASC);");

		}
		catch (Exception ex)
		{
			LOG.error("onCreate exception" + ex.toString());
		}
	}

	/**
	 * Same drop-then-create pattern as addMessagesTable, so any existing rows are discarded.
	 */
	public void addConnectionStatusTable(SQLiteDatabase db)
	{
	    LOG.info("tblConnnectStatus");
	    try
        {
            db.execSQL("DROP TABLE IF EXISTS tblConnnectStatus");
            db.execSQL("CREATE TABLE 'tblConnnectStatus' ('_id'\tINTEGER NOT NULL PRIMARY KEY,'macAddress'\tTEXT,'connectStatus'\tTEXT,'latitude'\tREAL,'longitude'\tREAL,'createDatetime' INTEGER)");
            db.execSQL("CREATE INDEX `tblConnnectStatus_createDatetime` ON `tblConnnectStatus` (`createDatetime` ASC);");
            db.execSQL("CREATE INDEX `tblConnnectStatus_macAddress` ON `tblConnnectStatus` (`macAddress` ASC);");

        }
        catch (Exception ex)
        {
            LOG.error("onCreate exception" + ex.toString());
        }
	}
	/**
	 * SQLite's ALTER TABLE ADD COLUMN fails when the column already exists. Such a failure is
	 * caught and logged here, so a second call leaves the table unchanged.
	 */
	public void addColumnForHistory(SQLiteDatabase db)
	{
		LOG.info("addColumnForHistory");
		try
		{
			db.execSQL("ALTER TABLE tblAQXHistory ADD COLUMN 'psi' REAL DEFAULT NULL;");
		}
		catch (Exception ex)
		{
			LOG.error("addColumnForHistory exception" + ex.toString());
		}
	}
	/**
	 * Each step increments oldVersion so that the next step's check matches, which chains the
	 * steps in order. For example, a stored version of 11 skips the first block, adds
	 * tblConnnectStatus and becomes 12, then adds the psi column and becomes 13.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion != newVersion)
		{
			LOG.info("onUpgrade");
			if (newVersion > oldVersion)
			{
				if (oldVersion == 10)
				{
					addMessagesTable(db);
					oldVersion++;
					LOG.info("upgrade from version 10");
				}
				if (oldVersion == 11)
				{
					addConnectionStatusTable(db);
					oldVersion++;
					LOG.info("upgrade from version 11");
				}
				if (oldVersion == 12)
				{
					addColumnForHistory(db);
					oldVersion++;
					LOG.info("upgrade from version 12");
				}
			}
			else
			{
				// Dropping these tables discards their rows before onCreate builds the schema
				// again.
				db.execSQL("DROP TABLE IF EXISTS tblAQX");
				db.execSQL("DROP TABLE IF EXISTS tblAQXSite");
				db.execSQL("DROP TABLE IF EXISTS tblAQXHistory");
				db.execSQL("DROP TABLE IF EXISTS tblEvent");
				db.execSQL("DROP TABLE IF EXISTS tblMessages");

				onCreate(db);
			}
		}
	}
}
