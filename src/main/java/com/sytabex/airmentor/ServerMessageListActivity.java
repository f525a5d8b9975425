/*
 * Shows the locally stored server messages with status "y" in a list, oldest publish time first,
 * and lets the user open or delete them. onCreate wires the views, shows a progress dialog and
 * installs the click and swipe-to-dismiss handlers. onResume queries tblMessages asynchronously,
 * and its callback closes that dialog and binds a fresh ServerMessageListAdapter over the returned
 * JSON rows. A swipe takes the row out of the adapter at once and then asks for confirmation.
 * Delete sets the message's status to "x" in the database, while Cancel puts the row back in the
 * list.
 */
package com.sytabex.airmentor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.database.ServerMessage;
import com.sytabex.airmentor.ui.AirPlanActivity;
import com.sytabex.airmentor.ui.SwipeDismissListViewTouchListener;
import com.sytabex.airmentor.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerMessageListActivity extends AirPlanActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "ServerMessageActivity";

	private static final Logger LOG = LoggerFactory.getLogger(ServerMessageListActivity.class);

	private ServerMessageListAdapter mAdapter = null;

	private ListView mListView = null;

	/**
	 * Shown once in onCreate and closed by whichever query callback runs in onResume, success or
	 * failure.
	 */
	ProgressDialog mProgress = null;

	/**
	 * Holds this activity so the anonymous listeners and dialogs below can reach a Context.
	 */
	private Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place while the base class's
		// onCreate runs.
		mSupportMessageIndicator = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_messages);

		// contolls
		mListView = (ListView) findViewById(R.id.listview_server_messages);

		// loading progreess
		mProgress = new ProgressDialog(this);
		mProgress.setTitle(R.string.dialog_loading);
		mProgress.show();

		mContext = this;

		// set handler
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent _intent = new Intent(ServerMessageListActivity.this, ServerMessageActivity.class);
				// id comes from getItemId, so it is the row's "_id" value, or -1 when the row has
				// none.
				_intent.putExtra("_id", id);
				startActivity(_intent);
			}
		});

		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mListView, new SwipeDismissListViewTouchListener.DismissCallbacks() {

			@Override
			public boolean canDismiss(int position) {
				// Every row may be swiped away.
				return true;
			}

			@Override
			public void onDismiss(ListView listView, int[] reverseSortedPositions) {
				final ServerMessageListAdapter adaptor = (ServerMessageListAdapter) listView.getAdapter();
				if (adaptor != null) {
					// Positions arrive highest first, so removing one never shifts the index of a
					// position still to be handled.
					for (int position : reverseSortedPositions) {
						final JSONObject jsonObject = (JSONObject) adaptor.getItem(position);
						if (jsonObject != null) {

							try {
								// The row leaves the list before the user answers; the database is
								// only changed if Delete is pressed.
								adaptor.remove(position);
								String message = mContext.getString(R.string.confirm_delete_server_message_messsage);
								new AlertDialog.Builder(ServerMessageListActivity.this.mContext).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.confirm_delete_server_message_title).setMessage(message)
										.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												try {
													// The record rebuilt from the row's JSON gets status
													// "x", and since onResume loads only status "y", it
													// stays out of later loads; failures are only
													// printed.
													ServerMessage serverMessage = ServerMessage.loadFromDatabase(jsonObject);
													serverMessage.setStatusAndPersistance(mContext, "x");

												} catch (Exception ex) {
													ex.printStackTrace();
												}
											}
										}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Cancel appends the row, so it reappears at the end
												// of the list rather than at its old position until
												// the next reload.
												adaptor.add(jsonObject);
												if (mAdapter != null) {
													mAdapter.notifyDataSetChanged();
												}
											}
										}).show();

							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
		});
		mListView.setOnTouchListener(touchListener);
		mListView.setOnScrollListener(touchListener.makeScrollListener());
	}

	@Override
	protected void onResume() {
		super.onResume();

		StringBuffer sb = new StringBuffer();
		List<String> cons = new ArrayList<String>();
		// The where clause uses placeholders whose bind values are added to cons in the same
		// order: _id <> "-1" and status = "y".
		sb.append(" _id<> ? ");
		cons.add("-1");

		sb.append(" AND status= ? ");
		cons.add("y");

		// A null column list returns every column, and rows come back ordered by publishDatetime
		// ascending.
		AirPlanDatabaseHelper.asyncQuery(this, "tblMessages", null, sb.toString(), cons.toArray(new String[cons.size()]), null, null, "publishDatetime ASC", null, new AirPlanDatabaseHelper.AsyncQueryCallback() {
			@Override
			public void success(JSONArray results) {
				mProgress.dismiss();
				// Each resume builds a new adapter over the fresh results, replacing any earlier
				// one along with its in-memory removals.
				mAdapter = new ServerMessageListAdapter(mContext, results);
				mListView.setAdapter(mAdapter);
			}

			@Override
			public void failure() {
				mProgress.dismiss();
			}
		});

	}

	/*
	 * server message list adapter for UI
	 */
	class ServerMessageListAdapter extends BaseAdapter {

		private JSONArray mList = null;

		Context mContext;

		/**
		 * Maps a message's "type" value to its icon; a type not in the map shows no icon.
		 */
		private Map<String, Drawable> mapTypeIcons;

		ServerMessageListAdapter(Context context, JSONArray result) {
			mContext = context;
			mList = result;

			mapTypeIcons = new HashMap<String, Drawable>();
			mapTypeIcons.put("report", context.getResources().getDrawable(R.drawable.message_report));
			mapTypeIcons.put("promote", context.getResources().getDrawable(R.drawable.message_promot));
			mapTypeIcons.put("document", context.getResources().getDrawable(R.drawable.message_knowledge));
			mapTypeIcons.put("news", context.getResources().getDrawable(R.drawable.message_news));

		}

		public void add(JSONObject jsonEvent) {
			// Always appends, whatever position the row had before.
			mList.put(jsonEvent);
		}

		public void remove(int position) {
			if ( position <= mList.length()) {
				// Rebuilds the array without the element at position, copying every other element
				// in order; an element that fails getJSONObject is dropped too.
				JSONArray newJsonArray = new JSONArray();
				int len = mList.length();
				for (int i=0; i<len; i++) {
					if ( i != position ) {
						try {
							newJsonArray.put(mList.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				mList = newJsonArray;
			}
			// Notifies even when position was out of range and nothing changed.
			notifyDataSetChanged();
		}

		/**
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return ( mList == null ) ? 0 : mList.length();
		}

		/**
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			// An index past the last element makes getJSONObject throw, which is swallowed, so the
			// result is null.
			if ( position <= mList.length()) {
				try {
					jsonObject = mList.getJSONObject(position);
				} catch (JSONException e) {
				}
			}
			return jsonObject;
		}

		/**
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			long _id = -1;
			JSONObject jsonObject = (JSONObject) getItem(position);
			if (jsonObject != null) {
				try {
					// Stays -1 when the row is null or has no integer "_id".
					_id = jsonObject.getInt("_id");
				} catch (JSONException e) {
				}
			}
			return _id;
		}

		/**
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PlaceHolder holder;
			// Standard view-holder reuse: child views are looked up once per inflated row and kept
			// in its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_server_message, parent, false);
				holder = new PlaceHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.list_title);
				holder.tvIssueDatetime = (TextView) convertView.findViewById(R.id.list_issueDatetime);
				holder.ivTypeIcon = (ImageView) convertView.findViewById(R.id.list_type_icon);
				holder.ivReadIcon = (ImageView) convertView.findViewById(R.id.list_read_icon);

				if (holder.ivReadIcon != null) {
					// The read icon is hidden once on inflate and never shown again by this
					// adapter.
					holder.ivReadIcon.setVisibility(View.INVISIBLE) ;
				}
				
				convertView.setTag(holder);
			}
			else {
				holder = (PlaceHolder) convertView.getTag();
			}

			JSONObject _jsonObject = (JSONObject) getItem(position);
			if (holder != null && _jsonObject != null) {
				try {
					long _id = _jsonObject.getLong("_id");

					if (holder.tvTitle != null) {
						holder.tvTitle.setText(Html.fromHtml(_jsonObject.getString("title")));
					}
					if (holder.tvIssueDatetime != null) {
						// Cleared first because a recycled row may still show the previous item's
						// date.
						holder.tvIssueDatetime.setText("");
						if (_jsonObject.has("publishDatetime")) {
							// publishDatetime holds seconds and is scaled to milliseconds for
							// Date; for example, 1500 becomes 1,500,000 ms, and 0 or below leaves
							// the field blank.
							long eventDatetime = _jsonObject.getInt("publishDatetime");
							if ( eventDatetime > 0 ) {
								Date _date = new Date();
								_date.setTime(eventDatetime * 1000L);
								holder.tvIssueDatetime.setText(Utils.eventDateFormat.format(_date));
							}
						}
					}

					if (holder.ivTypeIcon != null) {
						String type = _jsonObject.getString("type");
						// Hidden first so a recycled row never keeps the icon of a different type.
						holder.ivTypeIcon.setVisibility(View.INVISIBLE);
						if (mapTypeIcons.containsKey(type)) {
							holder.ivTypeIcon.setImageDrawable(mapTypeIcons.get(type));
							holder.ivTypeIcon.setVisibility(View.VISIBLE);
						}

						// Background and title colours are reset to the unread look on every bind,
						// since a recycled row may carry read colours.
						convertView.setBackgroundColor(mContext.getResources().getColor(R.color.airplan_home_information_background));
						if (holder.tvTitle != null) {
							holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.airplan_home_label));
						}

						if (_jsonObject.has("read")) {
							String status = _jsonObject.getString("read");
							// Any case of "y" counts as read.
							if (status != null && status.equalsIgnoreCase("y")) {
								convertView.setBackgroundColor(mContext.getResources().getColor(R.color.message_read_background));
								if (holder.tvTitle != null) {
									holder.tvTitle.setTextColor(mContext.getResources().getColor(R.color.message_read_text));
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return convertView;
		}

		class PlaceHolder {
			TextView tvTitle;
			TextView tvIssueDatetime;
			ImageView ivTypeIcon;
			ImageView ivReadIcon;
		}
	}
}
