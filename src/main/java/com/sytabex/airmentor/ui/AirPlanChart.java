/*
 * Draws a horizontally scrolling grouped bar chart in a custom Android View, with one column per X
 * value, a legend strip, a focus panel, a colored threshold strip and event icons. Each setter
 * stores its input and calls refreshData, which recomputes the chart rectangle, rebuilds the
 * column list from the series and events, and clamps the scroll offset. onDraw paints from that
 * cached state and records each column's drawn bounds. The host must pass motion events to
 * onCustomizeTouchEvent, which reads those bounds for hit tests, shifts mPosX and posts delayed
 * runnables on the main-looper handler. Older data is requested from a DataProvider, and
 * lockUpdate(false) clears that request flag and rebuilds the columns.
 */
package com.sytabex.airmentor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.VelocityTrackerCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.sytabex.airmentor.R;
import com.sytabex.airmentor.util.Utils;
import com.sytabex.data.provider.AQXEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Horizontally scrolling bar chart with one column per X label, index 0 at the right and at most
 * mWindowSizeX columns visible. It draws a legend, focus panel, threshold bar and event icons, and
 * touch input arrives through onCustomizeTouchEvent.
 */
public class AirPlanChart extends View {

    private static String TAG = "AirPlanChart";

    /**
     * Delay in milliseconds before a tap on a column or on the event icon takes effect; a drag of
     * more than 10 px in that window cancels it.
     */
    private static int ITEM_SELECT_TIMEOUT = 100;
    /**
     * Distance in pixels from the maximum scroll offset at which a drag asks the DataProvider for
     * older data.
     */
    private static int LOAD_MORE_THREADSHOLD = 50;

    /**
     * Paints keyed by name. Drawing steps check containsKey before use, and setDisplayOption also
     * sets the text size of any paint whose key it receives.
     */
    private Map<String, Paint> mMapPaintting = new HashMap<String, Paint>();
    /**
     * Holds only "chart_area", which refreshData computes and onDraw reads.
     */
    private Map<String, Rect> mMapRect = new HashMap<String, Rect>();
    /**
     * Pixel sizes and numeric flags keyed by name, with defaults set in the constructor. onDraw
     * reads several of these keys (event icon sizes, focus margins) without a containsKey check,
     * so those defaults must stay in the map.
     */
    private Map<String, Float> mMapLayout = new HashMap<String, Float>();
    /**
     * A HashMap, so the legend, the bars in each column and the focus text all follow the map's
     * iteration order rather than insertion order. All three iterate the same map, so the orders
     * agree.
     */
    private Map<String, AirPlanChartSeries> mSeries = new HashMap<String, AirPlanChartSeries>();
    /**
     * Every event passed to putEvent, keyed by id; refreshData attaches each one to the column
     * whose X equals its issue time exactly.
     */
    private LongSparseArray<AQXEvent> mEvents = new LongSparseArray<AQXEvent>();
    /**
     * Threshold values with colors, kept ascending by addValueColor; they drive the strip on the Y
     * axis and the recoloring of the focused column's bars.
     */
    private List<AirPlanBarColor> mValueColor = new ArrayList<AirPlanBarColor>();
    /**
     * Horizontal scroll offset in pixels, added to every column's x. Zero puts index 0 at the
     * right edge, and larger values reveal later indices on the left; it is always clamped into
     * mChartWindowSizeX.
     */
    private int mPosX = 0;
    /**
     * Obtained on ACTION_DOWN and recycled on ACTION_UP or ACTION_CANCEL; null between gestures.
     */
    private VelocityTracker mVelocityTracker = null;

    /**
     * X value of each column; index 0 is drawn rightmost and appended values extend to the left.
     * setSelectedDatetime and putEvent walk this order expecting it to descend.
     */
    private long[] mLabelXValues = null;
    /**
     * Y tick values; their minimum and maximum become mYRange, and the gap between the first two
     * sets the default grid spacing.
     */
    private double[] mLabelYValues = null;
    /**
     * Minimum and maximum of the Y labels; the minimum maps to the chart bottom and the maximum to
     * its top. When the span is not positive, onDraw stops after the grid.
     */
    private double[] mYRange = new double[2];
    /**
     * Posts onto the main looper, so delayed clicks and fling frames run on the UI thread that
     * also reads the state they change.
     */
    private Handler mHandler = null;

    /**
     * Formats the focused column's X for the focus panel; when null the panel text starts empty
     * before the resource format is applied.
     */
    private LabelFormatter mLabelFocusFormatter = null;
    /**
     * Formats the first row of X labels; when null, onDraw treats X as seconds and prints an hour
     * with an AM/PM marker.
     */
    private LabelFormatter mLabelXFormatter = null;
    /**
     * Formats the second row of X labels; when null, onDraw prints month/day from X as seconds.
     */
    private LabelFormatter mLabelXLabel2Formatter = null;
    /**
     * Used both when refreshData measures the widest Y label and when onDraw draws it, so the
     * reserved margin fits the drawn text; when null, both use "%.0f".
     */
    private LabelFormatter mLabelYFormatter = null;

    /**
     * Both listeners are called from handler runnables after ITEM_SELECT_TIMEOUT, not directly
     * from the touch event.
     */
    private OnItemClickListener mOnItemClickListener = null;
    private OnEventClickListener mOnEventClickListener = null;
    /**
     * The first onDraw only calls refreshData, now that the view has a size, and returns; the
     * redraw that refreshData posts does the painting.
     */
    private boolean bFirstDraw = true;
    private Context mContext = null;
    /**
     * Maximum number of columns visible at once; fewer columns are stretched to fill the width.
     */
    private int mWindowSizeX = 8;
    /**
     * Scroll limits for mPosX: index 0 is always 0 and index 1 is the pixel width of the columns
     * that don't fit.
     */
    private int[] mChartWindowSizeX = new int[2];
    private String mTitle;

    /**
     * Columns rebuilt by every refreshData in the same order as mLabelXValues; onDraw sets
     * rectObject on each one it draws.
     */
    private List<AirPlanChartData> mAirPlanChartData = new ArrayList<AirPlanChartData>();

    /**
     * Column shown in the focus panel and highlighted. refreshData and onDraw swap it for the
     * rebuilt column with the same X so it never points at a discarded object.
     */
    private AirPlanChartData mCurrectFocusData = null;
    /**
     * Set only by setSelectedDatetime.
     */
    private AirPlanChartData mCurrectSelectedData = null;
    /**
     * While true, onDraw returns before painting anything (after the first draw).
     */
    private boolean mLockUpdate = false;
    private VelocityAnimation mVelocityAnimation = new VelocityAnimation();
    /**
     * Set when a load-more request is sent and cleared only by lockUpdate(false), so one drag
     * sends at most one request.
     */
    private boolean mLoadMoreData = false;
    /**
     * Set by the caller to stop further requests; clearSeries resets it.
     */
    private boolean mNoMore = false;
    private DataProvider mContentProvider = null;
    private Drawable mEventMore = null;
    private Drawable mEventIconBG = null;
    /**
     * Touch area of the focus panel's event icon in view coordinates, enlarged by 10 px on each
     * side. It is refreshed when the built-in panel draws an icon and set to null when the focused
     * column has no events or by clearSeries.
     */
    private Rect mRectEvent = null;
    /**
     * Set through the overridden setFocusable; when false, taps on columns no longer move the
     * focus.
     */
    private boolean mFocusable = true;
    /**
     * When set, replaces the built-in focus panel text and event icon with the callback's drawing.
     */
    private FocusCustomizeDraw mFocusCustomizeDraw = null;
    /**
     * True while the finger rests on the event icon; the focus panel then draws the icon
     * background.
     */
    private boolean mEventHovered = false;
    /**
     * Never changed in this class, so onDraw always focuses the first column when no focus is set.
     */
    private boolean mAutoFocus = true;
    /**
     * X of the previous ACTION_DOWN or consumed ACTION_MOVE; each move scrolls by the difference
     * from it.
     */
    private float mPreviousMotionEventX = 0;
    /**
     * The delayed click now pending, kept so a drag can remove it from the handler.
     */
    private Runnable mItemChangeRunnable = null;

    /**
     * Where the finger went down; a move more than 10 px away from it cancels the pending click.
     */
    private float mPressMotionEventX = 0f;
    private float mPressMotionEventY = 0f;

