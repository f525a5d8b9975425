/*
 * Browses a tree of knowledge categories held in the local database, listing at each level the
 * child categories and, below the root, the documents and air events filed under the current
 * category. The inner adapter owns the shared state: the current category id, a stack of earlier
 * ids and the expanded category row. Each navigation method changes that state and calls loadData,
 * whose asynchronous query callbacks append to one shared item list and refresh the list view. A
 * broadcast receiver reloads the list after a knowledge sync and records network loss, and a
 * delayed runnable can drive a scripted walk through the categories.
 */
package com.sytabex.airmentor;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytabex.airmentor.database.AirEvent;
import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.database.KnowledgeCategory;
import com.sytabex.airmentor.database.KnowledgeDocument;
import com.sytabex.airmentor.server.AirPlanServer;
import com.sytabex.airmentor.ui.AirPlanActivity;
import com.sytabex.airmentor.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class KnowledgeCenterActivity extends AirPlanActivity {
	
	private ListView mView;
	private KnowledgeCenterAdaptor mAdpater;
	
	private ProgressDialog mProgress = null;
	private Context mContext = null;
	
	private File mBinaryPath;
	private ImageLoader mImageLoader;
	
	private Handler mHandler;
	
	/**
	 * Set by an empty root-level result and by the network-unavailable broadcast;
	 * checkWarningMessage shows the warning only once both are true.
	 */
	boolean noData = false;
	boolean noNetwork = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mImageLoader = new ImageLoader();
		
		setContentView(R.layout.activity_knowledge_center);
		
		if(mProgress == null){
			mProgress = new ProgressDialog(this);
			// The dialog is created here but shown only when the root level has no categories yet,
			// and the callbacks dismiss it.
			mProgress.setTitle(R.string.dialog_loading);
		}
		
		mView = (ListView) this.findViewById(R.id.knowledge_list_view);
		mAdpater = new KnowledgeCenterAdaptor();
		
		mView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only category rows are enabled, so a tap always lands on a category;
				// invalidating makes the list re-ask getItemViewType, which moves the expanded
				// layout to the tapped row.
				mAdpater.setSelected(position);
				mAdpater.notifyDataSetInvalidated();
			}});
		
		mView.setAdapter(mAdpater);
		
		mContext = this;
		
		// Thumbnails are cached below this folder, in the kd and ae subfolders that getView
		// creates.
		mBinaryPath = new File(this.getFilesDir().getAbsolutePath() + "/binary");
		mBinaryPath.mkdirs();
		
		// The receiver registered in onResume listens for the sync action and reloads the list, so
		// rows filled in by the sync appear without user action.
		AirPlanServer.syncKnowledgeCenterFromServer(getApplicationContext());
		mHandler = new Handler();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading on each resume picks up rows written while the activity was paused.
		mAdpater.loadData();
		// One receiver is registered under two filters; the single unregister in onPause removes
		// both registrations.
		registerReceiver(mBroadCaseReceiver, new IntentFilter("com.sytabex.planair.server.syncknowledge"));
		registerReceiver(mBroadCaseReceiver, new IntentFilter("com.sytabex.planair.server.networkunavailable"));
		
		if(HomeActivity.AUTO_RUNNABLE){
			// Any pending auto-play step is removed in onPause, so the script stops when the
			// activity leaves the foreground.
			mHandler.postDelayed(runnableAutoPlay, HomeActivity.AUTO_RUNNABLE_TIMER);
		}
	}

	@Override
	public void onPause() {
		unregisterReceiver(mBroadCaseReceiver);
		mHandler.removeCallbacks(runnableAutoPlay);
		
		super.onPause();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImageLoader.clear();
	}

	class KnowledgeCenterAdaptor extends BaseAdapter {
		
		/**
		 * -1 is the root: top-level categories carry parent_id -1, and documents and events are
		 * only queried for ids above 0.
		 */
		public int currentCategoryId = -1;
		
		/**
		 * Mixes KnowledgeCategory, KnowledgeDocument and AirEvent objects; since each query
		 * callback appends its own rows, their order follows the order in which the callbacks
		 * arrive.
		 */
		List<Object> items = new ArrayList<Object>();
		/**
		 * The category row shown expanded; getItemViewType compares it by reference, which is why
		 * loadData rebinds it to the reloaded object with the same id.
		 */
		Object selectedItem = null;
		
		/**
		 * Stack of parent ids pushed by gotoKowledgeCenter and popped by gotoBack.
		 */
		List<Integer> history = new ArrayList<Integer>();
		
		public void loadData(){
			items.clear();
			
			// Clearing and notifying first keeps the list from showing the previous level while
			// the queries run; selectedItem is kept so it can be matched again.
			notifyDataSetChanged();
			
			List<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(String.valueOf(this.currentCategoryId));
			
			AirPlanDatabaseHelper.asyncQuery(mContext, 
					"tblKnowledgeCategory", 
					null, 
					"parent_id=? AND status='y'", 
					selectionArgs.toArray(new String[selectionArgs.size()]), 
					null, 
					null, 
					"orderIndex ASC", 
					null, 
					new AirPlanDatabaseHelper.AsyncQueryCallback() {
						@Override
						public void success(JSONArray results) {
							if(results != null){
								KnowledgeCategory kcSelected = null;
								int length = results.length();
								
								// The old selection is read before the loop; a reloaded category
								// with the same id replaces it, e.g. selected id 7 becomes the new
								// object with id 7.
								if(selectedItem instanceof KnowledgeCategory){
									kcSelected = (KnowledgeCategory) selectedItem;
								}
								for(int index = 0; index < length;index++){
									try {
										KnowledgeCategory kc = KnowledgeCategory.loadFromDatabase(results.getJSONObject(index));
										if(kc != null){
											// Rows are filtered again by parent id, so only
											// children of the current category are added.
											if(kc.getParent_id() == currentCategoryId){
												items.add(kc);
												
												if(kcSelected != null && kcSelected.getId() == kc.getId()){
													selectedItem = kc;
												}
											}
										}
									} catch (JSONException e) {
									}
								}
								
								// At the root an empty result means the database has not been
								// filled yet: the progress dialog stays up and noData is set, and
								// the warning appears only if the network is also unavailable.
								if(currentCategoryId == -1 && length == 0){
									mProgress.show();
									if(length == 0){
										noData = true;
										checkWarningMessage();
									}
								}else{
									mProgress.dismiss();
								}
								
								// When nothing is selected, the first row becomes the expanded
								// one.
								if(selectedItem == null && items.size()> 0){
									selectedItem = items.get(0);
								}
								
								notifyDataSetChanged();
								
							}
						}
						
						@Override
						public void failure() {
							mProgress.dismiss();
						}
					});
			
			// Documents and events hang off a real category, so they are loaded only below the
			// root.
			if(currentCategoryId > 0){
				List<String> selectionArgs1 = new ArrayList<String>();
				selectionArgs1.add(String.valueOf(this.currentCategoryId));
				
				AirPlanDatabaseHelper.asyncQuery(mContext, 
						"tblKnowledgeDocument", 
						null, 
						"category_id=? AND status='y'", 
						selectionArgs1.toArray(new String[selectionArgs1.size()]), 
						null, 
						null, 
						"orderIndex ASC", 
						null, 
						new AirPlanDatabaseHelper.AsyncQueryCallback() {
							@Override
							public void success(JSONArray results) {
								if(results != null){
									int length = results.length();
									for(int index = 0; index < length;index++){
										try {
											KnowledgeDocument kd = KnowledgeDocument.loadFromDatabase(results.getJSONObject(index));
											if(kd != null){
												// Only documents filed under the current category
												// are kept.
												if(kd.getCategory_id() == currentCategoryId){
													items.add(kd);
												}
											}
										} catch (JSONException e) {
										}
									}
									
									if(currentCategoryId == -1 && length == 0){
										mProgress.show();
									}else{
										mProgress.dismiss();
									}
									
									if(selectedItem == null && items.size()> 0){
										selectedItem = items.get(0);
									}
									notifyDataSetChanged();
									
								}
							}
							
							@Override
							public void failure() {
								mProgress.dismiss();
							}
						});
				
				// Reuses the same selection argument as the document query, as both tables are
				// keyed by category_id.
				AirPlanDatabaseHelper.asyncQuery(mContext, 
						"tblAirEvent", 
						null, 
						"category_id=? AND status='y'", 
						selectionArgs1.toArray(new String[selectionArgs1.size()]), 
						null, 
						null, 
						"orderIndex ASC", 
						null, 
						new AirPlanDatabaseHelper.AsyncQueryCallback() {
							@Override
							public void success(JSONArray results) {
								if(results != null){
									int length = results.length();
									for(int index = 0; index < length;index++){
										try {
											AirEvent ae = AirEvent.loadFromDatabase(results.getJSONObject(index));
											if(ae != null){
												if(ae.getCategory_id() == currentCategoryId){
													items.add(ae);
												}
											}
										} catch (JSONException e) {
										}
									}
									
									if(currentCategoryId == -1 && length == 0){
										mProgress.show();
									}else{
										mProgress.dismiss();
									}
									
									if(selectedItem == null && items.size()> 0){
										selectedItem = items.get(0);
									}
									
									notifyDataSetChanged();
								}
							}
							
							@Override
							public void failure() {
								mProgress.dismiss();
							}
						});
			}
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null, which isEnabled and setSelected depend on.
			if(position >= items.size()) return null;
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(position >= items.size()) return null;
			
			if (convertView != null) {
				
				// Every view this adapter builds carries a PlaceHolder tag, set when it is
				// inflated below.
				PlaceHolder ph = (PlaceHolder) convertView.getTag();
				
				// Drop an attached view whose layout no longer matches the item type
				if (ph.viewType != getItemViewType(position) && convertView.getParent() != null) {
					ViewGroup vg = (ViewGroup) convertView.getParent();
					vg.removeView(convertView);
					convertView = null;
				}
			}
			
			if (convertView == null) {
				
				PlaceHolder placeHolder = new PlaceHolder();
				placeHolder.viewType = getItemViewType(position);

				// Type 0 is a collapsed category (title only), type 1 the expanded category with
				// description and go-to-child link, type 2 a document or event row.
				if (placeHolder.viewType == 0) {
					convertView = LayoutInflater.from(
							KnowledgeCenterActivity.this.mContext).inflate(
							R.layout.item_knowledge_center_category,
							parent, false);
					placeHolder.tvTitle = (TextView) convertView.findViewById(R.id.catetory_title);
					
				} else if (placeHolder.viewType == 1) {
					convertView = LayoutInflater.from(
							KnowledgeCenterActivity.this.mContext).inflate(
							R.layout.item_selected_knowledge_center_category,
							parent, false);
					placeHolder.tvTitle = (TextView) convertView.findViewById(R.id.catetory_title);
					placeHolder.tvDescription = (TextView) convertView.findViewById(R.id.catetory_description);
					placeHolder.tvGotoChild = (TextView) convertView.findViewById(R.id.catetory_goto_detail);
				}else if (placeHolder.viewType == 2){
					convertView = LayoutInflater.from(KnowledgeCenterActivity.this.mContext).inflate(R.layout.item_knowledge_document, parent, false);
					placeHolder.tvTitle = (TextView) convertView.findViewById(R.id.catetory_title);
					placeHolder.tvDescription = (TextView) convertView.findViewById(R.id.catetory_description);
					placeHolder.ivThumbnail = (ImageView) convertView.findViewById(R.id.catetory_binary_thumbnail);
					placeHolder.tvPostInformation = (TextView) convertView.findViewById(R.id.catetory_post_information);
					placeHolder.ivPlackBack = (ImageView) convertView.findViewById(R.id.home_landscape_app_icon);
				}

				placeHolder.vView = convertView;

				convertView.setTag(placeHolder);
			}

			// Fields the inflated layout lacks stay null, so the null checks below skip them.
			PlaceHolder ph = (PlaceHolder) convertView.getTag();
			Object obj = this.items.get(position);
			if (obj instanceof KnowledgeCategory) {
				KnowledgeCategory kc = (KnowledgeCategory) obj;
				if (ph != null) {
					if (ph.tvTitle != null) {
						ph.tvTitle.setText(Html.fromHtml(kc.getTitle()));
					}
					if (ph.tvDescription != null) {
						ph.tvDescription.setText(Html.fromHtml(kc.getDescription()));
					}
					if (ph.tvGotoChild != null) {
						// A new listener is bound on each call so the link opens the category now
						// shown in this row.
						ph.tvGotoChild.setOnClickListener(new KnowledgeGotoChild(kc));
					}
				}
			}else if(obj instanceof KnowledgeDocument){
				KnowledgeDocument kd = (KnowledgeDocument)obj;
				if(ph != null){
					if(ph.tvTitle != null){
						// The number is the list position plus one, counting category rows too:
						// after two categories the first document reads "3. ".
						ph.tvTitle.setText(Html.fromHtml((position + 1) + ". " +kd.getTitle()));
					}
					if(ph.tvDescription != null){
						ph.tvDescription.setText(Html.fromHtml(kd.getDescription()));
					}
					if(ph.ivThumbnail != null){
						// A recycled row may still carry a video listener, so the play overlay is
						// reset before this item is bound.
						if(ph.ivPlackBack != null){
							ph.ivPlackBack.setClickable(false);
							ph.ivPlackBack.setOnClickListener(null);
							ph.ivPlackBack.setVisibility(View.INVISIBLE);
						}
						
						File kdPath = new File(mBinaryPath.getAbsolutePath() + "/kd");
						kdPath.mkdirs();
						
						// The cache file is named by document id, e.g. id 12 maps to
						// binary/kd/12.png.
						mImageLoader.loadImage(ph.ivThumbnail, kdPath+ "/" + String.valueOf(kd.getId()) + ".png", kd.getBinaryThumbnail());
						
						// Only video items get a visible play button, which opens the binary path
						// with an ACTION_VIEW intent typed video/mp4.
						if (kd.getBinaryType().equalsIgnoreCase("video") && ph.ivPlackBack != null) {
							final String videoPath = kd.getBinaryPath();

							ph.ivPlackBack.setClickable(false);
							ph.ivPlackBack.setVisibility(View.VISIBLE);
							ph.ivPlackBack.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setDataAndType(
													Uri.parse(videoPath),
													"video/mp4");
											startActivity(intent);
										}
									});
						}
					}
					
					if (ph.vView != null) {
						// Rows alternate colour by position: even positions use the ood colour,
						// odd ones the even colour.
						if (position % 2 == 0) {
							ph.vView.setBackgroundResource(R.color.item_document_background_ood);
						} else {
							ph.vView.setBackgroundResource(R.color.item_document_background_even);
						}
					}
				}
			}else if(obj instanceof AirEvent){
				AirEvent ae = (AirEvent)obj;
				if(ph != null){
					if(ph.tvTitle != null){
						ph.tvTitle.setText(Html.fromHtml((position + 1) + ". " + ae.getTitle()));
					}
					if(ph.tvDescription != null){
						ph.tvDescription.setText(Html.fromHtml(ae.getDescription()));
					}
					
					if(ph.ivThumbnail != null){
						if(ph.ivPlackBack != null){
							ph.ivPlackBack.setClickable(false);
							ph.ivPlackBack.setOnClickListener(null);
							ph.ivPlackBack.setVisibility(View.INVISIBLE);
						}
						
						// Events cache thumbnails in their own ae folder, so an event and a
						// document with the same id never share a file.
						File aePath = new File(mBinaryPath.getAbsolutePath() + "/ae");
						aePath.mkdirs();
						
						mImageLoader.loadImage(ph.ivThumbnail, aePath+ "/" + String.valueOf(ae.getId()) + ".png", ae.getBinaryThumbnail());
						
						if (ae.getBinaryType().equalsIgnoreCase("video")&& ph.ivPlackBack != null) {
							final String videoPath = ae.getBinaryPath();

							ph.ivPlackBack.setClickable(false);
							ph.ivPlackBack.setVisibility(View.VISIBLE);
							ph.ivPlackBack.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setDataAndType(
													Uri.parse(videoPath),
													"video/mp4");
											startActivity(intent);
										}
									});
						}
					}
					
					if (ph.vView != null) {
						if (position % 2 == 0) {
							ph.vView.setBackgroundResource(R.color.item_document_background_ood);
						} else {
							ph.vView.setBackgroundResource(R.color.item_document_background_even);
						}
					}
				}
			}

			return convertView;
		}
		
		@Override
		public int getItemViewType(int position) {

			Object obj = this.items.get(position);
			if(obj instanceof KnowledgeCategory){
				KnowledgeCategory kc = (KnowledgeCategory)obj;
				// Reference comparison, so only the object stored as selectedItem is drawn
				// expanded.
				return (kc == selectedItem ? 1 : 0);
			}else{
				return 2;
			}
		}
		
		@Override
		public int getViewTypeCount() {
			// Must cover the three types 0, 1 and 2 returned by getItemViewType.
			return 3;
		}
		
		@Override
		public boolean isEmpty() {
			return items.size() == 0;
		}
		
		@Override
		public boolean isEnabled(int position) {
			Object object = getItem(position);
			// Document and event rows are not clickable as rows; their only action is the play
			// button.
			return object != null && object instanceof KnowledgeCategory;
		}
		
		public void setSelected(int position){
			getItem(position);
			this.selectedItem = getItem(position);
		}
		
		public void gotoKowledgeCenter(KnowledgeCategory kc){
			
			// The current id is pushed before moving down so gotoBack can restore it.
			history.add(this.currentCategoryId);
			
			this.currentCategoryId = kc.getId();
			// a new level: its first row is expanded by default
			this.selectedItem = null;
			this.loadData();
		}
		
		/**
		 * Same as the category overload but by id, so the auto-play script can open a category it
		 * holds no object for.
		 */
		public void gotoKowledgeCenter(int id){
			
			history.add(this.currentCategoryId);
			
			this.currentCategoryId = id;
			this.selectedItem = null;
			this.loadData();
		}
		
		public void setSelected(Object selected) {
			
			this.selectedItem = selected;
		}

		public Object getSelected() {
			return selectedItem;
		}
		
		public boolean gotoBack(){
			
			// An empty stack means the root is shown; returning false lets onBackPressed close the
			// activity.
			if(history.size() == 0) return false;
			
			this.currentCategoryId = history.get(history.size() - 1);
			history.remove(history.size() - 1);
			
			this.selectedItem = null;
			this.loadData();
		
			return true;
		}
		
		class PlaceHolder {
			TextView tvTitle ;
			TextView tvDescription;
			TextView tvGotoChild;
			
			ImageView ivThumbnail;
			TextView tvPostInformation;
			ImageView ivPlackBack;
			
			int viewType = 0;
			View vView;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first climbs one category level and only leaves the activity at the root.
		if(!mAdpater.gotoBack()){
			super.onBackPressed();
		}
	}
	
	class KnowledgeGotoChild implements View.OnClickListener {

		/**
		 * The category the go-to-child link opens when clicked.
		 */
		KnowledgeCategory knowledgeCategory;

		KnowledgeGotoChild(KnowledgeCategory kc) {
			this.knowledgeCategory = kc;
		}

		@Override
		public void onClick(View v) {

			if (mAdpater != null) {
				mAdpater.gotoKowledgeCenter(this.knowledgeCategory);
			}
		}
	};
	
	private BroadcastReceiver mBroadCaseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A finished sync reloads the current level; a network failure only sets the flag for
			// the combined warning.
			if(intent.getAction().equalsIgnoreCase("com.sytabex.planair.server.syncknowledge")){
				mAdpater.loadData();
			}else if(intent.getAction().equalsIgnoreCase("com.sytabex.planair.server.networkunavailable")){
				noNetwork = true;
				checkWarningMessage();
			}
		}
	};
	
	protected void checkWarningMessage(){
		// The warning needs both an empty root and a network failure; either alone leaves the
		// loading dialog up.
		if(noData && noNetwork){
			if(mProgress != null && mProgress.isShowing()){
				mProgress.dismiss();
			}
			Toast.makeText(this, getResources().getString(R.string.server_notwork_unavailable), Toast.LENGTH_LONG).show();
		}
	}
	
	// Auto-play demo: walks through categories and scrolls their lists step by step
	Runnable runnableAutoPlay = new Runnable() {
		
		// Step counter for the script: 1 opens category 1, 2 scrolls a row per second until the
		// last row shows and goes back, 3 expands the row at position 2, 4 opens category 4, 5
		// scrolls and goes back, then it finishes; each step reposts this runnable.
		int steps = 1;
		
		static final int LONG_DELAY = 5*1000;
		static final int SHORT_DELAY = 1*1000;
		
		@Override
		public void run() {
			
			if(steps <= 1){
				
				mAdpater.gotoKowledgeCenter(1);
				mHandler.postDelayed(runnableAutoPlay, LONG_DELAY);
				
				steps++;
			}else if(steps <= 2){
				
				// The step only advances when the last row is visible; until then each second
				// scrolls one row further.
				if(mView.getLastVisiblePosition() < mView.getCount() - 1){
					mView.smoothScrollToPosition(mView.getLastVisiblePosition() + 1);
					mHandler.postDelayed(runnableAutoPlay, SHORT_DELAY);
				}else{
					mAdpater.gotoBack();
					mHandler.postDelayed(runnableAutoPlay, SHORT_DELAY);
					
					steps++;
				}	
			}else if(steps <= 3){				
				// Selects the third item of the root level; getItem gives null if there are fewer
				// than three rows.
				mAdpater.setSelected(2);
				mAdpater.notifyDataSetInvalidated();
				mHandler.postDelayed(runnableAutoPlay, LONG_DELAY);
				
				steps++;
			}else if(steps <= 4){				
				
				mAdpater.gotoKowledgeCenter(4);
				mHandler.postDelayed(runnableAutoPlay, LONG_DELAY);
				
				steps++;
			}else if(steps <= 5){
				if(mView.getLastVisiblePosition() < mView.getCount() - 1){
					mView.smoothScrollToPosition(mView.getLastVisiblePosition() + 1);
					mHandler.postDelayed(runnableAutoPlay, SHORT_DELAY);
				}else{
					mAdpater.gotoBack();
					mHandler.postDelayed(runnableAutoPlay, LONG_DELAY);
					
					steps++;
				}
			}else{
				// The counter is reset because this runnable object is reused if auto-play starts
				// again.
				steps = 1;
				finish();
			}
		}
	};
}
