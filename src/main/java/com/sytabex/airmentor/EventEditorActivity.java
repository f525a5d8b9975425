/*
 * Builds a new event for the device whose MAC address arrives in the "macAddress" intent extra,
 * and stores it with AirPlanDatabaseHelper when the user saves. The user picks a date and a time
 * into one shared Calendar, picks an event type from icons laid out as pages of GridViews in a
 * ViewPager, edits a description whose first line follows the chosen type, and may attach a photo
 * taken by the camera or chosen from the album and then cropped. The chosen type index (mIconId),
 * the icon view map (mMapIcon) and the temp photo file (mTempFile) are shared between the
 * listeners, the adapters and onActivityResult.
 */
package com.sytabex.airmentor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sytabex.airmentor.database.AirPlanDatabaseHelper;
import com.sytabex.airmentor.ui.AirPlanActivity;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class EventEditorActivity extends AirPlanActivity {
	/**
	 * Eight icons per page in four columns gives two rows, which is why getView sizes each cell to
	 * half the grid height.
	 */
	static final int COLUMN_COUNT_IN_PAGE = 4;
	static final int ICON_IN_PAGE = 8;

	public ViewPager mEventIconViewPager;
	private Calendar mCalendar = null;
	private Context mContext = null;

	private EventIconAdapter mEventIconAdapter = null;
	private List<ImageView> mIndicators = new ArrayList<ImageView>();
	/**
	 * Global icon index of the chosen type; -1 means nothing is chosen yet, and saving is refused
	 * with a toast in that state.
	 */
	private int mIconId = -1;

	/**
	 * Request codes that onActivityResult uses to tell the camera, album and crop results apart.
	 */
	static final int TAKE_PICTURE_FROM_CAMERA = 0;
	static final int TAKE_PICTURE_FROM_ALBUM = 1;
	static final int CROP_PHOTO = 2;

	private int mTransparent;
	private int mSelected;

	private Uri mTempFileUri = null;
	/**
	 * File the camera or crop app writes to. It is replaced on each photo-button click and again
	 * in cropFile, so after a crop it points at the cropped image.
	 */
	private File mTempFile = null;
	private ImageView mButtonTackPhoto;
	private TextView mPhotoRemove;
	private ImageView mPhoto = null;
	private Bitmap mPhotoBitmap = null;

	private AQXEvent mAQXEvent = new AQXEvent();
	private EditText mDescription = null;

	/**
	 * Holds the last cell view built for each global icon index, across all pages, so a click can
	 * recolour cells on every page and getView can reuse a cell when the grid offers none.
	 */
	Map<Long, View> mMapIcon = new HashMap<Long, View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_editor);

		String macAddress = getIntent().getStringExtra("macAddress");
		// Without a MAC address the event cannot be tied to a device, so the screen closes at
		// once.
		if (macAddress == null || macAddress.length() == 0) {
			finish();
			return;
		}
		mAQXEvent.setMacAddress(macAddress);
		mContext = this;
		if (savedInstanceState != null) {
			// Restores the temp file so a camera or crop result can still be read after the
			// activity was recreated while the other app was in front.
			mTempFile = (File) savedInstanceState.getSerializable("mTempFile");
		}
		mCalendar = Calendar.getInstance();

		mPhoto = (ImageView) findViewById(R.id.event_editor_photo_value);
		mDescription = (EditText) findViewById(R.id.event_editor_description_value);

		final EditText editDate = (EditText) findViewById(R.id.event_editor_date_value);
		// Both fields start from the current moment; the pickers then change mCalendar in place,
		// and save reads it as a whole.
		editDate.setText(Utils.eventDateFormat.format(mCalendar.getTime()));
		editDate.setClickable(true);

		final EditText editTime = (EditText) findViewById(R.id.event_editor_time_value);
		editTime.setText(Utils.eventTimeFormat.format(mCalendar.getTime()));
		editTime.setClickable(true);

		editDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dateDialog = new DatePickerDialog(mContext, 
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int month, int day) {
								// The picker's month is zero-based, like Calendar.MONTH, so it is
								// stored as is.
								mCalendar.set(Calendar.YEAR, year);
								mCalendar.set(Calendar.MONTH, month);
								mCalendar.set(Calendar.DAY_OF_MONTH, day);
								editDate.setText(Utils.eventDateFormat.format(mCalendar.getTime()));
							}
						}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
						mCalendar.get(Calendar.DAY_OF_MONTH));

				// Caps the date picker at today so no future date can be picked.
				dateDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
				dateDialog.show();
			}
		});

		editTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerDialog timeDialog = new TimePickerDialog(mContext, 
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hour,
									int min) {
								mCalendar.set(Calendar.HOUR_OF_DAY, hour);
								mCalendar.set(Calendar.MINUTE, min);
								editTime.setText(Utils.eventTimeFormat.format(mCalendar.getTime()));
							}
						}, mCalendar.get(Calendar.HOUR_OF_DAY),
						mCalendar.get(Calendar.MINUTE), true);
				timeDialog.show();
			}
		});

		mTransparent = getResources().getColor(R.color.transparent);
		mSelected = getResources().getColor(R.color.event_icon_selected_color);

		mEventIconAdapter = new EventIconAdapter(this,
			new OnItemClickListener() {
				@Override
				public void onItemClick(
						AdapterView<?> parent, View view, int position, long id) {

					// position here is the global index forwarded from the grid listener
					// (holder.id), not the cell's place inside its page.
					mIconId = position;
					Iterator<Entry<Long, View>> it = mMapIcon.entrySet().iterator();
					while(it.hasNext()){
						Entry<Long, View> entry = it.next();
						Long key = entry.getKey();
						View value = entry.getValue();
						// Marks the chosen cell and clears every other cached cell, including ones
						// on pages not shown, so at most one looks selected.
						if(value != null) {
							if (key.longValue() == mIconId) {
								value.setBackgroundColor(mSelected);
							} else {
								value.setBackgroundColor(mTransparent);
							}
						}
					}
					// The first line of the description holds the selected event type name
					String item = AQXEvent.EventTypeNames.getString(mIconId) + "\r\n";
					if (mDescription != null) {
						String text = mDescription.getText().toString();
						// Keeps every line after the first and puts the new type name in front.
						// Example: "Smoke\r\nkitchen\r\nnight" with a type named "Dust" becomes
						// "Dust\r\nkitchennight". Empty text gives just "Dust\r\n". Text without
						// any "\r\n" counts as one first line and is replaced.
						String[] split = text.split("\r\n");
						StringBuffer buffer = new StringBuffer();
						buffer.append(item);
						for (int i = 1; i < split.length; i++) {
							buffer.append(split[i]);
						}
						mDescription.setText(buffer.toString());
						// Puts the cursor at the end so the user continues typing after the
						// existing text.
						mDescription.setSelection(mDescription.getText().length());
					}
				}
			});;
		mEventIconViewPager = (ViewPager) findViewById(R.id.event_editor_icon_selector);
		mEventIconViewPager.setAdapter(mEventIconAdapter);

		LinearLayout ll = (LinearLayout) findViewById(R.id.event_editor_icon_selector_indicator);
		if (ll != null) {
			// One indicator dot per pager page.
			int size = mEventIconAdapter.getCount();
			for (int i = 0; i < size; i ++) {
				ImageView iv = new ImageView(mContext);
				iv.setPadding(8, 8, 8, 8);
				iv.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pager_indicator_n));
				ll.addView(iv);
				mIndicators.add(iv);
			}
			ll.setTag(mIndicators);
		}

		mEventIconViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// Shows the selected dot only on the page now in view.
				if (mIndicators != null) {
					int size = mIndicators.size();
					for (int i = 0; i < size; i++) {
						if (i == position) {
							mIndicators.get(i).setImageDrawable(getResources()
									.getDrawable(R.drawable.pager_indicator_s));
						} else {
							mIndicators.get(i).setImageDrawable(getResources()
									.getDrawable(R.drawable.pager_indicator_n));
						}
					}
				}
			}
		});

		// onPageSelected does not fire for the first page, so its dot is selected here by hand.
		if (mIndicators.size() > 0) {
			mIndicators.get(0).setImageDrawable(getResources().getDrawable(R.drawable.pager_indicator_s));
		}

		mButtonTackPhoto = (ImageView) findViewById(R.id.event_editor_take_photo);
		mButtonTackPhoto.setClickable(true);
		mButtonTackPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new millisecond-named file in the public DCIM folder is made for each click;
				// the camera writes to it via EXTRA_OUTPUT.
				File takePhoto = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
						System.currentTimeMillis() + "Pic.jpg");
				mTempFile = takePhoto;
				mTempFileUri = Uri.fromFile(takePhoto);
				AlertDialog.Builder adb = new AlertDialog.Builder(EventEditorActivity.this);
				CharSequence[] items = new CharSequence[] {
						getString(R.string.photo_from_album),
						getString(R.string.photo_from_camera)
					};
				adb.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 1 is the camera and item 0 the album, matching the order of items;
						// either choice leads through onActivityResult to cropFile.
						if (which == 1) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
							intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
							startActivityForResult(intent, TAKE_PICTURE_FROM_CAMERA);
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setType("image/*");
							intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
							startActivityForResult(intent, TAKE_PICTURE_FROM_ALBUM);
						}
						dialog.dismiss();
					}
				});
				adb.setNegativeButton(mContext.getString(R.string.button_cancel), null);
				adb.setTitle(mContext.getString(R.string.photo_picker_title));
				adb.show();
			}
		});

		mPhotoRemove = (TextView) findViewById(R.id.event_editor_photo_remove);
		mPhotoRemove.setVisibility(View.GONE);
		mPhotoRemove.setClickable(true);
		mPhotoRemove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the take-photo button again and hides the photo; with the photo hidden,
				// save will not attach any bitmap.
				mButtonTackPhoto.setVisibility(View.VISIBLE);
				mPhoto.setVisibility(View.GONE);
				if (mPhotoBitmap != null) {
					mPhotoBitmap.recycle();
					mPhotoBitmap = null;
				}
			}
		});

		Button btnCancel = (Button)findViewById(R.id.event_editor_function_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnSave = (Button)findViewById(R.id.event_editor_function_save);
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIconId == -1) {
					Toast.makeText(mContext,
						mContext.getString(R.string.event_messages_no_type),
						Toast.LENGTH_LONG).show();
				} else {
					mAQXEvent.setType(mIconId);
					// Stores seconds since the epoch, rounded: 1,700,000,000,600 ms becomes
					// 1,700,000,001.
					mAQXEvent.setIssueDatetime(
						Math.round(mCalendar.getTimeInMillis() / 1000.));
					mAQXEvent.setDescription(mDescription.getText().toString());
					// A photo is attached only while it is shown and a decoded bitmap is held.
					if (mPhoto.getVisibility() == View.VISIBLE) {
						if (mPhotoBitmap != null) {
							mAQXEvent.setPhoto(mPhotoBitmap);
						}
					}
					AirPlanDatabaseHelper.persistent(mAQXEvent, mContext);
					mAQXEvent.refreshPerformance(mContext, 0L);
					finish();
					// EventActivity is opened only when the event reports a positive id after
					// being persisted.
					if (mAQXEvent.getId() > 0) {
						Intent intent = new Intent(EventEditorActivity.this, EventActivity.class);
						intent.putExtra("event_id", mAQXEvent.getId());
						startActivity(intent);
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Builds one GridView page per group of eight icons and forwards cell clicks to the listener
	 * with the global icon index.
	 */
	class EventIconAdapter extends PagerAdapter {
		Context mContext = null;
		OnItemClickListener mOnItemClickListener = null;
		public EventIconAdapter(Context context, OnItemClickListener listener) {
			// Loads the event type arrays, which getCount and the pages read, before any of them
			// are used.
			AQXEvent.loadResource(context);
			mContext = context;
			mOnItemClickListener = listener;
		}

		@Override
		public int getCount() {
			// Page count rounds up: 10 icons give ceil(10 / 8) = 2 pages, the second holding 2
			// icons.
			return (int) Math.ceil(AQXEvent.EventTypeIcons.length() * 1.0f / ICON_IN_PAGE);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page's GridView that instantiateItem added; isViewFromObject relies on
			// that same view being the page key.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page starts at position × 8 in the type images, so page 1 starts at icon 8.
			EventIconAdaprotListAdaptor adaptor = new EventIconAdaprotListAdaptor(
				mContext,
				AQXEvent.EventTypeImages, position * ICON_IN_PAGE);
			GridView gv = new GridView(mContext);
			gv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			gv.setNumColumns(COLUMN_COUNT_IN_PAGE);
			gv.setVerticalSpacing(4);
			gv.setHorizontalSpacing(2);
			gv.setAdapter(adaptor);
			container.addView(gv, 0);
			if (mOnItemClickListener != null) {
				gv.setOnItemClickListener(
					new GridView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Swaps the grid position for the holder's global index: the third
							// cell on page 1 reports 10, not 2.
							EventIconAdaprotListAdaptor.EventIconHolder holder = (EventIconAdaprotListAdaptor.EventIconHolder) view.getTag();
							mOnItemClickListener.onItemClick(parent, view, holder.id, id);
						}
					});
			}
			return gv;
		}
	}

	/**
	 * Supplies the cells of one page, from mStart up to eight icons.
	 */
	public class EventIconAdaprotListAdaptor extends BaseAdapter {
		private Context mContext;

		TypedArray mEventIcons;

		int mStart;

		public EventIconAdaprotListAdaptor(Context conetxt, TypedArray eventICons, int start) {
			mContext = conetxt;
			mEventIcons = eventICons;
			mStart = start;
		}

		public int getCount() {
			// The last page gets only what is left: with 10 icons and mStart 8 this returns 2.
			return (mEventIcons.length() - mStart) < ICON_IN_PAGE
				? (mEventIcons.length() - mStart) : ICON_IN_PAGE;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			// Item ids are global icon indexes, matching mIconId and the keys of mMapIcon.
			return mStart + position;
		}

		public View getView(int position, View eventIconView, ViewGroup parent) {
			if (eventIconView == null) {
				Long id = getItemId(position);
				// With no recycled view given, reuses the cell built earlier for the same index,
				// which already carries its holder.
				if (mMapIcon.containsKey(id)) {
					eventIconView = mMapIcon.get(id);
				}
			}
			if (eventIconView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				eventIconView = inflater.inflate(R.layout.item_event_editor_type, parent, false);
				EventIconHolder holder = new EventIconHolder();
				holder.id = mStart + position;
				holder.iv = (ImageView) eventIconView.findViewById(R.id.event_type_icon);
				holder.tvTitle = (TextView) eventIconView.findViewById(R.id.event_type_name);

				if(holder.tvTitle != null) {
					// The type name is set but kept invisible, so each cell shows only its icon.
					holder.tvTitle.setVisibility(View.INVISIBLE);
				}

				eventIconView.setTag(holder);
				eventIconView.getLayoutParams().height = 30;
			}
			EventIconHolder holder = (EventIconHolder) eventIconView.getTag();

			if (holder.iv != null) {
				// -1 is the fallback when the array has no resource at that index.
				holder.iv.setImageResource(mEventIcons.getResourceId(mStart + position, -1));
			}
			if(holder.tvTitle != null) {
				holder.tvTitle.setText(AQXEvent.EventTypeNames.getString(mStart + position));
			}

			// Resets then sets the highlight on each bind, since reused cells may carry an old
			// selection.
			eventIconView.setBackgroundColor(mTransparent);
			long id = getItemId(position);
			if (id == mIconId) {
				eventIconView.setBackgroundColor(mSelected);
			}

			// Replaces the 30 set when inflating, so two rows fill the grid's height.
			eventIconView.getLayoutParams().height = parent.getHeight() / 2;
			mMapIcon.put(id, eventIconView);
			return eventIconView;
		}

		class EventIconHolder {
			ImageView iv;

			TextView tvTitle;

			int id;
		}
	}

	/**
	 * Asks the crop activity for a 400×400 square, scaled, image from the given source and writes
	 * it to a new DCIM file. mTempFile is reassigned so the CROP_PHOTO result reads the crop, not
	 * the source.
	 */
	protected void cropFile(Uri uri) {
		Intent innerIntent = new Intent("com.android.camera.action.CROP"); 

		innerIntent.setDataAndType(uri, "image/*");
		innerIntent.putExtra("outputX", 400);
		innerIntent.putExtra("outputY", 400);
		innerIntent.putExtra("aspectX", 1);
		innerIntent.putExtra("aspectY", 1);
		innerIntent.putExtra("scale", true);
		File takePhoto = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				System.currentTimeMillis() + "Pic.jpg");
		mTempFile = takePhoto;
		mTempFileUri = Uri.fromFile(takePhoto);
		innerIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
		startActivityForResult(innerIntent, CROP_PHOTO);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera and crop results are read from this file, also after a recreation.
		outState.putSerializable("mTempFile", mTempFile);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera and album results go to cropFile; only the crop result changes the photo on
		// screen.
		switch(requestCode) {
			case TAKE_PICTURE_FROM_CAMERA:
				if (resultCode == Activity.RESULT_OK) {
					// The camera wrote the full image to mTempFile, so that file is the crop
					// source.
					cropFile(Uri.fromFile(mTempFile));
				}	
				break;
			case TAKE_PICTURE_FROM_ALBUM:
				if (resultCode == Activity.RESULT_OK) {
					// The album returns the picked image's uri in the result intent.
					cropFile(data.getData());
				}	
				break;
			case CROP_PHOTO:
				if (resultCode == Activity.RESULT_OK){
					// The file must exist and decode to a bitmap; otherwise the screen stays as it
					// was.
					if (mPhoto != null && mTempFile != null && mTempFile.exists()) {
						try {
							if (mTempFile.exists()) {
								Bitmap bmp = BitmapFactory.decodeFile(mTempFile.getAbsolutePath());
								if (bmp != null) {
									mButtonTackPhoto.setVisibility(View.GONE);
									mPhotoRemove.setVisibility(View.VISIBLE);
									mPhoto.setImageBitmap(bmp);
									mPhoto.setVisibility(View.VISIBLE);
									// The previous bitmap is recycled only after the new one is
									// shown, so the ImageView never draws a recycled bitmap.
									if (mPhotoBitmap != null) {
										mPhotoBitmap.recycle();
									}
									mPhotoBitmap = bmp; 
								}
							}
						} catch (Exception e) {
							// A decode failure is only logged, leaving the photo area unchanged.
							e.printStackTrace();
						}
					}
				}
				break;
		}
	}
}
