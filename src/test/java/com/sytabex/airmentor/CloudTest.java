/*
 * Robolectric tests that drive the app against StubServer: the service's uploads of readings,
 * connect statuses and user events, the message list and its unread badge, the knowledge center's
 * category drill-down, recommendations for a reading or a topic, and failed syncs. Each test
 * writes rows through AirPlanDatabaseHelper, starts activities or the service, then waits on
 * visible results, GLOBAL preferences or the requests StubServer records. Server counts are read
 * before acting, so assertions check growth rather than totals. Small helpers walk adapters and
 * view trees for titles and texts, count broadcasts and read single values from the database.
 */
package com.sytabex.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytabex.airmentor.database.AirEvent;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.database.KnowledgeCategory;
import com.sytabex.airmentor.database.KnowledgeDocument;
import com.sytabex.airmentor.service.AirPlanService;
import com.sytabex.airmentor.util.Messages;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXCondition;
import com.sytabex.data.provider.AQXEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.StubServer;

/** Cloud upload (J21), server messages (J31), knowledge center (J29) and recommendations (J30) on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Address stored with every reading and status row here; the upload test expects it back as
     * macAddress.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the StubServer counts read in the tests are used as baselines,
        // never assumed to start at zero.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // the helper keeps one database for the process: give each test its own
        ReflectionHelpers.setStaticField(AirPlanDatabaseHelper.class, "mAirPlanDatabase", null);
    }

    @Test
    public void serviceUploadsStoredReadingsOnceThirtyWaitAndKeepsTheLastId() throws Exception {
        // One hour back, so the 35 readings stored at one-minute steps from here all lie in the
        // past.
        long start = System.currentTimeMillis() - 3600000L;
        // Ten readings, minutes 0 to 9: the test expects these alone not to be uploaded.
        store(0, 10, start);
        for (int i = 0; i < 30; i++)
            AirPlanDatabaseHelper.persistentConnectStatus(MAC, null, i % 2 == 0 ? "connect" : "disconnect", app);
        AQXEvent event = new AQXEvent();
        event.setMacAddress(MAC);
        event.setType(1);
        // Seconds, not milliseconds.
        event.setIssueDatetime(start / 1000);
        event.setDescription("Opened the window");
        AirPlanDatabaseHelper.persistent(event, app);
        // The pushed user event is expected to carry this value as userDevice.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d00d");
        // Baselines taken before the service starts, so the asserts below measure only what this
        // run sends.
        int posts = StubServer.received("pushAQXConditions.php").size();
        int rows = StubServer.rows("pushAQXConditions.php").size();
        int statusRows = StubServer.rows("pushConnectStatus.php").size();

        // Idling the main looper delivers the broadcast; the service it started is then read from
        // the application's started queue.
        app.sendBroadcast(new Intent("com.sytabex.airmentor.service.APP_START"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AirPlanService.class.getName(), service.getComponent().getClassName());
        // Creates and starts the service from that intent, with flags 0 and start id 1.
        Robolectric.buildService(AirPlanService.class, service).create().startCommand(0, 1);

        // Both timestamps become non-empty once the service has published connect statuses and
        // events.
        Wait.until(() -> !global().getString("latestConnectStatusPublishTime", "").isEmpty()
                && !global().getString("latestEventUpdatedTime", "").isEmpty(), 10000);
        assertEquals(statusRows + 30, StubServer.rows("pushConnectStatus.php").size());
        List<Map<String, Object>> events = StubServer.rows("pushUserEvent.php");
        assertEquals("Opened the window", events.get(events.size() - 1).get("description"));
        assertEquals("d00d", events.get(events.size() - 1).get("userDevice"));
        Wait.settle(500);
        // The readings post count must be unchanged here even though statuses and events were
        // sent.
        assertEquals("10 waiting readings are not sent", posts, StubServer.received("pushAQXConditions.php").size());

        // Readings at minutes 10 to 34, bringing the stored total to 35.
        store(10, 25, start);
        // Moves the main looper clock ten minutes ahead, running any delayed work that falls due
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // latestLogId keeps its default -1 until an upload records one.
        Wait.until(() -> !"-1".equals(global().getString("latestLogId", "-1")), 10000);
        Wait.settle(500);
        // Exactly one post carried all waiting readings.
        assertEquals(posts + 1, StubServer.received("pushAQXConditions.php").size());
        List<Map<String, Object>> sent = StubServer.rows("pushAQXConditions.php");
        // 10 earlier plus 25 new gives 35 rows in that one post.
        assertEquals(rows + 35, sent.size());
        assertEquals(MAC, sent.get(sent.size() - 1).get("macAddress"));
        // The recorded id is the highest _id in tblAQX.
        assertEquals(String.valueOf(maxReadingId()), global().getString("latestLogId", ""));
        // The last reading is i = 34, so its publish time is start plus 34 minutes, formatted the
        // same way store wrote it.
        assertEquals(Utils.ISO8601Format.format(new Date(start + 34 * 60000L)), global().getString("latestPublishTime", ""));
    }

    @Test
    public void syncedMessageIsListedAndCountsAsUnreadUntilOpened() throws Exception {
        // Sets OOBE in GLOBAL before HomeActivity is built; the rename test in DeviceCenterTest
        // does the same before opening home.
        global().edit().putBoolean("OOBE", true).commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        TextView badge = home.get().findViewById(R.id.message_notify_indicator);
        // Waits for the badge to show, then settles so the count read is not an earlier value.
        Wait.until(() -> badge.getVisibility() == View.VISIBLE, 10000);
        Wait.settle(300);
        assertEquals("the listed unread: not the hidden one", "4", badge.getText().toString());

        // Clicking message_notify starts the list screen; its intent is found in home's started
        // queue and the activity is built from it.
        home.get().findViewById(R.id.message_notify).performClick();
        ServerMessageListActivity list = Robolectric.buildActivity(ServerMessageListActivity.class,
                started(home.get(), ServerMessageListActivity.class)).setup().get();
        ListView listView = list.findViewById(R.id.listview_server_messages);
        // Four rows, the same count the badge showed.
        Wait.until(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 4, 5000);
        int last = 3;   // oldest first: the weekly report is the newest
        // getView with no view to reuse builds a fresh row for position 3.
        View row = listView.getAdapter().getView(last, null, listView);
        assertEquals("Your weekly air report", ((TextView) row.findViewById(R.id.list_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_type_icon).getVisibility());
        assertFalse(((TextView) row.findViewById(R.id.list_issueDatetime)).getText().toString().isEmpty());

        // Opening the newest message starts ServerMessageActivity with its database _id, 101.
        listView.performItemClick(row, last, listView.getAdapter().getItemId(last));
        Intent open = started(list, ServerMessageActivity.class);
        assertEquals(101L, open.getLongExtra("_id", -1));
        ServerMessageActivity message = Robolectric.buildActivity(ServerMessageActivity.class, open).setup().get();
        // Building that screen marks row 101 read, with 'y' in the read column.
        Wait.until(() -> "y".equals(column("SELECT read FROM tblMessages WHERE _id=101")), 5000);
        assertTrue(shadowOf((WebView) message.findViewById(R.id.server_event_webview))
                .getLastLoadData().data.contains("Weekly report"));

        // Runs 100 ms of main-looper work before the list's laid-out children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View news = listView.getChildAt(2);
        // Swipes across the vertical middle of the third child and confirms the dialog that
        // follows; the row with _id 102 is then expected to have status 'x'.
        swipe(listView, news.getTop() + news.getHeight() / 2f);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> "x".equals(column("SELECT status FROM tblMessages WHERE _id=102")), 5000);

        int syncs = StubServer.received("queryServerMessages.php").size();
        // Pausing and resuming home is expected to trigger a fresh queryServerMessages request.
        home.pause().resume();
        Wait.until(() -> StubServer.received("queryServerMessages.php").size() > syncs, 10000);
        Wait.settle(500);
        // 4 unread minus 101, now read, minus 102, now deleted, leaves 2.
        assertEquals("2", badge.getText().toString());
        assertEquals("a deleted message stays deleted after the next sync", "x", column("SELECT status FROM tblMessages WHERE _id=102"));
    }

    @Test
    public void knowledgeCategoryOpensToItsDocumentsWithThumbnails() throws Exception {
        ActivityController<KnowledgeCenterActivity> center = Robolectric.buildActivity(KnowledgeCenterActivity.class).setup();
        ListView list = center.get().findViewById(R.id.knowledge_list_view);
        Wait.until(() -> titles(list).equals(listOf("Indoor air", "Outdoor air")), 10000);

        // The goto-detail view in row 0 replaces the top categories with its three subcategories.
        row(list, 0).findViewById(R.id.catetory_goto_detail).performClick();
        Wait.until(() -> titles(list).equals(listOf("Particles", "Gases", "Comfort")), 5000);
        // Selects position 1, Gases, then opens its detail; five documents follow.
        list.performItemClick(null, 1, 1);
        row(list, 1).findViewById(R.id.catetory_goto_detail).performClick();
        Wait.until(() -> titles(list).size() == 5, 5000);
        List<String> titles = titles(list);
        assertTrue(titles.toString(), titles.contains("Why CO2 makes you sleepy") && titles.contains("Open two windows")
                && !titles.contains("What is PM2.5?"));

        // Creates the list's child views so getChildAt can be indexed by the positions found in
        // titles.
        shadowOf(list).populateItems();
        View video = list.getChildAt(titles.indexOf("Why CO2 makes you sleepy"));
        ImageView thumbnail = video.findViewById(R.id.catetory_binary_thumbnail);
        // The thumbnail appears after a wait and is also written under files/binary/kd/202.png.
        Wait.until(() -> thumbnail.getDrawable() != null, 10000);
        assertTrue(new File(app.getFilesDir(), "binary/kd/202.png").length() > 0);
        // The icon is shown for the video document and kept INVISIBLE, not GONE, for an ordinary
        // one.
        assertEquals(View.VISIBLE, video.findViewById(R.id.home_landscape_app_icon).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(titles.indexOf("VOC from new furniture"))
                .findViewById(R.id.home_landscape_app_icon).getVisibility());

        // Back walks up one level at a time: documents to subcategories, to top categories, then
        // finishes the activity.
        center.get().onBackPressed();
        Wait.until(() -> titles(list).equals(listOf("Particles", "Gases", "Comfort")), 5000);
        center.get().onBackPressed();
        Wait.until(() -> titles(list).equals(listOf("Indoor air", "Outdoor air")), 5000);
        center.get().onBackPressed();
        assertTrue(center.get().isFinishing());
    }

    @Test
    public void highCo2RecommendsTheCo2DocumentAndCo2ScoredEvents() throws Exception {
        // Only CO2 is raised here; the test expects the CO2 document and CO2-scored events, not
        // the purifier event.
        AQXCondition condition = new AQXCondition();
        condition.setCO2(2500);
        condition.setPM25(10);
        condition.setPM100(20);
        condition.setVOC(100);
        // The reading travels as the condition extra, so AQXCondition must be Parcelable or
        // Serializable for putExtra to accept it.
        Intent intent = new Intent(app, RecommendActivity.class).putExtra("condition", condition).putExtra("macAddress", MAC);
        RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();

        ViewGroup topic = recommend.findViewById(R.id.recommended_topic);
        ViewGroup events = recommend.findViewById(R.id.recommended_events);
        // Two event rows are expected: the CO2-scored ones.
        Wait.until(() -> texts(topic).contains("Why CO2 makes you sleepy") && events.getChildCount() == 2, 10000);
        Wait.settle(300);
        List<String> shown = texts(events);
        assertTrue(shown.toString(), shown.contains("Open two windows") && shown.contains("Keep a snake plant"));
        // Neither the PM-scored event nor the air-condition event-type label may appear.
        assertFalse(shown.toString(), shown.contains("Run the air purifier") || shown.contains(app.getString(R.string.event_type_air_condition)));
    }

    @Test
    public void pm25TopicRecommendsPmScoredEvents() throws Exception {
        // A topic alone, with no reading or address.
        Intent intent = new Intent(app, RecommendActivity.class).putExtra("recommendTopic", "PM25");
        RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();

        ViewGroup events = recommend.findViewById(R.id.recommended_events);
        // The purifier event shows; the CO2-scored ones must not.
        Wait.until(() -> texts(events).contains("Run the air purifier"), 10000);
        Wait.settle(300);
        List<String> shown = texts(events);
        assertFalse(shown.toString(), shown.contains("Open two windows") || shown.contains("Keep a snake plant"));
    }

    @Test
    public void failedSyncToastsAndKeepsWhatIsStored() throws Exception {
        // The next categories request fails; the screen toasts the unavailable message and lists
        // nothing.
        StubServer.failNext("queryKnowledgeCategories.php");
        ActivityController<KnowledgeCenterActivity> first = Robolectric.buildActivity(KnowledgeCenterActivity.class).setup();
        Wait.until(() -> app.getString(R.string.server_notwork_unavailable).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(0, ((ListView) first.get().findViewById(R.id.knowledge_list_view)).getAdapter().getCount());
        first.pause().stop().destroy();

        // The next open succeeds and lists the two categories.
        ActivityController<KnowledgeCenterActivity> second = Robolectric.buildActivity(KnowledgeCenterActivity.class).setup();
        Wait.until(() -> titles(second.get().findViewById(R.id.knowledge_list_view)).size() == 2, 10000);
        second.pause().stop().destroy();

        // Counts taken before the documents sync fails, to show that failure adds a broadcast but
        // no toast.
        int toasts = ShadowToast.shownToastCount();
        int failures = sent(Messages.SYNC_NO_NETWORK_AVAILABLE);
        StubServer.failNext("queryKnowledgeDocuments.php");
        ListView kept = Robolectric.buildActivity(KnowledgeCenterActivity.class).setup().get().findViewById(R.id.knowledge_list_view);
        // the failed documents sync is over (no failNext left for the next test)
        Wait.until(() -> sent(Messages.SYNC_NO_NETWORK_AVAILABLE) > failures, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        // The stored categories stay listed and the toast count is unchanged.
        Wait.until(() -> titles(kept).equals(listOf("Indoor air", "Outdoor air")), 5000);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /**
     * Counts every broadcast with this action recorded by the application, earlier ones included,
     * so callers compare against a baseline.
     */
    private int sent(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction()))
                n++;
        return n;
    }

    /**
     * GLOBAL is the same file DeviceCenterTest opens with MODE_PRIVATE; the mode flag does not
     * change which file is read.
     */
    private SharedPreferences global() {
        return app.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
    }

    /** count stored readings one minute apart, the first at start + first minutes. */
    private void store(int first, int count, long start) {
        // Reading i is stamped start + i minutes, so calls with first 0 and then first 10 make one
        // continuous run.
        for (int i = first; i < first + count; i++) {
            AQXCondition reading = new AQXCondition();
            reading.setPublishTime(Utils.ISO8601Format.format(new Date(start + i * 60000L)));
            // CO2 600 + i makes each reading distinct; PM2.5 is fixed at 12.
            reading.setCO2(600 + i);
            reading.setPM25(12);
            AirPlanDatabaseHelper.persistent(reading, MAC, null, app);
        }
    }

    private long maxReadingId() {
        // MAX over an empty table yields a null column, and Long.parseLong(null) then throws
        // NumberFormatException.
        return Long.parseLong(column("SELECT MAX(_id) FROM tblAQX"));
    }

    private String column(String sql) {
        // Returns the first column of the first row, or null if the query returns no rows;
        // try-with-resources closes the cursor on return.
        try (Cursor c = AirPlanDatabaseHelper.getAirPlanDatabase(app).getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void swipe(View list, float y) {
        // All four events share this down time; each event time adds 50 ms.
        long t = SystemClock.uptimeMillis();
        // Down near the left edge, moves to half and then 90% of the width, and up at 90%: a
        // rightward drag at one height.
        float[] xs = {10, list.getWidth() * 0.5f, list.getWidth() * 0.9f, list.getWidth() * 0.9f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], xs[i], y, 0));
        // One second of main-looper time so what the gesture starts, such as the confirm dialog,
        // can appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The intent of the last activity of that class the given one started. */
    private static Intent started(Activity from, Class<?> cls) {
        // Intents are taken from the started-activity queue until one matches; non-matching ones
        // are consumed and lost to later calls.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()))
                return i;
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    private static View row(ListView list, int position) {
        // A fresh row view for that position, not the child the list is showing.
        return list.getAdapter().getView(position, null, list);
    }

    /** Titles of the listed categories, documents and air events. */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        // An adapter not yet set gives an empty list; the null check runs on each pass.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Any item that is neither a category nor a document is cast to AirEvent, so another
            // type throws ClassCastException.
            out.add(item instanceof KnowledgeCategory ? ((KnowledgeCategory) item).getTitle()
                    : item instanceof KnowledgeDocument ? ((KnowledgeDocument) item).getTitle() : ((AirEvent) item).getTitle());
        }
        return out;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Depth-first over the view tree; a TextView subclass such as a Button counts too, and
        // other leaves add nothing.
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static List<String> listOf(String... items) {
        // A fixed-size list; equals compares elements in order with the ArrayList that titles
        // returns.
        return java.util.Arrays.asList(items);
    }
}