    /**
     * Builds the default paints and layout sizes, converting dp to pixels, then calls refreshData.
     * At this point the view has no size, so the chart area is empty until the first onDraw
     * recomputes it.
     */
    public AirPlanChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // A handler on the context's main looper rather than the calling thread, so posted
        // runnables touch view state on the UI thread.
        mHandler = new Handler(mContext.getMainLooper());
        Paint paint = null;
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.airplan_chart_panel));
        paint.setAntiAlias(true);
        mMapPaintting.put("chart_background", paint);
        // initial standard line
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.airplan_chart_grid_line));
        paint.setStrokeWidth(2.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        mMapPaintting.put("airplan_chart_grid_line", paint);
        // initial label
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.airplan_chart_label));
        paint.setTextSize(Utils.convertDpToPixel(10, mContext));
        paint.setAntiAlias(true);
        mMapPaintting.put("chart_label_y", paint);

        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.airplan_chart_label));
        paint.setTextSize(mContext.getResources().getDimension(R.dimen.chart_label_x));
        paint.setAntiAlias(true);
        mMapPaintting.put("chart_label_x", paint);

        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.airplan_chart_label));
        paint.setTextSize(mContext.getResources().getDimension(R.dimen.chart_label_x_level2));
        paint.setAntiAlias(true);
        mMapPaintting.put("chart_label_x_level2", paint);

        // initial legend
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.airplan_chart_label));
        paint.setTextSize(Utils.convertDpToPixel(16, mContext));
        paint.setAntiAlias(true);
        mMapPaintting.put("chart_legend_title", paint);
        
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.airplan_chart_label));
        paint.setTextSize(mContext.getResources().getDimension(R.dimen.chart_legend_text));
        paint.setAntiAlias(true);
        mMapPaintting.put("chart_legend_text", paint);
        // initial focus
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.airplan_chart_focus));
        paint.setAntiAlias(true);
        mMapPaintting.put("chart_item_focus", paint);

        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.airplan_chart_focus_highlight));
        paint.setAntiAlias(true);
        mMapPaintting.put("airplan_chart_focus_highlight", paint);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.airplan_chart_label));
        paint.setTextSize(Utils.convertDpToPixel(12, mContext));
        mMapPaintting.put("chart_item_focus_text", paint);
        // initial series, marker and value bar paints
        paint = new Paint();
        paint.setAntiAlias(true);
        mMapPaintting.put("airplan_chart_series", paint);

        paint = new Paint();
        paint.setAntiAlias(true);
        mMapPaintting.put("chart_legend_marker", paint);

        paint = new Paint();
        paint.setAntiAlias(true);
        mMapPaintting.put("chart_value_bar", paint);

        // initial layout
        mMapLayout.put("chart_legend_height", Utils.convertDpToPixel(60, mContext));
        mMapLayout.put("chart_legend_width_margin", Utils.convertDpToPixel(12, mContext));
        mMapLayout.put("chart_title_width_margin", Utils.convertDpToPixel(16, mContext));
        mMapLayout.put("chart_margin_left", Utils.convertDpToPixel(10, mContext));
        mMapLayout.put("chart_margin_right", Utils.convertDpToPixel(8, mContext));
        mMapLayout.put("chart_margin_top", Utils.convertDpToPixel(42, mContext));
        mMapLayout.put("chart_margin_bottom", Utils.convertDpToPixel(16, mContext));
        mMapLayout.put("focus_margin_left", Utils.convertDpToPixel(10, mContext));
        mMapLayout.put("focus_margin_right", Utils.convertDpToPixel(8, mContext));
        // A negative top margin: the panel starts 4 dp above the legend's bottom edge. With the
        // defaults, the panel spans 56 to 100 dp, and the chart starts at 42 + 60 + 6 = 108 dp.
        mMapLayout.put("focus_margin_top", Utils.convertDpToPixel(-4, mContext));
        mMapLayout.put("focus_height", Utils.convertDpToPixel(44, mContext));
        mMapLayout.put("focus_padding_left", Utils.convertDpToPixel(20, mContext));
        mMapLayout.put("focus_padding_name", Utils.convertDpToPixel(12, mContext));
        mMapLayout.put("focus_padding_series", Utils.convertDpToPixel(20, mContext));
        mMapLayout.put("focus_padding_right", Utils.convertDpToPixel(8, mContext));
        mMapLayout.put("chart_inner_margin", Utils.convertDpToPixel(6, mContext));
        mMapLayout.put("chart_font_margin", Utils.convertDpToPixel(6, mContext));
        mMapLayout.put("chart_data_spacing", Utils.convertDpToPixel(3, mContext));
        mMapLayout.put("chart_column_spacing", Utils.convertDpToPixel(8, mContext));
        mMapLayout.put("chart_legend_marker", Utils.convertDpToPixel(8, mContext));
        mMapLayout.put("chart_value_bar", Utils.convertDpToPixel(2, mContext));
        // Caps each bar's width; wider columns then spread the extra space into the gaps between
        // bars.
        mMapLayout.put("chart_bar_max_width", mContext.getResources().getDimension(R.dimen.chart_bar_max_width));
        mMapLayout.put("chart_event_icon_size", Utils.convertDpToPixel(12, mContext));
        mMapLayout.put("chart_event_icon_margin_bottom", Utils.convertDpToPixel(3, mContext));
        mMapLayout.put("chart_event_more_icon_size", Utils.convertDpToPixel(6, mContext));
        mMapLayout.put("chart_focus_event_bg_size", Utils.convertDpToPixel(20, mContext));
        mMapLayout.put("chart_focus_event_icon_size", Utils.convertDpToPixel(13, mContext));
        mMapLayout.put("chart_focus_event_more_icon_size", Utils.convertDpToPixel(6, mContext));
        // Numeric flag read as "greater than 0": when positive, the built-in panel draws series
        // text and the X label, and the focused column draws its arrow.
        mMapLayout.put("enable_focus_formation", 1.0f);

        refreshData();
    }

    public void setFocusCustomizeDraw(FocusCustomizeDraw customizeDraw) {
        mFocusCustomizeDraw = customizeDraw;
    }

    /**
     * Merges each entry into the layout map. A key that also names a paint sets that paint's text
     * size to the value as well, so passing "chart_label_x" at 30 makes X labels 30 px tall. Then
     * refreshData runs, since label sizes change the bottom margin of the chart area.
     */
    public void setDisplayOption(Map<String, Float> lDisplayOption) {
        Iterator<Entry<String, Float>> iterator = lDisplayOption.entrySet().iterator();
        while(iterator.hasNext()) {
            Entry<String, Float> item = iterator.next();
            mMapLayout.put(item.getKey(), item.getValue());

            if (mMapPaintting.containsKey(item.getKey())) {
                Paint paint = mMapPaintting.get(item.getKey());
                paint.setTextSize(item.getValue());
            }
        }

        refreshData();
    }
    
    /**
     * Replaces all column X values; refreshData rebuilds the columns from the current series and
     * events.
     */
    public void setLabelXValues(long[] lValues)
    {
        mLabelXValues = lValues;
        refreshData();
    }

    /**
     * Concatenates the new values after the existing ones, so they appear further left. For
     * example, [300, 200] plus [100] gives [300, 200, 100]; with no existing values, the given
     * array is used as is.
     */
    public void appendLabelXValues(long[] lValues)
    {
        if (mLabelXValues != null) {
            long[] lTmpValues = new long[mLabelXValues.length + lValues.length];
            int i;
            for(i=0; i< mLabelXValues.length; i++) {
                lTmpValues[i] = mLabelXValues[i];
            }
            for(i=0; i< lValues.length; i++) {
                lTmpValues[mLabelXValues.length + i] = lValues[i];
            }
            mLabelXValues = lTmpValues;
            refreshData();
        }
        else {
            mLabelXValues = lValues;
            refreshData();
        }
    }

    /**
     * Scans the labels for their minimum and maximum, for example [0, 50, 100] gives range 0 to
     * 100. An empty array leaves the range at MAX_VALUE to -MAX_VALUE, so its span is negative and
     * onDraw draws no bars or labels.
     */
    public void setLabelYValues(double[] lValues)
    {
        mLabelYValues = lValues;

        mYRange[0] = Double.MAX_VALUE;
        mYRange[1] = -Double.MAX_VALUE;

        int length = mLabelYValues.length;
        for (int i = 0; i < length; i++) {
            if (lValues[i] < mYRange[0]) mYRange[0] = lValues[i];
            if (lValues[i] > mYRange[1]) mYRange[1] = lValues[i];
        }

        refreshData();
    }

    /**
     * Goes through setLabelXFormatter and adds a refresh, which the plain setter doesn't do.
     */
    public void setLabelXFormat(LabelFormatter lLabelFormatter)
    {
        setLabelXFormatter(lLabelFormatter);

        refreshData();
    }

    public void setLabelYFormat(LabelFormatter lLabelFormatter)
    {
        mLabelYFormatter = lLabelFormatter;

        refreshData();
    }

    /**
     * Drops series, events, columns, focus and the event touch area, and re-allows loading. Y
     * labels, thresholds and title stay. With no columns, refreshData sets the scroll range to 0
     * to 0, which returns mPosX to 0.
     */
    public void clearSeries() {
        mNoMore = false;
        mCurrectFocusData = null;
        mSeries.clear();
        mEvents.clear();
        mLabelXValues = null;
        mRectEvent = null;

        refreshData();
    }

    /**
     * A series stored under an existing key replaces the old one.
     */
    public void putSeries(String lSeriesKey,  AirPlanChartSeries lChartSeries) {
        mSeries.put(lSeriesKey, lChartSeries);

        refreshData();
    }

    public AirPlanChartSeries getSeries(String lSeriesKey) {
        return mSeries.get(lSeriesKey);
    }

    /**
     * Stores the event, then walks the columns from index 0 to the first one whose X is at or
     * below the event's issue time. It snaps the event's time to that X and attaches it there.
     * With columns 300, 200, 100, an event at 250 stops at 200 and becomes 200. Snapping changes
     * the passed event object and makes later refreshData calls, which match events by exact X,
     * keep it on that column.
     */
    public void putEvent(AQXEvent lAQXEvent) {
        mEvents.put(lAQXEvent.getId(), lAQXEvent);

        if (mAirPlanChartData != null) {
            int length = mAirPlanChartData.size();
            AirPlanChartData airPlanChartData = null;
            for (int i = 0; i < length; i++) {
                airPlanChartData = mAirPlanChartData.get(i);
                if (lAQXEvent.getIssueDatetime() >= airPlanChartData.getX() ) {
                    break;
                }
                
                // Reset so that when the loop ends without a break, no column is chosen. An event
                // older than every column then stays only in mEvents with its original time.
                airPlanChartData = null;
            }
            
            if (airPlanChartData != null) {
                lAQXEvent.setIssueDatetime(airPlanChartData.getX());
                airPlanChartData.events.put(lAQXEvent.getId(), lAQXEvent);
            }
        }

        postInvalidate();
    }

    /**
     * Recomputes the chart rectangle from the view size, margins and label sizes, rebuilds the
     * columns, recomputes the scroll range and clamps mPosX. Each setter calls it, so any state
     * change gets a consistent layout before the next draw.
     */
    public void refreshData() {

        // refresh chart area
        int clientWidth = getWidth();
        int clientHeight = getHeight();
        Rect rectClient = new Rect(0, 0, clientWidth, clientHeight);
        Rect rectChartArea = rectClient;

        if (mMapLayout.containsKey("chart_margin_left")) {
            rectChartArea.left += mMapLayout.get("chart_margin_left");
        }
        if (mMapLayout.containsKey("chart_margin_right")) {
            rectChartArea.right -= mMapLayout.get("chart_margin_right");
        }
        // The top edge moves down by the top margin plus the legend height; the focus panel is
        // drawn inside that band.
        if (mMapLayout.containsKey("chart_margin_top")) {
            rectChartArea.top += mMapLayout.get("chart_margin_top");
        }
        if (mMapLayout.containsKey("chart_legend_height")) {
            rectChartArea.top += mMapLayout.get("chart_legend_height");
        }
        if (mMapLayout.containsKey("chart_margin_bottom")) {
            rectChartArea.bottom -= mMapLayout.get("chart_margin_bottom");
        }


        // need to modify layout if labelY is not null
        if (mLabelYValues != null && mMapPaintting.containsKey("chart_label_y")) {
            int lLabelYValues = mLabelYValues.length;
            Paint paint = mMapPaintting.get("chart_label_y");
            String text;
            float width;
            float maxWidth = 0;
            for (int i = 0; i < lLabelYValues; i++) {

                if (mLabelYFormatter != null) {
                    text = mLabelYFormatter.formatter(mLabelYValues[i]);
                }
                else
                {
                    text = String.format("%.0f", mLabelYValues[i]);
                }
                width = paint.measureText(text);
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
            rectChartArea.left += maxWidth;
        }

        // A fixed sample string measured only for its height, so the bottom margin doesn't depend
        // on the actual label text.
        String chartText = "1QAZWSX";
        Rect rectText = new Rect();

        // Reserves one line for each row of X labels plus a font margin under the chart.
        if (mMapPaintting.containsKey("chart_label_x")) {
            Paint paint = mMapPaintting.get("chart_label_x");
            paint.getTextBounds(chartText, 0, chartText.length(), rectText);
            rectChartArea.bottom -= rectText.height();
            if (mMapLayout.containsKey("chart_font_margin")) {
                rectChartArea.bottom -= mMapLayout.get("chart_font_margin");
            }
        }

        if (mMapPaintting.containsKey("chart_label_x_level2")) {
            Paint paint = mMapPaintting.get("chart_label_x_level2");
            paint.getTextBounds(chartText, 0, chartText.length(), rectText);
            rectChartArea.bottom -= rectText.height();
            if (mMapLayout.containsKey("chart_font_margin")) {
                rectChartArea.bottom -= mMapLayout.get("chart_font_margin");
            }
        }

        if (mMapLayout.containsKey("chart_inner_margin")) {
            float margin = mMapLayout.get("chart_inner_margin");
            // Shrinks all four sides; Y labels then sit in this margin to the left of the final
            // edge.
            rectChartArea.inset(Math.round(margin), Math.round(margin));
        }

        // Trims the right edge to a whole number of grid cells, using the same spacing as the grid
        // drawn in onDraw. For example, with Y labels 0, 50, 100 and a height of 200 px, the
        // spacing is 25 units at 2 px per unit, or 50 px. A width of 405 then gives floor(8.1) = 8
        // cells and a width of 400.
        if (mYRange[1] - mYRange[0] > 0) {
            float spacingY = 0;
            if (mMapLayout.containsKey("chart_grid_spacing")
                    && mMapLayout.get("chart_grid_spacing") > 0) {
                spacingY = mMapLayout.get("chart_grid_spacing");
            }
            else if (mLabelYValues != null && mLabelYValues.length > 2) {
                spacingY = (float) ((mLabelYValues[1] - mLabelYValues[0])/2);
            }

            if (spacingY > 0) {
                float lRatio = (float)(rectChartArea.height()/(mYRange[1] - mYRange[0]));

                spacingY = spacingY * lRatio;

                // snap the right edge to a whole number of grid cells
                double x = Math.floor(rectChartArea.width() / spacingY);

                rectChartArea.right = (int)Math.round(rectChartArea.left + spacingY * x);
            }
        }

        mMapRect.put("chart_area", rectChartArea);

        // refresh mAirPlanChartData
        mAirPlanChartData.clear();

        if (mLabelXValues != null) {

            int length = mLabelXValues.length;
            // One column per X label, filled with one value per series and the events whose time
            // equals its X.
            for (int i = 0; i < length; i++) {
                AirPlanChartData airPlanChartData = new AirPlanChartData();
                airPlanChartData.valueX = mLabelXValues[i];

                // LongSparseArray keeps keys ascending. An exact key match takes its value and
                // stops. With fillPreviousData, each smaller key overwrites the value until the
                // first larger key, so the last key at or below X wins. Series data at 100, 200
                // and 400 gives a column at 300 the value from 200; without the fill option that
                // column gets no value for the series.
                Iterator<Entry<String, AirPlanChartSeries>> airPlanChartSeries = mSeries.entrySet().iterator();
                while (airPlanChartSeries.hasNext()) {
                    Entry<String, AirPlanChartSeries> airPlanChartSerie = airPlanChartSeries.next();
                    LongSparseArray<Double> data = airPlanChartSerie.getValue().data;

                    int lengthData = data.size();
                    boolean fillPreviousData = airPlanChartSerie.getValue().getFillPreviousData();
                    for (int j = 0; j < lengthData; j++) {
                        if (data.keyAt(j) == airPlanChartData.valueX) {
                            airPlanChartData.valueY.put(airPlanChartSerie.getKey(),
                                    data.valueAt(j));
                            break;
                        }

                        if (fillPreviousData) {
                            if (data.keyAt(j) > airPlanChartData.valueX) {
                                break;
                            }
                            airPlanChartData.valueY.put(airPlanChartSerie.getKey(),
                                    data.valueAt(j));

                        }
                    }
                }

                // Events match only when their issue time equals the column's X exactly;
                // putEvent's snapping produces such times.
                int lengthEvent = mEvents.size();
                for (int j = 0; j < lengthEvent; j++) {
                    AQXEvent event = mEvents.valueAt(j);
                    if (event.getIssueDatetime() == airPlanChartData.valueX) {
                        airPlanChartData.events.put(event.getId(), event);
                    }
                }

                mAirPlanChartData.add(airPlanChartData);

                // The focus moves to the rebuilt column with its X, so the focus panel drawn
                // before the columns shows the new values.
                if (mCurrectFocusData != null && mCurrectFocusData.getX() == airPlanChartData.valueX) {
                    mCurrectFocusData = airPlanChartData;
                }

            }
        }

        // The scroll range is recomputed from scratch; with no columns it stays 0 to 0.
        mChartWindowSizeX[0] = 0;
        mChartWindowSizeX[1] = 0;
        if (mAirPlanChartData.size() > 0) {

            int lWindowSizeX = mWindowSizeX;
            if (mWindowSizeX > mAirPlanChartData.size()) {
                lWindowSizeX = mAirPlanChartData.size();
            }

            // Integer division splits the area into at most mWindowSizeX columns, so 405 px over 8
            // gives 50 px. The max scroll is the width of the columns that don't fit: 20 columns
            // leave 12 * 50 = 600 px.
            float chartSpaceWidth = rectChartArea.width() / lWindowSizeX;
            mChartWindowSizeX[1] = (int) ((mAirPlanChartData.size() - lWindowSizeX) * chartSpaceWidth);
        }

        // Clamping here keeps the offset valid when columns are removed or the view shrinks.
        if (mPosX < mChartWindowSizeX[0]) mPosX = mChartWindowSizeX[0];
        if (mPosX > mChartWindowSizeX[1]) mPosX = mChartWindowSizeX[1];

        // Only schedules a redraw. It can therefore be called from setters before the view is laid
        // out.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int clientHeight = this.getHeight();
        int clientWidth = this.getWidth();

        // The first pass only lays out now that the size is known; refreshData posts the redraw
        // that paints.
        if (bFirstDraw) {
            refreshData();
            bFirstDraw = false;
            return;
        }
        else if (mLockUpdate) {
            return;
        }

        // With no focus set, the first column, drawn at the right edge, gets the focus.
        if (mAutoFocus && mCurrectFocusData == null && mAirPlanChartData.size() > 0) {
            mCurrectFocusData = mAirPlanChartData.get(0);
        }

        // draw legend
        Rect rectChartArea;
        Rect rectStep = new Rect();
        Paint paint;
        // The title is drawn on the left, and the series names are right-aligned, each behind a
        // round color marker.
        if (mMapLayout.containsKey("chart_legend_height") && mMapPaintting.containsKey("chart_legend_text")) {
            float legendHeight = mMapLayout.get("chart_legend_height");
            if (legendHeight > 0) {
                // calculate max text length
                float maxTextWidth = clientWidth;
                float positionX = 0;
                
                if (mMapLayout.containsKey("chart_title_width_margin")) {
                    positionX += mMapLayout.get("chart_title_width_margin");
                    
                }
                
                if (mTitle != null) {
                    paint = mMapPaintting.get("chart_legend_title");
                    Rect rectTitle = new Rect();
                    paint.getTextBounds(mTitle, 0, mTitle.length(), rectTitle);
                    
                    float textPositionX = positionX;
                    // Centers the text vertically in the legend: with a 60 px legend and 20 px
                    // text, the baseline is at 40.
                    float textPositionY = (mMapLayout.get("chart_legend_height") - rectTitle.height())/2.0f + rectTitle.height();
                    
                    canvas.drawText(mTitle, textPositionX, textPositionY, paint);
                    // The title only reduces the width left for series names; the names themselves
                    // are laid out from the right edge.
                    positionX += paint.getTextSize() * 2;
                }
                
                float legendMarker = 0;
                if (mMapLayout.containsKey("chart_legend_marker")) {
                    legendMarker = mMapLayout.get("chart_legend_marker");
                }
                paint = mMapPaintting.get("chart_legend_text");
                Paint paintLegendMarker = mMapPaintting.get("chart_legend_marker");
                // Each name gets an equal share of the width after the title and right margin,
                // minus room for its marker. Client width 1080, margin 48 and title offset 96
                // leave 1080 - 144 - 48 = 888. That splits to 296 each for three series, or 248
                // after two 24 px marker widths.
                float singleMaxTextWidth = maxTextWidth - positionX;
                positionX = clientWidth;
                if (mMapLayout.containsKey("chart_title_width_margin")) {
                    positionX -= mMapLayout.get("chart_title_width_margin");
                    singleMaxTextWidth -= mMapLayout.get("chart_title_width_margin");
                }
                singleMaxTextWidth /= mSeries.size();

                singleMaxTextWidth -= legendMarker * 2;

                // legend items are right aligned, so measure them first
                Iterator<Entry<String, AirPlanChartSeries>> airPlanChartSeriesIter = mSeries
                        .entrySet().iterator();
                while (airPlanChartSeriesIter.hasNext()) {
                    Entry<String, AirPlanChartSeries> airPlanChartSeriesEntry = airPlanChartSeriesIter
                            .next();
                    if (airPlanChartSeriesEntry.getValue().name != null) {

                        String text = airPlanChartSeriesEntry.getValue().name;

                        text = TextUtils.ellipsize(text, new TextPaint(paint),
                                singleMaxTextWidth, TruncateAt.END).toString();

                        Rect rectMeauseText = new Rect();
                        paint.getTextBounds(text, 0, text.length(), rectMeauseText);
                        float width = rectMeauseText.width();

                        positionX -= width;

                        if (legendMarker > 0) {
                            positionX -= 2 * legendMarker;
                        }
                    }
                }

                // draw item
                airPlanChartSeriesIter = mSeries.entrySet().iterator();
                while (airPlanChartSeriesIter.hasNext()) {
                    Entry<String, AirPlanChartSeries> airPlanChartSeriesEntry = airPlanChartSeriesIter
                            .next();
                    AirPlanChartSeries item = airPlanChartSeriesEntry.getValue();

                    if (item.name != null) {

                        // The marker's diameter is legendMarker, centered in a slot twice that
                        // wide.
                        if (legendMarker > 0) {

                            float centerX = positionX + legendMarker;
                            float centerY = mMapLayout.get("chart_legend_height") / 2;
                            paintLegendMarker.setColor(item.color);
                            canvas.drawCircle(centerX, centerY, 0.5f * legendMarker, paintLegendMarker);

                            positionX += 2 * legendMarker;
                        }

                        String text = item.name;

                        text = TextUtils.ellipsize(text, new TextPaint(paint), singleMaxTextWidth,
                                TruncateAt.END).toString();

                        Rect rectMeauseText = new Rect();
                        paint.getTextBounds(text, 0, text.length(), rectMeauseText);

                        float textPositionX = positionX;
                        float textPositionY = (mMapLayout.get("chart_legend_height") - rectMeauseText
                                .height()) / 2 + rectMeauseText.height();

                        // draw legend text
                        canvas.drawText(text, textPositionX, textPositionY, paint);

                        positionX += rectMeauseText.width();

                    }

                }
            }
        }

        // Set by refreshData; it is empty until the view has a size.
        rectChartArea = mMapRect.get("chart_area");

        if (rectChartArea == null || rectChartArea.isEmpty()) {
            return;
        }


        // draw chart area
        // draw grid

        if (mMapPaintting.containsKey("airplan_chart_grid_line")) {
            paint = mMapPaintting.get("airplan_chart_grid_line");
            canvas.drawRect(rectChartArea, paint);

            if (mYRange[1] - mYRange[0] > 0) {
                float spacingY = 0;
                if (mMapLayout.containsKey("chart_grid_spacing")
                        && mMapLayout.get("chart_grid_spacing") > 0) {
                    spacingY = mMapLayout.get("chart_grid_spacing");
                }
                else if (mLabelYValues != null && mLabelYValues.length > 2) {
                    spacingY = (float) ((mLabelYValues[1] - mLabelYValues[0])/2);
                }

                if (spacingY > 0) {
                    float lRatio = (float)(rectChartArea.height()/(mYRange[1] - mYRange[0]));

                    spacingY = spacingY * lRatio;

                    float y = rectChartArea.bottom - spacingY;
                    float x;
                    while (y > rectChartArea.top) {
                        canvas.drawLine(rectChartArea.left, y, rectChartArea.right, y, paint);
                        y = y - spacingY;
                    }

                    x = rectChartArea.left + spacingY;
                    while (x < rectChartArea.right) {
                        canvas.drawLine(x, rectChartArea.top, x, rectChartArea.bottom, paint);
                        x = x + spacingY;
                    }
                }
            }
        }
        
        // Without a positive Y span there is no scale, so no bars, labels or focus are drawn.
        if (mYRange[1] - mYRange[0] <= 0) {
            return;
        }

        // Pixels per Y unit: a 200 px tall area over the range 0 to 100 gives 2.
        float ratio = (float)(rectChartArea.height()/(mYRange[1] - mYRange[0]));

        // draw value bar
        if (mValueColor != null && mMapPaintting.containsKey("chart_value_bar")) {
            paint = mMapPaintting.get("chart_value_bar");
            int length = mValueColor.size();
            for (int i=0; i < length-1; i ++) {
                float width = 3;
                if (mMapLayout.containsKey("chart_value_bar")) {
                    width = mMapLayout.get("chart_value_bar");
                }

                AirPlanBarColor currentBarData = mValueColor.get(i);
                float currentValue = currentBarData.value;
                if (currentValue > mYRange[1]) currentValue = (float) mYRange[1];
                if (currentValue < mYRange[0]) currentValue = (float) mYRange[0];
                
                float y1 = (float)(rectChartArea.bottom - (currentValue - mYRange[0]) * ratio);

                AirPlanBarColor nextBarData = mValueColor.get(i+1);
                float nextValue = nextBarData.value;
                if (nextValue > mYRange[1]) nextValue = (float) mYRange[1];
                if (nextValue < mYRange[0]) nextValue = (float) mYRange[0];

                float y2 = (float)(rectChartArea.bottom - (nextValue - mYRange[0]) * ratio);
                paint.setColor(currentBarData.color);

                float left = rectChartArea.left - width/2;
                float right = rectChartArea.left + width/2;
                RectF rect = new RectF(left, y2, right, y1);

                canvas.drawRect(rect, paint);
            }

        }

        // draw value label
        if (mLabelYValues != null && mMapPaintting.containsKey("chart_label_y")
                && (mYRange[1] - mYRange[0]) > 0) {

            int lLabelYValues = mLabelYValues.length;
            paint = mMapPaintting.get("chart_label_y");

            for (int i = 0; i < lLabelYValues; i++) {

                String text;
                if (mLabelYFormatter != null) {
                    text = mLabelYFormatter.formatter(mLabelYValues[i]);
                }
                else
                {
                    text = String.format("%.0f", mLabelYValues[i]);
                }

                float textPositionX = rectChartArea.left;
                float textPositionY = rectChartArea.bottom;


                Rect rectMeauseText = new Rect();
                paint.getTextBounds(text, 0, text.length(), rectMeauseText);

                textPositionY -= (float)((mLabelYValues[i] - mYRange[0]) * ratio);
                textPositionY += rectMeauseText.height()/2;

                textPositionX = textPositionX - rectMeauseText.width();
                if (mMapLayout.containsKey("chart_inner_margin")) {
                    float margin = mMapLayout.get("chart_inner_margin");
                    textPositionX -= margin;
                }

                canvas.drawText(text, textPositionX, textPositionY, paint);
            }
        }

        // Read without containsKey, relying on the constructor's defaults.
        float focusBarBottom = 0;
        float eventIconSize = mMapLayout.get("chart_event_icon_size");
        float iconMarginBottom = mMapLayout.get("chart_event_icon_margin_bottom");
        float iconOverflowSize = mMapLayout.get("chart_event_more_icon_size");
        float focusIconSize = mMapLayout.get("chart_focus_event_icon_size");
        float focusBGSize = mMapLayout.get("chart_focus_event_bg_size");
        float focusIconOverflowSize = mMapLayout.get("chart_focus_event_more_icon_size");


        if (mAirPlanChartData == null || mAirPlanChartData.size() <= 0 ||
                !mMapPaintting.containsKey("airplan_chart_series")) {
            return;
        }

        // draw focus
        if (mCurrectFocusData != null && mFocusCustomizeDraw != null) {
            float left = mMapLayout.get("focus_margin_left");
            float top = mMapLayout.get("focus_margin_top");
            float right = clientWidth - mMapLayout.get("focus_margin_right");
            float bottom = mMapLayout.get("focus_margin_top") + mMapLayout.get("focus_height");
            RectF rectFocus = new RectF(left, top, right, bottom);
            if (mMapLayout.containsKey("chart_legend_height")) {
                rectFocus.offset(0, mMapLayout.get("chart_legend_height"));
            }
            if (mMapPaintting.containsKey("airplan_chart_focus_highlight")) {
                canvas.drawRect(rectFocus, mMapPaintting.get("airplan_chart_focus_highlight"));
            }

            focusBarBottom = rectFocus.bottom;
            
            // Saving and restoring the canvas keeps any clip or transform set by the callback from
            // affecting the columns drawn next. This branch doesn't touch mRectEvent.
            canvas.save();
            mFocusCustomizeDraw.drawFocus(canvas, rectFocus);
            canvas.restore();
        } else if (mCurrectFocusData != null && mMapPaintting.containsKey("chart_item_focus_text")) {
            Paint focusTextPaint = mMapPaintting.get("chart_item_focus_text");
            float left = mMapLayout.get("focus_margin_left");
            float top = mMapLayout.get("focus_margin_top");
            float right = clientWidth - mMapLayout.get("focus_margin_right");
            float bottom = mMapLayout.get("focus_margin_top") + mMapLayout.get("focus_height");
            RectF rectFocus = new RectF(left, top, right, bottom);
            
            if (mMapLayout.containsKey("chart_legend_height")) {
                rectFocus.offset(0, mMapLayout.get("chart_legend_height"));
            }
            
            if (mMapPaintting.containsKey("airplan_chart_focus_highlight")) {
                canvas.drawRect(rectFocus, mMapPaintting.get("airplan_chart_focus_highlight"));
            }

            focusBarBottom = rectFocus.bottom;
            
            Rect rectFocusBound = new Rect();
            float textPositionX = rectFocus.left;

            if (mMapLayout.containsKey("focus_padding_left")) {
                textPositionX += mMapLayout.get("focus_padding_left");
            }

            // Each pair's share is the panel width minus paddings, the X label width and three
            // overflow icon widths, divided by the number of values in the focused column. Each
            // name is ellipsized to that share minus its value's width and the name padding.
            if (mMapLayout.containsKey("enable_focus_formation")
                    && mMapLayout.get("enable_focus_formation") > 0) {
                Iterator<Entry<String, Double>> airPlanChartSeriesIter = mCurrectFocusData
                        .getYValues().entrySet().iterator();

                String text;
                rectFocusBound = new Rect();

                float maxWidth = rectFocus.width();

                if (mMapLayout.containsKey("focus_padding_left")) {
                    maxWidth -= mMapLayout.get("focus_padding_left");
                }

                if (mMapLayout.containsKey("focus_padding_right")) {
                    maxWidth -= mMapLayout.get("focus_padding_right");
                }

                // Formats the X label here only to measure it; the same text is drawn later at the
                // right side.
                text = "";
                if (mLabelFocusFormatter != null) {
                    text = mLabelFocusFormatter.formatter(mCurrectFocusData.getX());
                }
                
                String format = mContext.getString(R.string.air_plan_chart_information_meature_format);
                if (format != null && format.length() > 0) {
                    text = String.format(format, text);
                }
                
                focusTextPaint.getTextBounds(text, 0, text.length(), rectFocusBound);
                maxWidth -= rectFocusBound.width();
                
                maxWidth -= 3 * focusIconOverflowSize;
                
                maxWidth /= mCurrectFocusData.getYValues().size();

                while (airPlanChartSeriesIter.hasNext()) {
                    Entry<String, Double> airPlanChartSeriesEntry = airPlanChartSeriesIter.next();
                    // Values whose series key is no longer in mSeries are skipped.
                    if (mSeries.containsKey(airPlanChartSeriesEntry.getKey())) {
                        AirPlanChartSeries series = mSeries.get(airPlanChartSeriesEntry.getKey());
                        text = series.name != null ? series.name : "";


                        // limit series name
                        float confirmMaxWidth = maxWidth;

                        String valueText = String.format("%.0f", airPlanChartSeriesEntry.getValue());

                        focusTextPaint.getTextBounds(valueText, 0, valueText.length(), rectFocusBound);

                        confirmMaxWidth -= rectFocusBound.width();

                        if (mMapLayout.containsKey("focus_padding_name")) {
                            confirmMaxWidth -= mMapLayout.get("focus_padding_name");
                        }

                        text = TextUtils.ellipsize(text, new TextPaint(focusTextPaint),
                                confirmMaxWidth, TruncateAt.END).toString();

                        focusTextPaint.getTextBounds(text, 0, text.length(), rectFocusBound);

                        // Centers the text's bounds vertically in the panel, using the same rule
                        // as the legend.
                        float textPositionY = rectFocus.bottom
                                - (rectFocus.height() - rectFocusBound.height()) / 2;

                        canvas.drawText(text, textPositionX, textPositionY, focusTextPaint);

                        textPositionX += rectFocusBound.width();

                        if (mMapLayout.containsKey("focus_padding_name")) {
                            textPositionX += mMapLayout.get("focus_padding_name");
                        }

                        text = String.format("%.0f", airPlanChartSeriesEntry.getValue());

                        focusTextPaint.getTextBounds(text, 0, text.length(), rectFocusBound);

                        textPositionY = rectFocus.bottom
                                - (rectFocus.height() - rectFocusBound.height()) / 2;

                        canvas.drawText(text, textPositionX, textPositionY, focusTextPaint);

                        textPositionX += rectFocusBound.width();

                        if (mMapLayout.containsKey("focus_padding_series")) {
                            textPositionX += mMapLayout.get("focus_padding_series");
                        }
                    }
                }
            }

            // The right side is filled from the right edge leftwards: first the event icon slot,
            // then the X label.
            float positionRight = rectFocus.right;

            if (mMapLayout.containsKey("focus_padding_right")) {
                positionRight -= mMapLayout.get("focus_padding_right");
            }

            String text = "";

            // Only the first event in the focused column is shown; a small overflow icon marks
            // when there are more.
            if (mCurrectFocusData.events.size() > 0) {
                AQXEvent.loadResource(mContext);
                if (mEventMore == null) {
                    mEventMore = mContext.getResources().getDrawable(R.drawable.event_more);
                }

                AQXEvent event = mCurrectFocusData.events.valueAt(0);
                // An event type outside the icon array draws nothing, and mRectEvent keeps
                // whatever it held before.
                if (AQXEvent.EventTypeIcons == null
                        || AQXEvent.EventTypeIcons.length() <= event.getType()) {

                } else {
                    float textPositionY;

                    float width = focusBGSize ;

                    // draw background
                    float positionX = positionRight - width/2;
                    if (mEventHovered) {
                        if (mEventIconBG == null) {
                            mEventIconBG = mContext.getResources().getDrawable(R.drawable.event_icon_bg);
                        }
                        if (mEventIconBG != null) {

                            // Centers a square of size width vertically: with a 44 px panel and
                            // width 20, it spans from bottom - 32 to bottom - 12.
                            textPositionY = rectFocus.bottom - (rectFocus.height() + width)/2;

                            rectStep = new Rect();

                            float positionForFocusRectLeft = positionX - width/2;
                            float positionForFocusRectRight = positionX + width/2;

                            rectStep.set(Math.round(positionForFocusRectLeft), Math.round(textPositionY),
                                    Math.round(positionForFocusRectRight), Math.round(rectFocus.bottom - (rectFocus.height() - width)/2));
                            mEventIconBG.setBounds(rectStep);
                            mEventIconBG.draw(canvas);
                        }
                    }

                    // draw icon, centered on the background
                    Drawable icon = AQXEvent.EventTypeIcons.getDrawable(event.getType());

                    width = focusIconSize;

                    textPositionY = rectFocus.bottom - (rectFocus.height() + width)/2;

                    rectStep = new Rect();

                    float positionForFocusRectLeft = positionX - width/2;
                    float positionForFocusRectRight = positionX + width/2;
                    
                    rectStep.set(Math.round(positionForFocusRectLeft), Math.round(textPositionY),
                            Math.round(positionForFocusRectRight), Math.round(rectFocus.bottom - (rectFocus.height() - width)/2));
                    icon.setBounds(rectStep);
                    icon.draw(canvas);


                    if (mCurrectFocusData.events.size() > 1) {

                        width = focusIconOverflowSize;

                        // The overflow icon sits in the top-right corner of the event icon.
                        mEventMore.setBounds((int) (rectStep.right - width), rectStep.top,
                                rectStep.right, (int) (rectStep.top + width));

                        mEventMore.draw(canvas);
                    }

                    // adjust text width
                    positionRight -= focusBGSize;

                    // store the enlarged touch area of the event icon
                    rectStep.top -= 10;
                    rectStep.left -= 10;
                    rectStep.bottom += 10;
                    rectStep.right += 10;
                    if (mRectEvent == null) {
                        mRectEvent = new Rect(rectStep);
                    } else {
                        mRectEvent.set(rectStep);
                    }
                }
            }
            else {
                // Clearing it means a tap near the panel's right edge can't trigger an event click
                // when the focused column has none.
                mRectEvent = null;
            }

            // Right-aligned 6 px left of the icon slot, using the same text and format as the
            // measurement above.
            if (mMapLayout.containsKey("enable_focus_formation")
                    && mMapLayout.get("enable_focus_formation") > 0) {
                positionRight -= 6;
                
                text = "";
                if (mLabelFocusFormatter != null) {
                    text = mLabelFocusFormatter.formatter(mCurrectFocusData.getX());
                }
                
                String format = mContext.getString(R.string.air_plan_chart_information_meature_format);
                if (format != null && format.length() > 0) {
                    text = String.format(format, text);
                }
                
                focusTextPaint.getTextBounds(text, 0, text.length(), rectFocusBound);
                
                float textPositionY = rectFocus.bottom - (rectFocus.height() - rectFocusBound.height())/2;
                
                canvas.drawText(text, positionRight - rectFocusBound.width(), textPositionY, focusTextPaint);
                
                positionRight = positionRight - rectFocusBound.width();
                
                if (mMapLayout.containsKey("focus_padding_name")) {
                    positionRight -= mMapLayout.get("focus_padding_name");
                }
            }


        }

        // draw series
        canvas.save();

        int left = rectChartArea.left;
        int right = rectChartArea.right;
        canvas.clipRect(new Rect(left, 0, right, clientHeight));

        paint = mMapPaintting.get("airplan_chart_series");

        // Default labels treat X as seconds since the epoch: "ha" gives the hour with an AM/PM
        // marker, and "MM/dd" gives the date.
        SimpleDateFormat xDateFormatter = new SimpleDateFormat("ha");
        SimpleDateFormat xDateFormatter2 = new SimpleDateFormat("MM/dd");
        // The last second-row label drawn, so each date is printed once per run of columns that
        // share it.
        String xDate2LastPoiontLable = "";

        int lWindowSizeX = mWindowSizeX;
        if (mWindowSizeX > mAirPlanChartData.size()) {
            lWindowSizeX = mAirPlanChartData.size();
        }

        // Uses the same integer-division column width as refreshData, so the scroll limits match
        // the drawn columns.
        float chartSpaceWidth = rectChartArea.width() / lWindowSizeX;

        int length = mAirPlanChartData.size();
        float maxDrawObjectWidth = Float.MAX_VALUE;
        if (mMapLayout.containsKey("chart_bar_max_width")) {
            maxDrawObjectWidth = mMapLayout.get("chart_bar_max_width");
        }

        int lengthValueY = mSeries.size();
        float singlePoint = 3;
        if (mMapLayout.containsKey("chart_data_spacing")) {
            singlePoint = mMapLayout.get("chart_data_spacing");
        }

        float chartPointSpace = 3;
        if (mMapLayout.containsKey("chart_column_spacing")) {
            chartPointSpace = mMapLayout.get("chart_column_spacing");
        }

        for (int i = 0; i < length; i++) {

            AirPlanChartData airPlanChartData = mAirPlanChartData.get(i);

            // Moves the focus onto this column object when the X matches, so the identity checks
            // below find it.
            if (mCurrectFocusData != null && mCurrectFocusData.getX() == airPlanChartData.getX()) {
                mCurrectFocusData = airPlanChartData;
            }

            // first get position, columns are laid out from the right
            float centerPosition = rectChartArea.right - (1+i)*chartSpaceWidth + chartSpaceWidth/2;
            centerPosition += mPosX;

            float heightLayoutMaxBar = Float.MAX_VALUE;
            float positionX = rectChartArea.right - (1+i)*chartSpaceWidth;

            positionX += mPosX;

            float startPosition = positionX;
            float endPosition = positionX + chartSpaceWidth;

            // skip columns left of the chart area
            if (endPosition < rectChartArea.left) continue;

            // skip columns right of the chart area
            if (startPosition > rectChartArea.right) continue;

            float rectTop = rectChartArea.top;
            float rectBottom = rectChartArea.bottom;

            RectF rectObject = new RectF(startPosition, rectTop, startPosition + chartSpaceWidth,
                    rectBottom);

            // Saved for hit testing in onCustomizeTouchEvent; columns skipped as off-screen keep
            // the bounds from their last draw.
            airPlanChartData.rectObject = rectObject;

            // Highlights the focused column and joins it to the focus panel with a path 40 px wide
            // at the panel's bottom, narrowing to the column's top.
            if (airPlanChartData == mCurrectFocusData) {

                canvas.drawRect(rectObject, mMapPaintting.get("chart_item_focus"));

                // draw focus arrow
                if (mMapLayout.containsKey("enable_focus_formation")
                        && mMapLayout.get("enable_focus_formation") > 0) {
                    Path trianggler = new Path();

                    trianggler.moveTo(rectObject.centerX(), rectObject.top + 6);
                    trianggler.lineTo(rectObject.centerX() + 20, focusBarBottom);
                    trianggler.lineTo(rectObject.centerX() - 20, focusBarBottom);
                    trianggler.lineTo(rectObject.centerX(), rectObject.top - 2);

                    canvas.drawPath(trianggler, mMapPaintting.get("chart_item_focus"));
                }
            }

            heightLayoutMaxBar = rectChartArea.bottom;
            if (airPlanChartData.valueY.size() > 0) {
                // first calculate each width and space
                float width = chartSpaceWidth - (lengthValueY+1)*singlePoint;
                width = width / lengthValueY;
                
                if (width > maxDrawObjectWidth) {
                    width = maxDrawObjectWidth;
                    singlePoint = (chartSpaceWidth - lengthValueY*width)/(lengthValueY+1);
                }

                float currentPosition = startPosition;
                currentPosition += singlePoint;
                // The position advances for every series even when this column has no value for
                // it, so each series keeps the same slot in every column.
                Iterator<Entry<String, AirPlanChartSeries>> airPlanChartSeriesIter = mSeries.entrySet().iterator();
                while (airPlanChartSeriesIter.hasNext()) {
                    Entry<String, AirPlanChartSeries> airPlanChartSeriesEntry = airPlanChartSeriesIter.next();
                    if (airPlanChartData.valueY.containsKey(airPlanChartSeriesEntry.getKey())) {
                        double value = airPlanChartData.valueY.get(airPlanChartSeriesEntry.getKey());


                        float top = (float)(rectChartArea.bottom - (value - mYRange[0]) * ratio);
                        float bottom = rectChartArea.bottom;

                        RectF rectValue = new RectF(currentPosition, top, currentPosition + width, bottom);

                        paint.setColor(airPlanChartSeriesEntry.getValue().color);

                        // Thresholds are ascending, so the focused bar takes the color of the last
                        // threshold strictly below its value. With 0 green, 50 yellow, 100 red, a
                        // value of 70 turns yellow, and a value of 0 keeps the series color.
                        if (airPlanChartData == mCurrectFocusData) {
                            int lengthColor = mValueColor.size();
                            for (int j=0; j< lengthColor; j++) {
                                AirPlanBarColor barData = mValueColor.get(j);
                                if (value > barData.value) {
                                    paint.setColor(barData.color);
                                }
                                else {
                                    break;
                                }
                            }
                        }

                        canvas.drawRect(rectValue, paint);

                        // Tracks the tallest bar's top so the event icon sits above it; without
                        // values it stays at the chart bottom.
                        if (heightLayoutMaxBar > top) heightLayoutMaxBar = top;
                    }

                    currentPosition = currentPosition + width + singlePoint;
                }

            }

            if (airPlanChartData.events.size() > 0) {
                AQXEvent.loadResource(mContext);
                if (mEventMore == null) {
                    mEventMore = mContext.getResources().getDrawable(R.drawable.event_more);
                }

                AQXEvent event = airPlanChartData.events.valueAt(0);
                if (AQXEvent.EventTypeIcons == null
                        || AQXEvent.EventTypeIcons.length() <= event.getType()) {

                }
                else {
                    float top = heightLayoutMaxBar - iconMarginBottom;

                    Drawable icon = AQXEvent.EventTypeIcons.getDrawable(event.getType());
                    // Centers the icon on the column, its bottom a margin above the tallest bar.
                    rectStep.set(Math.round(centerPosition - eventIconSize/2), Math.round(top - eventIconSize), Math.round(centerPosition + eventIconSize/2), Math.round(top));

                    icon.setBounds(rectStep);
                    icon.draw(canvas);

                    if (airPlanChartData.events.size() > 1) {
                        rectStep.left = (int) (rectStep.right - iconOverflowSize);
                        rectStep.bottom = (int) (rectStep.top + iconOverflowSize);
                        mEventMore.setBounds(rectStep);
                        mEventMore.draw(canvas);
                    }
                }
            }

            // draw x series
            if (mMapPaintting.containsKey("chart_label_x")) {
                // draw x label
                String text = "";
                String text2 = "";

                if (mLabelXFormatter != null) {
                    text = mLabelXFormatter.formatter(airPlanChartData.valueX);
                }
                else
                {
                    Date date = new Date();
                    // X is in seconds; Date takes milliseconds.
                    date.setTime(airPlanChartData.valueX*1000);
                    text = xDateFormatter.format(date);
                }

                if (mLabelXLabel2Formatter != null) {
                    text2 = mLabelXLabel2Formatter.formatter(airPlanChartData.valueX);
                }
                else
                {
                    Date date = new Date();
                    date.setTime(airPlanChartData.valueX*1000);
                    text2 = xDateFormatter2.format(date);
                }

                Paint paintChartLabelXPaint = mMapPaintting.get("chart_label_x");

                float textPositionX = centerPosition;
                float textPositionY = rectChartArea.bottom;

                rectStep = new Rect();
                paintChartLabelXPaint.getTextBounds(text, 0, text.length(), rectStep);
                textPositionX = textPositionX - rectStep.width()/2;
                textPositionY = textPositionY + rectStep.height();

                if (mMapLayout.containsKey("chart_font_margin")) {
                    float margin = mMapLayout.get("chart_font_margin");
                    textPositionY += margin;
                }

                canvas.drawText(text, textPositionX, textPositionY, paintChartLabelXPaint);

                if (mMapPaintting.containsKey("chart_label_x_level2")) {
                    // only draw the second level label when it changes
                    if (!text2.equalsIgnoreCase(xDate2LastPoiontLable)) {
                        textPositionX = centerPosition;

                        Paint paintChartLabelX2Paint = mMapPaintting.get("chart_label_x_level2");

                        rectStep= new Rect();
                        paintChartLabelX2Paint.getTextBounds(text2, 0, text2.length(), rectStep);
                        textPositionX = textPositionX - rectStep.width()/2;
                        textPositionY = textPositionY + rectStep.height();

                        if (mMapLayout.containsKey("chart_font_margin")) {
                            float margin = mMapLayout.get("chart_font_margin");
                            textPositionY += margin;
                        }

                        if ((textPositionX + rectStep.width()) < rectChartArea.right) {
                            canvas.drawText(text2, textPositionX, textPositionY, paintChartLabelX2Paint);
                            xDate2LastPoiontLable = text2;
                        }
                    }
                }
            }
        }

        // Removes the column clip saved before the series loop.
        canvas.restore();

    }

    /**
     * The host must forward motion events here. The view tests raw screen coordinates against its
     * on-screen bounds, then converts them to view coordinates for hit tests. It returns true only
     * for moves and lifts that are faster horizontally than vertically, so the host can leave
     * vertical gestures to others.
     */
    public boolean onCustomizeTouchEvent(MotionEvent event) {

        int[] location = new int[2];

        getLocationOnScreen(location);

        Rect rect = new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());

        boolean consume = false;
        // Events outside the view change no state, including the velocity tracker.
        if (!rect.contains((int)event.getRawX(), (int)event.getRawY())) {
            consume = false;
        } else {
            int action;
            int index = event.getActionIndex();
            action = event.getActionMasked();
            // Velocity is read for the pointer that triggered this event.
            int pointerId = event.getPointerId(index);

            float velocityX = 0;
            float velocityY = 0;

            consume = false;

            // convert to view-relative coordinates
            location[0] = (int) (event.getRawX() - location[0]);
            location[1] = (int) (event.getRawY() - location[1]);

            switch (action) {
                // A fresh gesture stops any running fling and starts velocity tracking from this
                // point.
                case MotionEvent.ACTION_DOWN:
                    if (mVelocityTracker == null) {
                        // Retrieve a new VelocityTracker object to watch the
                        // velocity of a motion.
                        mVelocityTracker = VelocityTracker.obtain();
                    } else {
                        // Reset the velocity tracker back to its initial state.
                        mVelocityTracker.clear();
                    }
                    // Add a user's movement to the tracker.
                    mVelocityTracker.addMovement(event);

                    mPreviousMotionEventX = event.getX();
                    mHandler.removeCallbacks(mVelocityAnimation);
                    break;
                case MotionEvent.ACTION_UP:
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(event);
                        // Units of 1000 give velocity in pixels per second.
                        mVelocityTracker.computeCurrentVelocity(1000);

                        velocityX = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerId);
                        velocityY = VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointerId);

                        try {
                            mVelocityTracker.recycle();
                            mVelocityTracker = null;
                        } catch (Exception e) {

                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(event);
                        mVelocityTracker.computeCurrentVelocity(1000);

                        velocityX = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerId);
                        velocityY = VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointerId);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (mVelocityTracker != null) {
                        try {
                            mVelocityTracker.recycle();
                            mVelocityTracker = null;
                        } catch (Exception e) {

                        }
                    }
                    break;

            }

            // consume only horizontal gestures
            if (action != MotionEvent.ACTION_DOWN) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    consume = true;
                } else {
                    consume = false;
                }
            }

            // handle click
            if (action == MotionEvent.ACTION_DOWN) {
                boolean skipFind = false;
                if (mCurrectFocusData != null &&
                        mCurrectFocusData.rectObject != null &&
                        mCurrectFocusData.rectObject.contains(location[0], location[1])) {
                    skipFind = true;
                }

                if (!skipFind) {
                    int length = mAirPlanChartData.size();
                    for (int i=0; i< length; i++) {
                        AirPlanChartData airPlanChartData = mAirPlanChartData.get(i);
                        if (airPlanChartData.rectObject != null &&
                                airPlanChartData.rectObject.contains(location[0], location[1])) {
                            ItemChangeRunnable runnable = new ItemChangeRunnable(this, airPlanChartData);
                            mHandler.postDelayed(runnable, ITEM_SELECT_TIMEOUT);
                            mItemChangeRunnable = runnable;
                            break;
                        }
                    }
                }

                if (mRectEvent != null && mRectEvent.contains(location[0], location[1])) {
                    mHandler.postDelayed(mEventClickRunnable, ITEM_SELECT_TIMEOUT);
                    mItemChangeRunnable = mEventClickRunnable;

                    if (!mEventHovered) {
                        mEventHovered = true;
                        postInvalidate();
                    }
                } else if (mEventHovered) {
                    mEventHovered = false;
                    postInvalidate();
                }

                mPressMotionEventX = event.getX();
                mPressMotionEventY = event.getY();
            }

            if (consume && action == MotionEvent.ACTION_MOVE) {
                // move chart
                float x = event.getX() - mPreviousMotionEventX;
                x = x * -1;

                mPosX = (int) (mPosX - x);

                if (mPosX < mChartWindowSizeX[0]) {
                    mPosX = mChartWindowSizeX[0];
                }
                if (mPosX > mChartWindowSizeX[1]) {
                    mPosX = mChartWindowSizeX[1];
                }

                // request older data when scrolled near the end
                if (mChartWindowSizeX[1] - mPosX < LOAD_MORE_THREADSHOLD && !mLoadMoreData && mContentProvider != null && !mNoMore) {
                    long endDatetime = Long.MIN_VALUE;
                    if (mAirPlanChartData.size() > 0) {
                        endDatetime = mAirPlanChartData.get(mAirPlanChartData.size()-1).valueX;
                    }
                    mLoadMoreData = true;
                    mContentProvider.getData(endDatetime, true);
                }

                mPreviousMotionEventX = event.getX();

                // cancel a pending click once the finger moved far enough
                if (mHandler != null && mItemChangeRunnable != null) {
                    float offsetX = Math.abs(mPressMotionEventX - event.getX());
                    float offsetY = Math.abs(mPressMotionEventY - event.getY());

                    // Distance from the press point: a move of (6, 8) is exactly 10 and keeps the
                    // pending click, while anything further cancels it.
                    if (Math.sqrt(offsetX*offsetX + offsetY*offsetY) > 10) {
                        mHandler.removeCallbacks(mItemChangeRunnable);
                        mItemChangeRunnable = null;
                        mEventHovered = false;
                    }
                }

                postInvalidate();
            }

            // Starts a fling with the lift velocity; DOWN on the next gesture removes it from the
            // handler.
            if (consume && action == MotionEvent.ACTION_UP) {
                // start velocity animation
                mVelocityAnimation.setVelocity(velocityX);
                mHandler.post(mVelocityAnimation);

                if (mEventHovered) {
                    mEventHovered = false;
                    postInvalidate();
                }
            }

        }

        return consume;
    }


    /**
     * Runs ITEM_SELECT_TIMEOUT after a tap on the event area and reports the focused column only
     * if it still has events. It always clears the hover background.
     */
    private Runnable mEventClickRunnable = new Runnable() {

        @Override
        public void run() {
            if (mCurrectFocusData != null && mCurrectFocusData.events != null
                    && mCurrectFocusData.events.size() > 0) {
                if (mOnEventClickListener != null) {
                    mOnEventClickListener.onEventClick(AirPlanChart.this, mCurrectFocusData);
                }
            }
            mEventHovered = false;
            postInvalidate();
        }
    };

    /**
     * Fling that keeps scrolling after a lift. The first run only stamps the time and reschedules.
     * Each later run moves mPosX by velocity times elapsed time, minus a friction term, halved,
     * then clamps it. It stops when the position didn't change or friction has reversed the
     * velocity's sign.
     */
    public class VelocityAnimation implements Runnable {

        private static final String TAG = "VelocityAnimation";
        /**
         * Deceleration in pixels per second squared, used both to shorten the offset and to reduce
         * the velocity each frame.
         */
        private static final float ACC_FRICTION = 15000;
        private static final float OFFSET_SCALE = 0.5f;
        /**
         * Milliseconds between frames.
         */
        private static final long INTERVAL = 30;
        private float mVelocity;

        private Date mDatetime;

        public VelocityAnimation() {

        }

        /**
         * Clearing the timestamp makes the next run a start frame that moves nothing.
         */
        public void setVelocity(float velocity) {
            mVelocity = velocity;
            mDatetime = null;
        }

        @Override
        public void run() {

            if (mDatetime == null) {
                mDatetime = new Date();
                mHandler.postDelayed(mVelocityAnimation, INTERVAL);
            } else {
                Date currentDate = new Date();
                // Seconds since the previous frame. With velocity 3000 and tick 0.03, the offset
                // is 90 - 6.75 = 83.25, halved to about 41.6 px. The velocity then drops by 450 to
                // 2550.
                float tick = (currentDate.getTime() - mDatetime.getTime()) * 0.001f;
                float offset = 0;
                offset = mVelocity * tick;

                if (mVelocity > 0) {
                    offset = offset - (tick * tick * (ACC_FRICTION / 2));
                } else {
                    offset = offset + (tick * tick * (ACC_FRICTION / 2));
                }
                Log.i(TAG,
                        String.format("velocity:%.0f, tick:%.2f,  offset:%.0f", mVelocity, tick,
                                offset));

                offset = offset * OFFSET_SCALE;

                Log.i(TAG, String.format("offset:%.0f", offset));

                float originalPosX = mPosX;

                // Same sign convention as dragging: positive velocity (finger moving right) raises
                // mPosX.
                offset = offset * -1;

                mPosX = (int) (mPosX - offset);

                if (mPosX < mChartWindowSizeX[0]) {
                    mPosX = mChartWindowSizeX[0];
                }

                if (mPosX > mChartWindowSizeX[1]) {
                    mPosX = mChartWindowSizeX[1];
                }

                Log.i(TAG, String.format("originalPosX:%.0f,  mPosX:%d", originalPosX, mPosX));

                // When clamping or rounding leaves the position unchanged, no further frame is
                // posted and the fling ends.
                if (originalPosX != mPosX) {
                    postInvalidate();

                    // slow down until the velocity changes sign
                    if (mVelocity > 0) {
                        mVelocity = mVelocity - (tick * ACC_FRICTION);
                        if (mVelocity <= 0)
                            return;
                    } else {
                        mVelocity = mVelocity + (tick * ACC_FRICTION);
                        if (mVelocity >= 0)
                            return;
                    }

                    mDatetime = currentDate;

                    mHandler.postDelayed(mVelocityAnimation, INTERVAL);
                }
            }
        }

    }

    /**
     * Delayed focus change for a tapped column. It clears the pending reference first, then, only
     * while mFocusable is true, moves the focus, notifies the listener with the chart as parent
     * and redraws.
     */
    class ItemChangeRunnable implements Runnable {

        AirPlanChartData mAirPlanChartData = null;
        View mParent = null;

        ItemChangeRunnable(View parent, AirPlanChartData airPlanChartData) {
            mAirPlanChartData = airPlanChartData;
            mParent = parent;
        }

        @Override
        public void run() {
            mItemChangeRunnable = null;
            if (mFocusable) {
                mCurrectFocusData = mAirPlanChartData;

                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mParent, mCurrectFocusData);
                }

                postInvalidate();
            }
        }

    }

    /**
     * Interface definition for a callback to be invoked when a data point
     * is tapped by the user.
     */
    public interface OnItemClickListener {
        /**
         * Callback method to be invoked when a data point has been
         * clicked.
         *
         * @param parent
         *            The chart view where the click happened
         * @param data
         *            The clicked data point
         */
        void onItemClick(View parent,
                AirPlanChartData data);
    }

    /**
     * Receives the focused column whose event icon was tapped.
     */
    public interface OnEventClickListener {
        void onEventClick(View parent, AirPlanChartData data);
    }

    /**
     * Interface definition for a callback to be invoked to convert a chart value
     * to a custom label.
     **/
    public interface LabelFormatter {
        public String formatter(double value);
    }

    /**
     * Draws inside the focus panel rectangle; the chart ignores the returned boolean.
     */
    public interface FocusCustomizeDraw {
        public boolean drawFocus(Canvas canvas, RectF focusArea);
    }
    
    /**
     * Called with the X of the leftmost column and true. The chart sends no further request until
     * lockUpdate(false) clears its flag.
     */
    public interface DataProvider {
        boolean getData(long endDatetime, boolean ascendingOrder);
    }

    /**
     * One column: its X, one value per series key, the events keyed by id, and its bounds from the
     * last draw (null until first drawn).
     */
    public static class AirPlanChartData
    {
        protected long valueX = 0;
        protected Map<String, Double> valueY = new HashMap<String, Double>();
        protected LongSparseArray<AQXEvent> events = new LongSparseArray<AQXEvent>();
        protected RectF rectObject = null;

        public long getX()
        {
            return valueX;
        }

        public Map<String, Double> getYValues()
        {
            return valueY;
        }

        public LongSparseArray<AQXEvent> getEvents()
        {
            return events;
        }
    }

    /**
     * A named, colored series whose values are keyed by X; LongSparseArray keeps the keys
     * ascending, which the previous-value fill in refreshData relies on.
     */
    public static class AirPlanChartSeries
    {

        protected LongSparseArray<Double> data = new LongSparseArray<Double>();
        protected String name = "";
        protected int color = Color.BLACK;
        protected boolean fillPreviousData = false;

        /**
         * A value for an X that is already present replaces the old one; a null x fails when
         * unboxed.
         */
        public void add(Long x, Double y)
        {
            data.put(x, y);
        }

        public void setName(String lName)
        {
            name = lName;
        }

        public void setColor(int lColor)
        {
            color = lColor;
        }
        
        /**
         * When true, columns without an exact X match take the nearest earlier value.
         */
        public void setFillPreviousData(boolean lFillPreviousData) {
            fillPreviousData = lFillPreviousData;
        }
        
        public boolean getFillPreviousData() {
            return fillPreviousData;
        }

        public LongSparseArray<Double> getData()
        {
            return data;
        }

    }


    public LabelFormatter getLabelXFormatter() {
        return mLabelXFormatter;
    }

    /**
     * Doesn't call refreshData; new labels show on the next redraw.
     */
    public void setLabelXFormatter(LabelFormatter mLabelXFormatter) {
        this.mLabelXFormatter = mLabelXFormatter;
    }

    public LabelFormatter getLabelXLabel2Formatter() {
        return mLabelXLabel2Formatter;
    }

    /**
     * Like the X formatter setter, takes effect on the next redraw.
     */
    public void setLabelXLabel2Formatter(LabelFormatter mLabelXLavel2Formatter) {
        this.mLabelXLabel2Formatter = mLabelXLavel2Formatter;
    }

    public void setLabelFocusFormatter(LabelFormatter mLabelFocusFormatter) {
        this.mLabelFocusFormatter = mLabelFocusFormatter;
    }

    /**
     * Stores the flag only in mFocusable and doesn't call View's own setFocusable. It decides
     * whether taps move the focused column.
     */
    @Override
    public void setFocusable(boolean focusable) {
        this.mFocusable = focusable;
    }

    public AirPlanChartData getCurrentFocus() {
        return mCurrectFocusData;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setOnEventItemClickListener(OnEventClickListener onItemClickListener) {
        this.mOnEventClickListener = onItemClickListener;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Redraws only the legend strip, where the title is drawn.
     */
    public void setTitle(String title) {
        this.mTitle = title;
        if (mMapLayout.containsKey("chart_legend_height")) {
            this.postInvalidate(0, 0, getWidth(), mMapLayout.get("chart_legend_height").intValue());
        }

    }

    public void clearValueColor() {
        mValueColor.clear();
        postInvalidate();
    }

    /**
     * Re-sorts ascending after each add, which the strip's segments and the focused-bar recoloring
     * both depend on.
     */
    public void addValueColor(float lValue, int lColor) {
        mValueColor.add(new AirPlanBarColor(lValue, lColor));

        Collections.sort(mValueColor, new Comparator<AirPlanBarColor>(){
            // This is where the sorting happens.
            @Override
            public int compare(AirPlanBarColor lAirPlanBarColor, AirPlanBarColor rAirPlanBarColor) {
                if (lAirPlanBarColor != null && rAirPlanBarColor != null) {
                    return (int)(lAirPlanBarColor.value - rAirPlanBarColor.value);
                }
                else {
                    return 0;
                }
            }
        });

        postInvalidate();
    }

    protected class AirPlanBarColor {
        protected float value = 0;
        protected int color = 0;

        public AirPlanBarColor(float lValue, int lColor) {
            value = lValue;
            color = lColor;
        }
    }

    /**
     * True makes onDraw paint nothing while data changes. False clears the pending load flag,
     * rebuilds the columns and redraws.
     */
    public void lockUpdate(boolean lLock) {
        mLockUpdate = lLock;

        if (!mLockUpdate) {
            mLoadMoreData = false;
            refreshData();
            postInvalidate();
        }
    }

    public void setContentProvider(DataProvider provider) {
        mContentProvider = provider;
    }

    public void setNoMore(boolean lNoMore) {
        mNoMore = lNoMore;
    }

    public AirPlanChartData getSelectItem() {
        return mCurrectSelectedData;
    }

    /**
     * A time at or after the first column picks the first; otherwise it picks the column at or
     * before the time. Example: columns 300, 200, 100 map 350 to 300, 250 to 200 and 50 to 100.
     */
    public AirPlanChartData setSelectedDatetime(long datetime) {
        int length = mAirPlanChartData.size();
        for (int i=0; i<length; i++) {
            AirPlanChartData data = mAirPlanChartData.get(i);
            // A time at or after the first (newest) column picks it.
            if (i==0 && datetime >= data.getX()) {
                mCurrectSelectedData = data;
                break;
            }

            // Otherwise picks the next column when the time falls in that column's half-open
            // interval below the current column.
            if (i < length-1) {
                AirPlanChartData nextData = mAirPlanChartData.get(i+1);
                if (datetime < data.getX() && datetime >= nextData.getX()) {
                    mCurrectSelectedData = nextData;
                    break;
                }
            }
            else {
                // Reached only on the last index when nothing earlier matched, so older times pick
                // the last column.
                mCurrectSelectedData = data;
            }
        }

        // The focus follows the selection. With no columns, the selection keeps its previous value
        // and the focus takes that too.
        mCurrectFocusData = mCurrectSelectedData;

        postInvalidate();

        return mCurrectSelectedData;
    }
}
