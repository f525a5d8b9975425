/*
 * Exercises the event screens under Robolectric: the editor that records an event with a type
 * icon, date, time and photo; the list that shows and deletes events; the detail screen with its
 * before/after averages and chart pages; and the background service that fills each event's
 * averages. Each test seeds the event table and the sensor history through the database helper. It
 * then starts an activity or the service with an intent and polls the table or the views until the
 * background work shows. setUp must run first so every test gets a new database, and all times are
 * epoch seconds.
 */
package com.sytabex.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.service.AirPlanService;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXEvent;
import com.sytabex.data.provider.AQXHistory;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The event diary (jobs J22, J26-J28): add, list, delete, detail and the service's refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventTest {
    /**
     * Device address that every history record is filed under; most events use it too, so their
     * averages are drawn from those readings.
     */
    private static final String MAC = "C0:FF:EE:00:00:11";
    private Application app;
    /**
     * Current time in epoch seconds, the unit the event and history helpers store.
     */
    private long now;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The helper keeps its database, and AQXEvent its arrays, in statics across tests.
        ReflectionHelpers.setStaticField(AirPlanDatabaseHelper.class, "mAirPlanDatabase", null);
        AQXEvent.unloadResource();
        // Dividing by 1000 turns milliseconds into the seconds that issue times are stored in.
        now = System.currentTimeMillis() / 1000;
    }

    @Test
    public void eventSavedWithPhotoListsWithPhotoAndPsiChange() throws Exception {
        Calendar when = Calendar.getInstance();
        // Three hours back keeps the picked moment in the past and leaves room for readings two
        // hours after it.
        when.add(Calendar.HOUR_OF_DAY, -3);
        EventEditorActivity editor = Robolectric.buildActivity(EventEditorActivity.class,
                new Intent(app, EventEditorActivity.class).putExtra("macAddress", MAC)).setup().get();

        editor.findViewById(R.id.event_editor_date_value).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date picker must not offer future days, so its upper limit is at or before now.
        assertTrue(date.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.event_editor_time_value).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The issue time the editor saved, in seconds, so the history readings can be placed one
        // and two hours either side of it.
        long issue = when.getTimeInMillis() / 1000;
        history(issue - 7200, 100, 40);
        history(issue - 3600, 80, 30);
        history(issue + 3600, 60, 20);
        history(issue + 7200, 60, 10);

        // The fourth icon on the first grid page picks a type, and the editor writes that type's
        // name and a CRLF into the description.
        tapIcon(editor, 3);
        TextView description = (TextView) editor.findViewById(R.id.event_editor_description_value);
        assertEquals("Cooking\r\n", description.getText().toString());
        description.append("Oven on");

        // Album, then crop: the test plays both apps and hands back the pictures they return.
        editor.findViewById(R.id.event_editor_take_photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The shadow records activities started for a result and lets the test deliver their
        // answers, standing in for the album and crop apps.
        ShadowActivity shadow = shadowOf(editor);
        Intent album = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // An 800x600 all-blue picture, so any pixel of the later thumbnail can be checked for
        // blue.
        Bitmap picked = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        Uri pickedUri = Uri.fromFile(new File(app.getCacheDir(), "picked.png"));
        write(picked, pickedUri, Bitmap.CompressFormat.PNG);
        shadow.receiveResult(album, Activity.RESULT_OK, new Intent().setData(pickedUri));
        // After a picture comes back from the album, the editor sends that file on to crop.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop request carries the picked file as its data; the test scales that file to the
        // requested outputX by outputY and writes it where EXTRA_OUTPUT points.
        Bitmap source = BitmapFactory.decodeFile(crop.getData().getPath());
        int side = crop.getIntExtra("outputX", 0);
        write(Bitmap.createScaledBitmap(source, side, crop.getIntExtra("outputY", 0), true),
                (Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Bitmap.CompressFormat.PNG);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        // A successful crop makes the photo preview visible.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.event_editor_photo_value).getVisibility());

        editor.findViewById(R.id.event_editor_function_save).performClick();
        // Saving closes the editor and opens the detail screen for the new row, whose id comes
        // back in the event_id extra.
        assertTrue(editor.isFinishing());
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), opened.getComponent().getClassName());
        final long id = opened.getLongExtra("event_id", -1);
        // The averages are filled after the save, so the test waits until both columns are
        // non-null before listing.
        Wait.until(() -> column(id, "psi_n") != null && column(id, "psi") != null, 5000);

        // Drawer "Events"
        ListView list = listOf(new Intent(app, EventListActivity.class), 1);
        View row = list.getChildAt(0);
        assertEquals("Cooking\r\nOven on", ((TextView) row.findViewById(R.id.list_event_type_name)).getText().toString());
        ImageView photo = (ImageView) row.findViewById(R.id.list_event_photo);
        assertEquals(View.VISIBLE, photo.getVisibility());
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The list shows the cropped photo at 400 by 400, and since the source was all blue its
        // centre pixel is blue.
        assertEquals(400, shown.getWidth());
        assertEquals(400, shown.getHeight());
        assertEquals(Color.BLUE, shown.getPixel(200, 200));
        // 90 before, 60 after: (90 - 60) / 60
        assertEquals("50%", ((TextView) row.findViewById(R.id.list_event_trend_text)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_event_trend_icon).getVisibility());

        // Tapping a row opens the detail screen with that row's id.
        list.performItemClick(row, 0, id);
        Intent detail = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getLongExtra("event_id", -1));
    }

    @Test
    public void detailShowsBeforeAfterAveragesAndChartPages() throws Exception {
        long issue = now - 3 * 3600;
        // Event of type 0 three hours ago; the readings below give psi 90 before and 60 after, and
        // pm2.5 35 before and 15 after.
        long id = event(MAC, issue, 0);
        history(issue - 7200, 100, 40);
        history(issue - 3600, 80, 30);
        history(issue + 3600, 60, 20);
        history(issue + 7200, 60, 10);

        ActivityController<EventActivity> shown = Robolectric.buildActivity(EventActivity.class,
                new Intent(app, EventActivity.class).putExtra("event_id", id)).setup();
        EventActivity activity = shown.get();
        // The summary table has seven rows once the averages have loaded in the background.
        final ViewGroup table = waitForTable(activity, 7);
        assertRow(table.getChildAt(0), "90", "60", "50 %");
        // pm2.5 row: (40 + 30) / 2 = 35 before, (20 + 10) / 2 = 15 after, and (35 - 15) / 15 gives
        // 133 %.
        assertRow(table.getChildAt(1), "35", "15", "133 %");
        // the light chart text stands on the pager's dark background
        assertEquals(app.getColor(R.color.airplan_home_information_background),
                ((ColorDrawable) activity.findViewById(R.id.event_pager).getBackground()).getColor());

        RuntimeEnvironment.setQualifiers("+land");   // turning the phone keeps the shown detail
        shown.configurationChange(app.getResources().getConfiguration());
        // assertSame proves the controller kept the same activity rather than building a new one,
        // so the old table is still in place.
        assertSame(activity, shown.get());
        assertRow(table.getChildAt(0), "90", "60", "50 %");

        // Before window down to one hour: only the reading one hour before is left.
        activity.findViewById(R.id.event_before_group).performClick();
        // The range dialog is shown from posted work, so the main looper is drained before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.event_range_numberpicker)).setValue(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With one hour before, only the reading of 80 remains, so the change is (80 - 60) / 60 =
        // 33 %.
        Wait.until(() -> "80".equals(text(table.getChildAt(0), R.id.event_performacne_previous_value)), 5000);
        assertEquals("1 h", ((TextView) activity.findViewById(R.id.event_before_duration)).getText().toString());
        assertRow(table.getChildAt(0), "80", "60", "33 %");

        // Page 5 is VOC, in ppb (gas on an SKU2 sensor is in ppm).
        assertEquals("ppb", unitOnPage(activity, 5));
        // The preferences file is named after the second event's address, so only that event's
        // detail sees the SKU2 model; its table has five rows, and its gas chart sits on page 3.
        app.getSharedPreferences("DEVICE_AA:00", 0).edit().putString("SKU", "SKU2").commit();
        EventActivity sku2 = Robolectric.buildActivity(EventActivity.class, new Intent(app, EventActivity.class)
                .putExtra("event_id", event("AA:00", issue, 1))).setup().get();
        waitForTable(sku2, 5);
        assertEquals("ppm", unitOnPage(sku2, 3));
    }

    @Test
    public void serviceRefreshGivesEachYoungEventItsOwnAverages() throws Exception {
        // Two events an hour apart; the reading at -150 minutes falls only after the first, and
        // the reading at -90 minutes after both.
        final long first = event(MAC, now - 3 * 3600, 0);
        final long second = event(MAC, now - 2 * 3600, 1);
        history(now - 150 * 60, 40, 10);
        history(now - 90 * 60, 100, 10);

        // The broadcast starts the service; idling delivers it, and the service is then created by
        // hand from the recorded intent because Robolectric only records started services.
        app.sendBroadcast(new Intent("com.sytabex.airmentor.service.APP_START"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AirPlanService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(AirPlanService.class, start).create().startCommand(0, 1);
        Wait.until(() -> column(first, "psi_n") != null && column(second, "psi_n") != null, 5000);
        // First event: (40 + 100) / 2 = 70; second: only the reading of 100 comes after it.
        assertEquals(70.0, column(first, "psi_n"), 0.01);
        assertEquals(100.0, column(second, "psi_n"), 0.01);

        // Ten minutes later the after-averages are taken again.
        history(now - 30 * 60, 160, 10);
        // Advancing the main looper's clock by ten minutes runs the service's next scheduled
        // refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Wait.until(() -> column(second, "psi_n") > 120, 5000);
        // With the new reading of 160 the first becomes (40 + 100 + 160) / 3 = 100 and the second
        // (100 + 160) / 2 = 130, so each event keeps its own set of readings.
        assertEquals(100.0, column(first, "psi_n"), 0.01);
        assertEquals(130.0, column(second, "psi_n"), 0.01);
    }

    @Test
    public void swipeAsksAndDeletesTheRow() throws Exception {
        long a = event(MAC, now - 7200, 0);
        long b = event(MAC, now - 3600, 1);
        // A third event is stored but left out of the id list, so the list must show only the two
        // it was given.
        event(MAC, now - 1800, 2);

        // A chart mark with several events opens the list of just those.
        ListView list = listOf(new Intent(app, EventListActivity.class).putExtra("events", new long[] {a, b}), 2);
        View row = list.getChildAt(0);
        // Touches go through the middle of the first row, which is event a, as the later asserts
        // show.
        int y = row.getTop() + row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // Down near the left edge, then moves to 80 percent of the width on the same line, make a
        // horizontal swipe; the second of idling lets its animation finish and the dialog appear.
        touch(list, t, MotionEvent.ACTION_DOWN, 10, y);
        touch(list, t + 20, MotionEvent.ACTION_MOVE, 60, y);
        touch(list, t + 40, MotionEvent.ACTION_MOVE, list.getWidth() * 0.8f, y);
        touch(list, t + 60, MotionEvent.ACTION_UP, list.getWidth() * 0.8f, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this Air conditioner event?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is waited for by id; then b and the unlisted third event remain in the table,
        // and the list keeps only b.
        Wait.until(() -> count("_id=" + a) == 0, 5000);
        assertEquals(2, count("1=1"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(b, list.getAdapter().getItemId(0));
    }

    @Test
    public void saveWithoutTypeShowsNoTypeMessage() {
        EventEditorActivity editor = Robolectric.buildActivity(EventEditorActivity.class,
                new Intent(app, EventEditorActivity.class).putExtra("macAddress", MAC)).setup().get();
        // No icon was tapped, so saving is refused with a toast, the editor stays open and no row
        // is written.
        editor.findViewById(R.id.event_editor_function_save).performClick();
        assertEquals(app.getString(R.string.event_messages_no_type), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(0, count("1=1"));
    }

    @Test
    public void summaryPageCountsItsTrendIconsOnceAndComesBackAfterRecreation() throws Exception {
        long issue = now - 3 * 3600;
        long id = event(MAC, issue, 0);
        history(issue - 3600, 80, 30);
        history(issue + 3600, 60, 20);
        ActivityController<EventActivity> shown = Robolectric.buildActivity(EventActivity.class,
                new Intent(app, EventActivity.class).putExtra("event_id", id)).setup();
        waitForTable(shown.get(), 7);
        // The tag is the one FragmentPagerAdapter gives the page at position 0 of the event pager.
        EventHomeFragment summary = (EventHomeFragment) shown.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.event_pager + ":0");
        int icons = summary.trendUp.size() + summary.trendDown.size();
        assertTrue(icons > 0);
        // Refreshing three times must leave the icon lists at the size they had after the first
        // load; they must not grow with each rebuild.
        for (int i = 0; i < 3; i++) {   // each refresh rebuilds the rows and their icons
            summary.refreshPerformance();
            Wait.settle(300);
        }
        assertEquals(icons, summary.trendUp.size() + summary.trendDown.size());

        shown.recreate();   // as after the process was restored: the page comes back with its event
        // After recreation the readings at -1 h and +1 h still give 80, 60 and (80 - 60) / 60 = 33
        // %.
        assertRow(waitForTable(shown.get(), 7).getChildAt(0), "80", "60", "33 %");
    }

    @Test
    public void averagesCloseTheirCursors() throws Exception {
        long issue = now - 3 * 3600;
        history(issue - 3600, 80, 30);
        AQXEvent event = new AQXEvent();
        event.setMacAddress(MAC);
        event.setIssueDatetime(issue);
        // Counts the cursors reported as leaked so far, so only leaks from the two calls below
        // change the total.
        int open = openCursors();
        // With -1 and 7200 the only reading, an hour before the issue time, gives 80; the call
        // with 1 finds no reading after it, and neither may leave a cursor open.
        assertEquals(80.0, EventHomeFragment.getCondition(app, event, -1, 7200).getPSI(), 0.01);
        EventHomeFragment.getCondition(app, event, 1, 7200);
        assertEquals(open, openCursors());
    }

    @Test
    public void cameraPhotoIsCroppedAfterTheEditorWasRecreated() throws Exception {
        ActivityController<EventEditorActivity> editor = Robolectric.buildActivity(EventEditorActivity.class,
                new Intent(app, EventEditorActivity.class).putExtra("macAddress", MAC)).setup();
        // No option is chosen in the dialog; the click alone is enough to set mTempFile.
        editor.get().findViewById(R.id.event_editor_take_photo).performClick();   // names the camera's file
        File photo = ReflectionHelpers.getField(editor.get(), "mTempFile");

        editor.recreate();   // the system ended the editor while the camera was in front
        // Called on the new instance with null data, as a camera returns when it wrote to a given
        // file; the crop must still point at the file named before recreation.
        editor.get().onActivityResult(EventEditorActivity.TAKE_PICTURE_FROM_CAMERA, Activity.RESULT_OK, null);
        Intent crop = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(photo), crop.getData());
    }

    /**
     * Clicks the grid on the pager's first page at the given position, with the position also used
     * as the item id.
     */
    private void tapIcon(EventEditorActivity editor, int index) {
        ViewPager pager = (ViewPager) editor.findViewById(R.id.event_editor_icon_selector);
        GridView grid = (GridView) pager.getChildAt(0);
        grid.performItemClick(grid.getChildAt(index), index, index);
    }

    /**
     * Opens the list screen and waits until its adapter is set and exactly the expected number of
     * rows is laid out, since rows load in the background.
     */
    private ListView listOf(Intent intent, final int rows) throws Exception {
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.event_list);
        Wait.until(() -> list.getAdapter() != null && list.getChildCount() == rows, 5000);
        return list;
    }

    /**
     * Returns the summary table of the detail screen once it holds the expected number of rows;
     * table rows are read through this view after the wait.
     */
    private ViewGroup waitForTable(EventActivity activity, int rows) throws Exception {
        final ViewGroup table = (ViewGroup) activity.findViewById(R.id.event_performances);
        assertNotNull(table);
        Wait.until(() -> table.getChildCount() == rows, 5000);
        return table;
    }

    /**
     * Switches the pager without animation and drains the looper so the page's fragment has a view
     * before its unit label is read.
     */
    private String unitOnPage(EventActivity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.event_pager);
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment chart = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.event_pager + ":" + page);
        return text(chart.getView(), R.id.airplan_chart_title_unit);
    }

    /** Cursors (and their windows) opened and not yet closed. */
    private static int openCursors() {
        int n = 0;
        // ShadowCloseGuard keeps an error for each guarded object that was dropped without being
        // closed; only those whose message mentions Cursor are counted.
        for (Throwable t : ShadowCloseGuard.getErrors()) {
            if (String.valueOf(t.getMessage()).contains("Cursor")) {
                n++;
            }
        }
        return n;
    }

    private static void assertRow(View row, String before, String after, String change) {
        assertEquals(before, text(row, R.id.event_performacne_previous_value));
        assertEquals(after, text(row, R.id.event_performacne_follows_value));
        assertEquals(change, text(row, R.id.event_performacne_percentage));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void touch(View view, long time, int action, float x, float y) {
        // Down time and event time are both set to the given time, and meta state is 0.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycling returns the event to the pool once the view has handled it.
        event.recycle();
    }

    private static void write(Bitmap bitmap, Uri uri, Bitmap.CompressFormat format) throws Exception {
        File file = new File(uri.getPath());
        // Creates the cache folders that the crop output path may point into.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is passed, though PNG is lossless and ignores it.
            bitmap.compress(format, 100, out);
        }
    }

    /** A stored sensor record, as the history download writes it. */
    private void history(long seconds, float psi, float pm25) {
        AQXHistory h = new AQXHistory();
        // The publish time is stored as an ISO 8601 string, so seconds are turned into
        // milliseconds for the Date.
        h.setPublishTime(Utils.ISO8601Format.format(new Date(seconds * 1000)));
        h.setPsi(psi);
        h.setPM25(pm25);
        // Every reading is filed under MAC, so events on other addresses have no readings of their
        // own.
        AirPlanDatabaseHelper.persistent(h, MAC, null, app);
    }

    private long event(String mac, long issue, int type) {
        AQXEvent e = new AQXEvent();
        e.setMacAddress(mac);
        e.setIssueDatetime(issue);
        e.setType(type);
        // The description names the type, so rows of different types can be told apart.
        e.setDescription("event " + type);
        AirPlanDatabaseHelper.persistent(e, app);
        // The id read after persisting is the row's _id that the query helpers and intents use.
        return e.getId();
    }

    /**
     * Reads one column of an event row; null means no such row or a NULL value, which is how the
     * tests see averages not yet filled.
     */
    private Double column(long id, String column) {
        try (Cursor c = AirPlanDatabaseHelper.getAirPlanDatabase(app).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM tblEvent WHERE _id=?", new String[] {String.valueOf(id)})) {
            // The column name is pasted into the SQL, while the id is bound as a parameter.
            return c.moveToFirst() && !c.isNull(0) ? c.getDouble(0) : null;
        }
    }

    /**
     * Counts event rows matching a raw WHERE clause; "1=1" counts them all.
     */
    private int count(String where) {
        try (Cursor c = AirPlanDatabaseHelper.getAirPlanDatabase(app).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM tblEvent WHERE " + where, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
