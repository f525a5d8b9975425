/*
 * Opens the app's screens as a user reaches them and checks what they show. startHome sets the
 * first-run flag and builds HomeActivity, clickDrawer taps a drawer row and returns the Intent it
 * started, and start builds that activity after checking its class. Events and server messages are
 * written through the app's database helpers before a screen opens, and Wait.until polls for rows
 * and texts that load asynchronously. Each test begins with the helper's static database cleared.
 */
package com.sytabex.airmentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.database.ServerMessage;
import com.sytabex.airmentor.ui.SwipeDismissListViewTouchListener;
import com.sytabex.airmentor.util.Messages;
import com.sytabex.data.provider.AQXCondition;
import com.sytabex.data.provider.AQXEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The UI base classes, the settings and About screens, as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class UiTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() throws Exception {
        // The helper keeps its database in a static field; each test gets its own app data.
        ReflectionHelpers.setStaticField(AirPlanDatabaseHelper.class, "mAirPlanDatabase", null);
    }

    /** HomeActivity past its first-run check, as after the setup wizard. */
    static HomeActivity startHome() {
        RuntimeEnvironment.getApplication().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE)
                .edit().putBoolean("OOBE", true).commit();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Taps the drawer row with this command; returns the Intent it starts (null if none). */
    static Intent clickDrawer(HomeActivity home, String command) {
        // Drains intents started earlier, so the one returned below comes only from this tap; the
        // loop body is empty by design.
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
        ListView drawer = (ListView) home.findViewById(R.id.lsv_drawer_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            // Only AirPlanMenu items carry a command; any other row is skipped.
            if (item instanceof HomeActivity.AirPlanMenu && command.equals(((HomeActivity.AirPlanMenu) item).command)) {
                drawer.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no drawer item " + command);
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        assertNotNull(intent);
        // Fails before building if the drawer started no activity or a different one.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A horizontal drag of dx across the row, as a finger does. */
    private static void swipe(ListView list, int row, float dx) {
        View v = list.getChildAt(row);
        // Starting at one eighth of the width keeps a drag of three quarters of the width inside
        // the list.
        float x = list.getWidth() / 8f;
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves 30 ms apart, then the finger lifts at 180 ms, so the whole drag takes 180
            // ms.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, x + dx, y, 0));
        // One second lets the dismiss animation and its callbacks finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void storeEvent(int type, long issue, String description) {
        AQXEvent event = new AQXEvent();
        event.setMacAddress("AA:BB:CC:DD:EE:01");
        event.setType(type);
        event.setIssueDatetime(issue);
        event.setDescription(description);
        AirPlanDatabaseHelper.persistent(event, ctx);
    }

    @Test
    public void swipeDismissesAnEventRowUnlessCanDismissRefuses() throws Exception {
        // Issue times are in seconds, one hour (3600 s) apart.
        storeEvent(0, 1462350600L, "Cooking");
        storeEvent(1, 1462354200L, "Cleaning");
        EventListActivity activity = start(EventListActivity.class, new Intent(ctx, EventListActivity.class));
        final ListView list = (ListView) activity.findViewById(R.id.event_list);
        // Both rows must be on screen before a row can be swiped.
        Wait.until(() -> list.getChildCount() == 2, 5000);

        // Dismissing the first row leaves only Cleaning and opens a confirmation dialog.
        swipe(list, 0, list.getWidth() * 0.75f);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Cleaning", ((JSONObject) list.getAdapter().getItem(0)).getString("description"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.dismiss();

        // A row that canDismiss refuses stays in place.
        final List<Integer> dismissed = new ArrayList<Integer>();
        // This listener replaces the list's own, so canDismiss returning false must stop the
        // dismiss.
        SwipeDismissListViewTouchListener refusing = new SwipeDismissListViewTouchListener(list,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        return false;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        dismissed.add(reverseSortedPositions.length);
                    }
                });
        list.setOnTouchListener(refusing);
        swipe(list, 0, list.getWidth() * 0.75f);
        assertTrue(dismissed.isEmpty());
        assertEquals(1, list.getAdapter().getCount());
        // The refused row slides back to no horizontal offset.
        assertEquals(0f, list.getChildAt(0).getTranslationX(), 0f);
    }

    @Test
    public void settingsFromTheDrawerSwitchTheTemperatureToFahrenheit() {
        HomeActivity home = startHome();
        AirPlanPreferenceActivity settings = start(AirPlanPreferenceActivity.class, clickDrawer(home, "Settings"));
        ListView prefs = (ListView) settings.findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();

        AQXCondition condition = new AQXCondition();
        condition.setTemperature(25f);
        // The first preference row switches units: 25 × 9 / 5 + 32 gives 77.0 °F.
        assertEquals("25.0 °C", condition.getFormattedTemperature(settings, true));
        prefs.performItemClick(prefs.getChildAt(0), 0, 0);
        assertEquals("77.0 °F", condition.getFormattedTemperature(settings, true));
    }

    @Test
    public void aboutFromTheDrawerShowsTheManifestVersion() throws Exception {
        // The expected version is read from the manifest, so the test follows any change to
        // versionName.
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        Matcher m = Pattern.compile("android:versionName=\"([^\"]+)\"").matcher(manifest);
        assertTrue(m.find());

        AboutActivity about = start(AboutActivity.class, clickDrawer(startHome(), "About"));
        assertEquals("Version " + m.group(1), ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void titleBarFollowsALateTitleAndTheBadgeCountsUnreadMessages() throws Exception {
        // One hundred unread messages, one more than the badge shows as a number.
        for (int id = 1; id <= 100; id++) {
            ServerMessage.loadFromServer(new JSONObject().put("id", id).put("type", "news")
                    .put("title", "<b>Report</b> " + id).put("contentType", "html")
                    .put("contentData", "<p>Filters</p>").put("status", "y")).persistance(ctx);
        }
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        final TextView badge = (TextView) about.findViewById(R.id.message_notify_indicator);
        // Above 99 unread the badge reads 99+.
        Wait.until(() -> "99+".equals(badge.getText().toString()), 5000);
        assertEquals(View.VISIBLE, badge.getVisibility());

        // The message screen sets its title when the row arrives, and shows no badge.
        ServerMessageActivity message = start(ServerMessageActivity.class,
                new Intent(ctx, ServerMessageActivity.class).putExtra("_id", 1L));
        // The title lives in the action bar's custom view; the HTML title shows as plain text,
        // Report 1.
        final TextView label = (TextView) message.getActionBar().getCustomView().findViewById(R.id.title_label);
        Wait.until(() -> "Report 1".equals(label.getText().toString()), 5000);
        assertNotEquals(View.VISIBLE, message.findViewById(R.id.message_notify_indicator).getVisibility());

        // Reading it leaves 99 unread; the sync broadcast refreshes the badge.
        ctx.sendBroadcast(new Intent(Messages.SYNC_MESSAGES_FROM_SERVER));
        Wait.until(() -> "99".equals(badge.getText().toString()), 5000);

        message.findViewById(R.id.title_button_back).performClick();
        assertTrue(message.isFinishing());
    }
}
