/*
 * Checks, under Robolectric with native graphics, several things: the status bands and colour
 * standards in Utils, temperature text under the unit preference, how publish times survive a
 * database round trip, the drawer's CSV export, the JSON records AirPlanServer builds for upload,
 * an image download cut short, and whether saves and queries close their cursors. Before each test
 * the helper's static instance is cleared, so the database is reopened. After each test
 * Utils.applicationPath is cleared. Rows are read back through AirPlanDatabaseHelper.asyncQuery,
 * and its callback is awaited by pumping the main looper through Wait.until.
 */
package com.sytabex.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.sytabex.airmentor.database.AirEvent;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.database.ServerMessage;
import com.sytabex.airmentor.server.AirPlanServer;
import com.sytabex.airmentor.util.GeoService;
import com.sytabex.airmentor.util.ImageLoader;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXCondition;
import com.sytabex.data.provider.AQXEvent;
import com.sytabex.data.provider.AQXHistory;
import com.sytabex.data.provider.AQXSite;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Utils' rules and formats, and AirPlanServer's upload records, as the app uses them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
    /**
     * Device address given to stored readings and events, and used again as a selection argument
     * when rows are read back.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * One Robolectric application context, passed to every Utils, helper and loader call below.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() throws Exception {
        // Clears the helper's cached static instance by reflection, so a helper opened in an
        // earlier test is not reused here.
        ReflectionHelpers.setStaticField(AirPlanDatabaseHelper.class, "mAirPlanDatabase", null);
    }

    @After
    public void noApplicationPath() {
        // The export test points this at external storage; clearing it keeps that folder from
        // leaking into the next test.
        Utils.applicationPath = null;
    }

    /**
     * PM10 takes the same value as PM2.5, so one number drives both bands; publish time, status
     * and other fields stay unset.
     */
    private static AQXCondition reading(float pm25, float co2, float temperature, float humidity, float voc) {
        AQXCondition c = new AQXCondition();
        c.setPM25(pm25);
        c.setPM100(pm25);
        c.setCO2(co2);
        c.setTemperature(temperature);
        c.setHumidity(humidity);
        c.setVOC(voc);
        return c;
    }

    /** Rows as AirPlanDatabaseHelper.asyncQuery hands them to its callers. */
    private JSONArray query(String table, String selection, String... args) throws Exception {
        // A one-element array lets the anonymous callback hand back its rows. It stays null until
        // success runs, so a call to failure ends in Wait.until's AssertionError after 5 s.
        final JSONArray[] out = new JSONArray[1];
        // Rows come sorted by _id ascending. The limit "0,300" is SQLite's offset,count form: from
        // the first row, at most 300 rows.
        AirPlanDatabaseHelper.asyncQuery(ctx, table, null, selection, args, null, null, "_id ASC", "0,300",
                new AirPlanDatabaseHelper.AsyncQueryCallback() {
                    @Override
                    public void success(JSONArray rows) {
                        out[0] = rows;
                    }

                    @Override
                    public void failure() {
                    }
                });
        // Each poll idles the main looper, so a result posted to the main thread gets delivered.
        Wait.until(() -> out[0] != null, 5000);
        return out[0];
    }

    @Test
    public void statusAndStandardsAtBandEdges() {
        // Both sides of each PM2.5 edge are checked, for example 15 is Good and 16 is Moderate,
        // 250 is Very unhealthy and 251 is Hazardous.
        String[][] pm25 = {{"0", "Good"}, {"15", "Good"}, {"16", "Moderate"}, {"35", "Moderate"},
                {"36", "Unhealthy for sensitive groups"}, {"250", "Very unhealthy"}, {"251", "Hazardous"}};
        for (String[] c : pm25) {
            assertEquals(c[0], c[1], Utils.getPM25Status(ctx, reading(Float.parseFloat(c[0]), 0, 0, 0, 0)));
        }
        // The low and high readings straddle each limit: PM10 54/55, CO2 1000/1001, temperature
        // 18/18.1, humidity 39/40, VOC 220/1001.
        AQXCondition low = reading(54, 1000, 18f, 39, 220);
        AQXCondition high = reading(55, 1001, 18.1f, 40, 1001);
        assertEquals("Good", Utils.getPM100Status(ctx, low));
        assertEquals("Moderate", Utils.getPM100Status(ctx, high));
        assertEquals("Good", Utils.getCO2Status(ctx, low));
        assertEquals("Stuffy", Utils.getCO2Status(ctx, high));
        assertEquals("Cold", Utils.getTemperatureStatus(ctx, low));
        assertEquals("Comfortable", Utils.getTemperatureStatus(ctx, high));
        assertEquals("Dry", Utils.getHumidityStatus(ctx, low));
        assertEquals("Comfortable", Utils.getHumidityStatus(ctx, high));
        assertEquals("Good", Utils.getVOCStatus(ctx, low));
        assertEquals("Poor", Utils.getVOCStatus(ctx, high));
        // A VOC of 1000 still averages to Good, while the 1001 in high gives Moderate.
        assertEquals("Good", Utils.getGasAvgStatus(ctx, reading(0, 0, 0, 0, 1000)));
        assertEquals("Moderate", Utils.getGasAvgStatus(ctx, high));

        // The chart fills the average text with the rounded value; the band follows that value.
        String unit = ctx.getString(R.string.aqx_condition_unit_pm);
        // 15.4 rounds to 15 and 15.5 rounds to 16, so the band word has to match the rounded
        // number that is shown, not the raw float.
        assertEquals("1-hour average 15 μg/m³: good.",
                String.format(Utils.getPM25AvgStatus(ctx, 15.4f), Math.round(15.4f), unit));
        assertEquals("1-hour average 16 μg/m³: moderate.",
                String.format(Utils.getPM25AvgStatus(ctx, 15.5f), Math.round(15.5f), unit));
        assertEquals("1-hour average 28 °C: comfortable.", String.format(Utils.getTemperatureAvgStatus(ctx, 28.4f),
                Math.round(28.4f), ctx.getString(R.string.aqx_condition_unit_temperature)));

        Map<Integer, Integer> standard = Utils.getPM25Standard(ctx);
        // The keys come out in ascending order as the lower edges of the bands, and the first
        // band's colour is a fixed green.
        assertEquals(Arrays.asList(0, 15, 35, 54, 150, 250), new ArrayList<Integer>(standard.keySet()));
        assertEquals(Color.parseColor("#FF00E400"), (int) standard.get(0));
        assertEquals(Arrays.asList(-40, 18, 28), new ArrayList<Integer>(Utils.getTemperatureStandard(ctx).keySet()));
        // Each band counts as one unit. 16 lies one twentieth of the way from 15 to 35, so it
        // gives 1.05, and 300 lies past the last key, 250, and gives 5.5.
        assertEquals(0f, Utils.getNormalizeValue(standard, 0), 1e-4);
        assertEquals(1f, Utils.getNormalizeValue(standard, 15), 1e-4);
        assertEquals(1.05f, Utils.getNormalizeValue(standard, 16), 1e-4);
        assertEquals(5.5f, Utils.getNormalizeValue(standard, 300), 1e-4);
        // Home walks these while the key is at most the AQI: 50 is still good, 51 moderate.
        assertEquals(Arrays.asList(0, 51, 101, 151, 201, 301), new ArrayList<Integer>(Utils.getAQIRecommend(ctx).keySet()));
        assertEquals(0, (int) Utils.getAQIRecommendDialog(ctx).get(51));
        assertEquals(1, (int) Utils.getAQIRecommendDialog(ctx).get(101));
    }

    @Test
    public void temperatureTextFollowsTheUnitPreference() {
        AQXCondition c = reading(0, 0, 25f, 0, 0);
        assertEquals("25.0 °C", c.getFormattedTemperature(ctx, true));
        // The key is spelled as the app stores it. Setting it to false switches to Fahrenheit, so
        // 25 °C becomes 25 × 9/5 + 32 = 77.0 °F.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("TemperaturUnit", false).commit();
        assertEquals("77.0 °F", c.getFormattedTemperature(ctx, true));
        c.setTemperature(-40f);
        // Passing false drops the unit. -40 is the same in both scales, so the text alone cannot
        // show which unit applies.
        assertEquals("-40.0", c.getFormattedTemperature(ctx, false));
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("TemperaturUnit", true).commit();
        assertEquals("-40.0 °C", c.getFormattedTemperature(ctx, true));
    }

    @Test
    public void publishTimesRoundTripThroughTheDatabase() throws Exception {
        // Three written forms: plain, ISO 8601 in UTC, and one without seconds. The ISO form's
        // expected text comes from the same two Utils formats because it depends on the local time
        // zone, and the form without seconds gains ":00".
        String[] written = {"2016-05-04 08:30:00", "2016-05-04T08:30:00Z", "2016-05-04 09:15"};
        String[] expected = {"2016-05-04 08:30:00", Utils.datetimeFormat.format(Utils.ISO8601Format.parse(written[1])),
                "2016-05-04 09:15:00"};
        for (String time : written) {
            AQXCondition c = reading(10, 600, 25, 50, 100);
            c.setPublishTime(time);
            AirPlanDatabaseHelper.persistent(c, MAC, null, ctx);
        }
        SQLiteDatabase db = AirPlanDatabaseHelper.getAirPlanDatabase(ctx).getReadableDatabase();
        // meatureDatetime holds seconds since the epoch. The hour column is truncated in UTC. The
        // week column is year and %W (the Monday-based week of the year, starting at 00) in local
        // time.
        Cursor cursor = db.rawQuery("SELECT *, strftime('%Y-%m-%d %H:00:00', meatureDatetime, 'unixepoch') AS hour,"
                + " strftime('%Y-%W', meatureDatetime, 'unixepoch', 'localtime') AS week FROM tblAQX ORDER BY _id", null);
        for (int i = 0; i < written.length; i++) {
            assertTrue(cursor.moveToNext());
            AQXCondition back = new AQXCondition();
            AirPlanDatabaseHelper.toObject(cursor, back);
            assertEquals(expected[i], back.getPublishTime());

            // The charts' bookkeeping: the UTC hour, and the week raised by one as year-week.
            long seconds = cursor.getLong(cursor.getColumnIndex("meatureDatetime"));
            String hour = cursor.getString(cursor.getColumnIndex("hour"));
            // Both sides drop the minutes, so for 08:30 UTC, seconds / 3600 * 3600 matches the
            // parsed "…08:00:00" hour text.
            assertEquals(seconds / 3600 * 3600, Utils.datetimeFormat_UTC.parse(hour).getTime() / 1000);
            String[] week = cursor.getString(cursor.getColumnIndex("week")).split("-");
            // The %W number is raised by one before datetimeWeekFormat parses it. For all three
            // times this gives midnight of the same Monday.
            Date monday = Utils.datetimeWeekFormat.parse(week[0] + "-" + (Integer.parseInt(week[1]) + 1));
            assertEquals("2016-05-02 00:00:00", Utils.datetimeFormat.format(monday));
        }
        cursor.close();
    }

    @Test
    public void exportFromTheDrawerWritesEveryStoredReading() throws Exception {
        // The first reading has a location and a status containing a comma. The second has only
        // PM2.5, another address and no location.
        AQXCondition first = reading(12, 650, 24.5f, 55, 120);
        first.setPublishTime("2016-05-04 08:30:00");
        first.setStatus("Good, fresh");
        AirPlanDatabaseHelper.persistent(first, MAC, new GeoService.GeoPoint(25.5, 121.5), ctx);
        AQXCondition second = new AQXCondition();
        second.setPM25(40);
        second.setPublishTime("2016-05-04 08:35:00");
        AirPlanDatabaseHelper.persistent(second, "AA:BB:CC:DD:EE:02", null, ctx);

        HomeActivity home = UiTest.startHome();
        // As AirPlanService sets it.
        Utils.applicationPath = Environment.getExternalStorageDirectory();
        // The folder must exist before the drawer's Export writes into it.
        Utils.applicationPath.mkdirs();
        UiTest.clickDrawer(home, "Export");

        // Exactly one .csv file is expected, and the latest toast must name its full path.
        File[] files = Utils.applicationPath.listFiles((dir, name) -> name.endsWith(".csv"));
        assertEquals(1, files.length);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(files[0].getAbsolutePath()));
        List<String> lines = Files.readAllLines(files[0].toPath());
        // One header line plus one line per stored reading, from both device addresses.
        assertEquals(3, lines.size());
        List<String> header = Arrays.asList(lines.get(0).split(","));
        // Splits only on commas followed by an even number of quotes up to the line end. That
        // keeps "Good, fresh" as one field with its quotes. The -1 keeps trailing empty fields.
        String[] row1 = lines.get(1).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        String[] row2 = lines.get(2).split(",", -1);
        assertEquals(MAC, row1[header.indexOf("macAddress")]);
        assertEquals("2016-05-04 08:30:00", row1[header.indexOf("meatureDatetime")]);
        assertEquals("12", row1[header.indexOf("pm25")]);
        assertEquals("25.5", row1[header.indexOf("latitude")]);
        assertEquals("\"Good, fresh\"", row1[header.indexOf("status")]);
        assertEquals("AA:BB:CC:DD:EE:02", row2[header.indexOf("macAddress")]);
        assertEquals("2016-05-04 08:35:00", row2[header.indexOf("meatureDatetime")]);
        // A CO2 that was never set is exported as an empty field, not as 0.
        assertEquals("", row2[header.indexOf("co2")]);
    }

    @Test
    public void uploadRecordsOfTheThreeTables() throws Exception {
        AQXCondition c = reading(12, 650, 24.5f, 55, 120);
        // With a CO2 of Float.MIN_VALUE, co2 is left out of the upload record, as the assertion
        // below shows.
        c.setCO2(Float.MIN_VALUE);
        c.setPublishTime("2016-05-04T08:30:00Z");
        AirPlanDatabaseHelper.persistent(c, MAC, new GeoService.GeoPoint(25.5, 121.5), ctx);
        AirPlanDatabaseHelper.persistentConnectStatus(MAC, null, "connect", ctx);
        Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        AQXEvent event = new AQXEvent();
        event.setMacAddress(MAC);
        event.setType(2);
        // 1462350600 seconds is the same instant as the reading's publish time, so issueDatetime
        // comes back as the same UTC text.
        event.setIssueDatetime(1462350600L);
        event.setDescription("Opened the window");
        event.setPhoto(photo);
        // The previous and following readings supply the event record's co2 and co2_n, 1500 and
        // 700.
        event.setPrevios(reading(0, 1500, 0, 0, 0));
        event.setFollows(reading(0, 700, 0, 0, 0));
        AirPlanDatabaseHelper.persistent(event, ctx);
        // Taken after the saves. The stamped create and update times must fall within 60 s of it.
        long now = System.currentTimeMillis();

        // The selections of AirPlanService.mSendLog.
        JSONObject record = AirPlanServer.toRecordJSON(
                query("tblAQX", "aqxSite_id=? AND _id>? AND macAddress != ''", "-1", "-1").getJSONObject(0));
        assertEquals(MAC, record.getString("macAddress"));
        assertEquals("2016-05-04 08:30:00", record.getString("meatureDatetime"));
        assertEquals(12.0, record.getDouble("pm25"), 1e-6);
        assertEquals(25.5, record.getDouble("latitude"), 1e-6);
        // The record has no co2 key at all, rather than a near-zero value.
        assertFalse(record.has("co2"));

        // "createDatetime>0" selects every stored status. The test never sets a time, so the one
        // checked is stamped at save time and rendered in UTC.
        JSONObject status = AirPlanServer.toConnectStatusJSON(
                query("tblConnnectStatus", "createDatetime>? AND macAddress != ''", "0").getJSONObject(0));
        assertEquals("connect", status.getString("connectStatus"));
        assertEquals(now, Utils.datetimeFormat_UTC.parse(status.getString("createDatetime")).getTime(), 60000);

        JSONObject sent = AirPlanServer.toUserEventJSON(
                query("tblEvent", "updateDatetime>? AND macAddress != ''", "0").getJSONObject(0));
        assertEquals("2016-05-04 08:30:00", sent.getString("issueDatetime"));
        assertEquals(1500, sent.getDouble("co2"), 1e-6);
        assertEquals(700, sent.getDouble("co2_n"), 1e-6);
        assertEquals(now, Utils.datetimeFormat_UTC.parse(sent.getString("createDatetime")).getTime(), 60000);
        assertEquals(now, Utils.datetimeFormat_UTC.parse(sent.getString("updateDatetime")).getTime(), 60000);
        AQXEvent back = new AQXEvent();
        // Parsing the record's own text back in shows that the photo survives JSON: still 4 pixels
        // wide, and red at (3,2), its bottom-right pixel.
        AirPlanDatabaseHelper.toObject(new JSONObject(sent.toString()), back);
        assertEquals(1462350600L, back.getIssueDatetime());
        assertEquals("Opened the window", back.getDescription());
        assertNotNull(back.getPhoto());
        assertEquals(4, back.getPhoto().getWidth());
        assertEquals(Color.RED, back.getPhoto().getPixel(3, 2));
    }

    @Test
    public void thumbnailDownloadCutOffMidwayLeavesNoImageFile() throws Exception {
        // The target file sits under the app's files folder; its parent is created so only the
        // download decides whether the file appears.
        File image = new File(ctx.getFilesDir(), "binary/kd/7.png");
        image.getParentFile().mkdirs();
        // Port 0 picks a free port. The backlog is 1, and the socket binds to loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread cut = new Thread(() -> {   // promises a 1 KB chunk, sends 8 bytes of it, then the link drops
                try (Socket s = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    // Reads request lines up to the blank line, so the reply is sent only after
                    // the whole request has arrived.
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) ;
                    // The chunk size 400 is hex for 1024 bytes, but only the 8-byte PNG signature
                    // follows. Closing the socket at the end of the try ends the body mid-chunk.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "400\r\n\u0089PNG\r\n\u001a\n").getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception ignored) {
                }
            });
            cut.start();
            new ImageLoader().loadImage(new ImageView(ctx), image.getPath(), "http://127.0.0.1:" + server.getLocalPort() + "/thumbs/7.png");
            // The join is bounded at 5 s. settle then pumps the main looper for 500 ms, so any
            // cleanup posted after the failure has run before the file is checked.
            cut.join(5000);
            Wait.settle(500);
        }
        assertFalse("a cut-off download is not kept as the image", image.exists());
    }

    @Test
    public void savesAndJsonQueriesCloseTheirCursors() throws Exception {
        // Drops CloseGuard records from earlier work, so only cursors leaked in this test count.
        ShadowCloseGuard.reset();
        AirEvent event = new AirEvent();
        event.setId(5);
        event.persistance(ctx);   // inserts
        event.persistance(ctx);   // updates
        ServerMessage message = new ServerMessage();
        message.setId(6);
        message.persistance(ctx);
        message.persistance(ctx);
        AQXSite site = new AQXSite();
        site.setProviderName("EPA");
        site.setName("Zhongshan");
        AirPlanDatabaseHelper.persistent(site, ctx);
        // The site is saved twice, as the event and the message are, so both the insert and the
        // update paths run.
        AirPlanDatabaseHelper.persistent(site, ctx);
        AirPlanDatabaseHelper.persistent(new AQXHistory(), MAC, null, ctx);
        // This query's own cursor is also subject to the leak check below.
        assertEquals(1, query("tblAQXHistory", "macAddress=?", MAC).length());

        List<String> open = new ArrayList<>();   // where each cursor still open was opened, by Robolectric's CloseGuard record
        // For each cursor leak, the first stack frame inside the app's package names the method
        // that opened it. Comparing against "[]" makes a failure list those methods.
        for (Throwable t : ShadowCloseGuard.getErrors())
            for (StackTraceElement f : t.getStackTrace())
                if (String.valueOf(t.getMessage()).contains("Cursor") && f.getClassName().startsWith("com.sytabex.")) {
                    open.add(f.getClassName() + "." + f.getMethodName());
                    break;
                }
        assertEquals("[]", open.toString());
    }
}
