/*
 * Shows a single stored server message, chosen by the _id extra, in a WebView and marks it read.
 * onCreate starts an async query for that row behind a progress dialog; the callback sets the
 * title, then either loads the content as a URL with JavaScript on, keeping the dialog up until
 * the page finishes, or renders it as inline UTF-8 HTML.
 */
package com.sytabex.airmentor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.database.ServerMessage;
import com.sytabex.airmentor.ui.AirPlanActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerMessageActivity extends AirPlanActivity {
	private static final String TAG = ServerMessageActivity.class.getSimpleName();
	@SuppressWarnings("unused")
	private static final Logger LOG = LoggerFactory.getLogger(ServerMessageActivity.class);
	private WebView mWebView = null;
	ProgressDialog mProgress = null;
	private Context mContext = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mSupportMessageIndicator = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_message);
		mContext = this;
		mWebView = (WebView) findViewById(R.id.server_event_webview);
		mProgress = new ProgressDialog(this);
		mProgress.setTitle(R.string.dialog_loading);
		mProgress.show();
		// -1 stands for a missing _id extra; the dialog is dismissed and the screen closes without
		// querying.
		long id = getIntent().getLongExtra("_id", -1);
		if (id == -1) {
			mProgress.dismiss();
			finish();
		} else {
			StringBuffer selection = new StringBuffer();
			List<String> selectionArgs = new ArrayList<String>();
			selection.append(" _id= ? ");
			selectionArgs.add(String.valueOf(id));
			AirPlanDatabaseHelper.asyncQuery(this, "tblMessages", null, selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), null, null, "publishDatetime ASC", null, new AirPlanDatabaseHelper.AsyncQueryCallback() {
				public void success(JSONArray results) {
					mProgress.dismiss();
					// Zero rows leave an empty WebView with the dialog gone; otherwise only the
					// first row is used.
					int length = results.length();
					if (length > 0) {
						try {
							ServerMessage serverMessage = ServerMessage.loadFromDatabase(results.getJSONObject(0));
							setTitle(Html.fromHtml(serverMessage.getTitle()));
							// For webview content, contentData is treated as a URL, and the dialog
							// is shown again until onPageFinished fires.
							if (serverMessage.getContentType().equalsIgnoreCase("webview")) {
								
								mProgress.show();
								mWebView.setWebViewClient(new WebViewClient() {
									public void onPageFinished(WebView view, String url) {
										mProgress.dismiss();
									}
								});
								mWebView.getSettings().setJavaScriptEnabled(true);
								mWebView.loadUrl(serverMessage.getContentData());
							} else {
								// Other content types are treated as HTML markup and loaded
								// directly as UTF-8.
								mWebView.getSettings().setDefaultTextEncodingName("utf-8");
								mWebView.loadData(serverMessage.getContentData(), "text/html; charset=utf-8", "utf-8");
							}
							// mark the message as read
							if (serverMessage.getRead().equalsIgnoreCase("n")) {
								serverMessage.setReadAndPersistance(mContext, "y");
							}
						} catch (JSONException e) {
							// A row that cannot be parsed closes the screen.
							finish();
						}
					}
				}
				public void failure() {
					mProgress.dismiss();
				}
			});
		}
	}
}
