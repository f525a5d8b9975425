/*
 * Robolectric tests for data paths outside the wizard: the service's live post of sensor readings,
 * TaiwanEPA provider calls, reverse geocoding, the parcel round trip of a reading broadcast, the
 * drawer's product item and ProductActivity, and the alarm receiver. StubServer answers the
 * network, records requests and posted rows per endpoint, and can fail the next call to one.
 * Asynchronous callbacks are gathered into a Result or a list and polled with Wait.until. setUp
 * clears the database helper's static so each test builds a new database, and tearDown resets the
 * static realtime-post flag the first test turns on.
 */
package com.sytabex.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.WebView;
import android.widget.ListView;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.service.AirPlanAlarmReceiver;
import com.sytabex.airmentor.service.AirPlanService;
import com.sytabex.airmentor.util.GeoService;
import com.sytabex.data.provider.AQXCondition;
import com.sytabex.data.provider.AQXHistory;
import com.sytabex.data.provider.AQXSite;
import com.sytabex.data.provider.TaiwanEPA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StubSensor;
import standin.StubServer;

/**
 * Live post (service, ENABLE_REALTIME_POST), the TaiwanEPA provider (jobs.md J41), reverse
 * geocoding, the product pages (J4) and the alarm relay (J23), on the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    private static final String MAC = "C0:FF:EE:00:00:23";
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(AirPlanDatabaseHelper.class, "mAirPlanDatabase", null);   // one database per test
    }

    @After
    public void tearDown() {
        // The flag is static, so it is cleared after every test to keep it from leaking into the
        // next one.
        HomeActivity.ENABLE_REALTIME_POST = false;
    }

    @Test
    public void liveReadingIsPostedOnceWithinAMinute() throws Exception {
        HomeActivity.ENABLE_REALTIME_POST = true;
        // One bound sensor address and a stored location; the posted row must carry this latitude.
        app.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putStringSet("BleAddresses", Collections.singleton(MAC))
                .putFloat("latitude", 25.0478f).putFloat("longitude", 121.5319f).commit();
        // Per-device preferences mark the sensor as bound and to be connected.
        app.getSharedPreferences("DEVICE_" + MAC, Context.MODE_PRIVATE).edit().putBoolean("bind", true).putBoolean("connect", true).commit();
        StubSensor sensor = new StubSensor(app, MAC, "air mentor");
        // PM2.5 is the second value, 37, which the first post must carry.
        sensor.setReading(600, 37, 52, 24.5, 55, 120, 41, 90);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        int before = StubServer.rows("pushSensorData.php").size();

        // The start broadcast leads to a service start, whose intent is read just below to build
        // the service.
        app.sendBroadcast(new Intent("com.sytabex.airmentor.service.APP_START"));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(AirPlanService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Wait.until(() -> {   // the service discovers the sensor after a delay, then listens
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return sensor.notifyLive();
        }, 10000);
        // Waits for the first post, then sends a second reading at once.
        Wait.until(() -> StubServer.rows("pushSensorData.php").size() > before, 10000);
        sensor.setReading(650, 44, 60, 24.5, 55, 120, 48, 90);
        assertTrue(sensor.notifyLive());
        // Gives a second post time to happen; none must come within the minute.
        Wait.settle(1500);

        List<Map<String, Object>> rows = StubServer.rows("pushSensorData.php");
        assertEquals("one post within the minute", before + 1, rows.size());
        assertEquals(MAC, rows.get(before).get("macAddress"));
        assertEquals(37, ((Number) rows.get(before).get("pm25")).intValue());
        // The tolerance covers the float rounding of the latitude stored in preferences.
        assertEquals(25.0478, ((Number) rows.get(before).get("latitude")).doubleValue(), 1e-4);
    }

    @Test
    public void taiwanEpaSiteConditionCarriesTheWeatherOfItsNearestStation() throws Exception {
        AQXSite zhongshan = new AQXSite();
        zhongshan.setName("Zhongshan");
        zhongshan.setLatitude(25.062361f);
        zhongshan.setLongitude(121.526528f);
        Result<AQXSite> got = new Result<>();
        // The call returns true once the request is sent; the answer comes through the callback,
        // which fills the Result.
        assertTrue(new TaiwanEPA(app).getSiteCondition(app, zhongshan, got::set));
        got.await();

        // Status 0 with one site: its county, air values and the weather of the nearest station.
        assertEquals(0, got.status);
        assertEquals(1, got.items.size());
        assertEquals("Taipei City", got.items.get(0).getCounty());
        AQXCondition now = got.items.get(0).getCurrentCondition();
        assertEquals(19f, now.getPM25(), 0);
        assertEquals(38f, now.getPSI(), 0);
        assertEquals("Taipei station, the nearest", 26.4f, now.getTemperature(), 1e-3f);
        assertEquals(71f, now.getHumidity(), 1e-3f);

        // A failing weather feed turns the whole answer into status 2 with no items.
        StubServer.failNext("O-A0001-001.xml");
        Result<AQXSite> noWeather = new Result<>();
        new TaiwanEPA(app).getSiteCondition(app, zhongshan, noWeather::set);
        noWeather.await();
        assertEquals("HTTP error of the weather feed", 2, noWeather.status);
        assertNull(noWeather.items);
    }

    @Test
    public void taiwanEpaListsSitesCurrentConditionsAndDailyHistory() throws Exception {
        TaiwanEPA epa = new TaiwanEPA(app);
        Result<AQXSite> sites = new Result<>();
        epa.getAvailableAQXSite(app, sites::set);
        sites.await();
        assertEquals("[Qianzhen, Matsu, Banqiao, Tainan, Zhongshan]", names(sites.items));   // by county
        try (Cursor c = AirPlanDatabaseHelper.getAirPlanDatabase(app).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM tblAQXSite WHERE providerName=?", new String[]{TaiwanEPA.PROVIDER_NAME})) {
            assertTrue(c.moveToFirst());
            assertEquals(5, c.getInt(0));
        }

        Result<AQXSite> all = new Result<>();
        epa.getCurrentCondition(app, all::set);
        all.await();
        assertEquals("[Banqiao, Qianzhen, Tainan, Zhongshan]", names(all.items));   // Matsu has no reading

        Result<AQXCondition> daily = new Result<>();
        // The fifth listed site is Zhongshan; the lambda maps the two-argument callback onto the
        // Result and always reports status 0.
        assertTrue(epa.getSiteHistory(app, sites.items.get(4), 2, (items, error) -> daily.set(items, 0)));
        daily.await();
        assertEquals(2, daily.items.size());
        // Two daily entries, the newer one first.
        assertTrue("newest first", daily.items.get(0).getPublishTime().compareTo(daily.items.get(1).getPublishTime()) > 0);
    }

    @Test
    public void reverseGeocodingNamesCountyAndTownshipOfAPoint() throws Exception {
        List<GeoService.GeoResult> got = new ArrayList<>();
        GeoService.reverseGeoCoding(25.0634, 121.5264, got::add);
        // Each lookup is awaited before the next, so the list holds the answers in request order.
        Wait.until(() -> got.size() == 1, 10000);
        GeoService.reverseGeoCoding(0.0, 0.0, got::add);
        Wait.until(() -> got.size() == 2, 10000);

        assertEquals("Taipei City", got.get(0).county);
        assertEquals("Zhongshan District", got.get(0).township);
        assertNull("no place near the sea point", got.get(1));
    }

    @Test
    public void reverseGeocodingWorksWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale before = Locale.getDefault();
        // German formats decimals with a comma; the lookup must still find the place.
        Locale.setDefault(Locale.GERMANY);
        List<GeoService.GeoResult> got = new ArrayList<>();
        try {
            GeoService.reverseGeoCoding(25.0634, 121.5264, got::add);
            Wait.until(() -> got.size() == 1, 10000);
        } finally {
            // The default locale is restored even when the wait fails, so other tests keep theirs.
            Locale.setDefault(before);
        }
        assertEquals("Taipei City", got.get(0).county);
    }

    @Test
    public void readingBroadcastArrivesWholeAndCarriesNoFileDescriptor() {
        AQXCondition sent = new AQXCondition();
        sent.setPM25(37);
        sent.setDeltaTemperature(12);
        sent.setPublishTimeTick(1500000000123L);
        sent.setAqxSiteId(42);
        Intent intent = new Intent("com.sytabex.planair.device.aqxupdate").putExtra("aqxCondition", sent);   // as AirPlanService sends it
        assertFalse(intent.hasFileDescriptors());
        // Writing the intent to a parcel and reading it back mimics delivery to another process.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The class loader lets the extras find AQXCondition when they are unparcelled.
        received.setExtrasClassLoader(AQXCondition.class.getClassLoader());
        AQXCondition got = received.getParcelableExtra("aqxCondition");
        assertEquals(37f, got.getPM25(), 0);
        assertEquals(12f, got.getDeltaTemperature(), 0);
        assertEquals(1500000000123L, got.getPublishTimeTick());
        assertEquals(42L, got.getAqxSiteId());

        Bundle history = new Bundle();
        history.putParcelable("aqxHistory", new AQXHistory());
        // A history placed in a Bundle must carry no file descriptor either.
        assertFalse(history.hasFileDescriptors());
    }

    @Test
    public void drawerProductOpensWebsiteAndProductPageShowsItsAsset() throws Exception {
        // The OOBE flag is set so Home opens normally instead of sending a first run to the
        // wizard.
        app.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putBoolean("OOBE", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        ListView drawer = home.findViewById(R.id.lsv_drawer_menu);
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            commands.add(((HomeActivity.AirPlanMenu) drawer.getAdapter().getItem(i)).command);
        assertFalse("no proxy item while the flag is off", commands.contains("CHT_Proxy"));
        // Clicks the item at the position of the Product command.
        drawer.performItemClick(null, commands.indexOf("Product"), 0);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.oobe_url_airmentor), browser.getDataString());

        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, new Intent(app, ProductActivity.class)).setup().get();
        WebView page = product.findViewById(R.id.product_web_viewer);
        assertEquals("file:///android_asset/html-product/index.html", shadowOf(page).getLastLoadedUrl());
        // The asset must exist and hold at least one byte.
        assertTrue(app.getAssets().open("html-product/index.html").read() >= 0);
    }

    @Test
    public void alarmIsRelayedAsWakeup() {
        app.sendBroadcast(new Intent(app, AirPlanAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent must be the wakeup relayed by the receiver.
        assertEquals("com.sytabex.airmentor.service.wakeup", sent.get(sent.size() - 1).getAction());
    }

    private static String names(List<AQXSite> sites) {
        List<String> out = new ArrayList<>();
        for (AQXSite s : sites) out.add(s.getName());
        return out.toString();
    }

    /** One callback's answer. */
    private static class Result<T> {
        List<T> items;
        int status = -1;

        void set(List<T> items, int status) {
            this.items = items;
            this.status = status;
        }

        void await() throws Exception {
            Wait.until(() -> status >= 0, 10000);
        }
    }
}
