/*
 * Builds the custom action bar of each secondary screen and keeps its unread-message badge in step
 * with the local message table. onCreate installs the title bar, keeps its label for later title
 * changes and starts with the badge hidden. onResume listens for the broadcast sent once the
 * server's messages are stored and queries the unread count at once, and onPause stops listening.
 * The static helpers take the Activity as a parameter, so they work on any activity whose layout
 * holds the same views, not only on subclasses.
 */
package com.sytabex.airmentor.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sytabex.airmentor.R;
import com.sytabex.airmentor.ServerMessageListActivity;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.database.ServerMessage;
import com.sytabex.airmentor.util.Messages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the secondary screens: the title bar with a back button and the title, and the
 * unread-message badge. Subclasses that must not show the badge set mSupportMessageIndicator to
 * false before super.onCreate.
 */
public abstract class AirPlanActivity extends Activity {
    private static final Logger LOG = LoggerFactory.getLogger(AirPlanActivity.class);

    /**
     * Read by both onResume and onPause, so it must not change between them: unregisterReceiver
     * throws for a receiver that is not registered.
     */
    protected boolean mSupportMessageIndicator = true;

    /**
     * Null until onCreate finds it, which is why onTitleChanged checks it before use.
     */
    private TextView mTitleLabel = null;

    /**
     * Fires on SYNC_MESSAGES_FROM_SERVER only while the screen is resumed, and asks the database
     * for the unread count again.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshMessageIndicator(AirPlanActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initTitleBar(this);
        // initTitleBar must run first, since it installs the custom view that holds this label.
        mTitleLabel = (TextView) getActionBar().getCustomView().findViewById(R.id.title_label);

        // Hidden until the unread count arrives; it stays hidden when the badge is not supported.
        setMessageIndicator(this, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mSupportMessageIndicator) {
            // The receiver is active only between onResume and onPause, so the direct refresh
            // picks up messages stored while the screen was paused.
            registerReceiver(mMessageReceiver, new IntentFilter(Messages.SYNC_MESSAGES_FROM_SERVER));
            refreshMessageIndicator(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mSupportMessageIndicator) {
            unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);

        if (mTitleLabel != null) {
            mTitleLabel.setText(title);
        }
    }

    /**
     * Puts R.layout.title_bar_activity in the action bar: the back button calls onBackPressed and
     * the label shows the activity title.
     */
    public static void initTitleBar(final Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        // DISPLAY_SHOW_CUSTOM is needed for the layout set on the next line to appear at all.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.title_bar_activity);
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(activity.getResources().getColor(R.color.airplan_title_background));
        actionBar.setBackgroundDrawable(colorDrawable);
        actionBar.setIcon(R.color.transparent);

        actionBar.getCustomView().findViewById(R.id.title_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });

        // update the label
        ((TextView) actionBar.getCustomView().findViewById(R.id.title_label)).setText(activity.getTitle());
        actionBar.getCustomView().bringToFront();
    }

    public static void refreshMessageIndicator(final Activity activity) {
        // The query answers with rows as JSON; only the first row's unreadCount is used, e.g.
        // [{"unreadCount":3}] shows "3". An empty result or a missing key leaves the badge as it
        // was.
        ServerMessage.getUnreadCount(activity, new AirPlanDatabaseHelper.AsyncQueryCallback() {
            @Override
            public void success(JSONArray result) {
                if (result != null && result.length() > 0) {
                    try {
                        JSONObject oCount = result.getJSONObject(0);

                        if (oCount.has("unreadCount")) {
                            setMessageIndicator(activity, oCount.getInt("unreadCount"));
                        }
                    } catch (Exception ex) {
                        LOG.error("parse JSONObject failed." + ex.toString());
                    }
                }
            }

            @Override
            public void failure() {
                LOG.error("refreshMessageIndicator failed");
            }
        });
    }

    /**
     * Shows the badge views message_notify and message_notify_indicator of the activity's title
     * bar; a click on either opens ServerMessageListActivity. A count of 0 hides both; 42 shows
     * "42", while 100 or more shows "99+".
     */
    public static void setMessageIndicator(final Activity activity, int unreadCount) {
        View.OnClickListener openMessages = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activityIntent = new Intent(activity, ServerMessageListActivity.class);
                activity.startActivity(activityIntent);
            }
        };

        // Both ids must exist in the activity's view tree, because the views are used without a
        // null check.
        View ivMessageNotification = activity.findViewById(R.id.message_notify);
        ivMessageNotification.setClickable(true);
        ivMessageNotification.setOnClickListener(openMessages);

        TextView tvMessageNotificationIndicator = (TextView) activity.findViewById(R.id.message_notify_indicator);
        tvMessageNotificationIndicator.setClickable(true);
        tvMessageNotificationIndicator.setOnClickListener(openMessages);

        if (unreadCount == 0) {
            // INVISIBLE rather than GONE keeps the space they take, so the title bar layout does
            // not shift when the count changes.
            ivMessageNotification.setVisibility(View.INVISIBLE);
            tvMessageNotificationIndicator.setVisibility(View.INVISIBLE);
        } else {
            ivMessageNotification.setVisibility(View.VISIBLE);
            tvMessageNotificationIndicator.setVisibility(View.VISIBLE);

            if (unreadCount < 100)
                tvMessageNotificationIndicator.setText(String.format("%d", unreadCount));
            else
                tvMessageNotificationIndicator.setText(String.format("%d+", 99));
        }
    }
}
