/*
 * Draws a horizontal carousel of circular gauge items and lets the user drag, fling or tap to move
 * between them. The outer view keeps an ordered list of child items and a fractional scroll
 * position. onDraw maps each child onto five layout slots computed in onSizeChanged, blending
 * between the two nearest slots, and calls each child's custom draw routine on the shared canvas
 * instead of using a normal view hierarchy. Touch input must be passed in through
 * onCustomizeTouchEvent; on release it picks a whole-number target, and a PagerAnimation posted to
 * the main-thread handler eases the position toward it. Whichever child reaches the middle slot
 * becomes the focus, and the item-click listener is posted when that focus changes.
 */
package com.sytabex.airmentor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.VelocityTrackerCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.sytabex.airmentor.R;
import com.sytabex.airmentor.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Touch is not handled by an onTouchEvent override; the host must pass events to
 * onCustomizeTouchEvent, and children are repositioned on every draw from mCurrentPosition.
 */
public class AirPlanWheelView extends View
{

    /**
     * Receives the wheel and the newly focused child; the wheel posts this call to its handler
     * when the focus changes in onDraw or deletChildView, and makes it directly from
     * triggerFocusListener.
     */
    static public interface OnItemClickListener
	{
		public void onItemClick(View view,AirPlanWheelViewChild item);
	}
	
	static public interface OnItemMultipleClickListener
	{
	    /**
	     * Called on every tap on the already focused child, with a running count that grows while
	     * taps keep coming within the platform double-tap timeout of each other.
	     */
	    public void onDoubleItemClick(View view,AirPlanWheelViewChild item,int clickcount);
	    public void onItemLongPressed(View view,AirPlanWheelViewChild item);
	}
	
	/**
	 * An item that the wheel does not add to any view group: the wheel sets its left, top and
	 * custom size, translates the canvas and calls onCustomizedDraw itself, and the invalidate
	 * override sends repaint requests to the owning view.
	 */
	static public class AirPlanWheelViewChild extends View
	{
        /**
         * Radius multipliers for the concentric layers: level 1 is the outer gradient ring, level
         * 2 the rotating ring and the bounds of the shared background drawable, level 3 the
         * fallback centre disc.
         */
        static public float INDICATOR_LEVE1_FACTOR = 0.94f;
        static public float INDICATOR_LEVE2_FACTOR = 0.70f;
        static public float INDICATOR_LEVE3_FACTOR = 0.62f;
        
        /**
         * LARGE is used for the child at the centre slot (large value, description, icon), SMALL
         * for a child resting within threshold of a side slot (shows the name), NONE while moving
         * between slots (value only).
         */
        protected enum DrawStyle
        {
            NONE,
            SMALL,
            LARGE
        }
        
        /**
         * Loaded by the first child constructed and shared by every instance, so its bounds are
         * set again before each draw.
         */
        private static Drawable drawableBackground = null;
        
	    /**
	     * Custom size set by setSize on each frame of the wheel's onDraw; drawing and hit testing
	     * use these instead of the view's measured size.
	     */
	    protected float mWidth = 0;
	    protected float mHeight = 0;
	    // Root view for callback invalidate.
	    protected View mParent = null;
		/**
		 * Paints keyed by role; each draw step checks containsKey, so a layer whose key is missing
		 * is skipped.
		 */
		protected Map<String,Paint> mPaints = new HashMap<String,Paint>();
		/**
		 * Holds dimensions and colours alike as floats; colours are ARGB ints cast to float and
		 * read back with Math.round.
		 */
		protected Map<String,Float> mParameters = new HashMap<String,Float>();
		protected String mView;
		// Indicator Rotate
		protected float mRotate = 0;
	
		/**
		 * Bound to the main looper so the rotation runnable runs on the UI thread.
		 */
		Handler mHandler = null;
		/*
		 * Name of wheelviewchild.
		 */
		private String mName;
		/*
		 * Icon of wheelviewchild, optional.
		 */
		private Drawable mIcon;
		/**
		 * Stored and returned for callers only; drawing does not read it.
		 */
		private String mStrindID;
		/*
		 * Description of wheelviewchild.
		 * Including some puredata about parameters display, e.g: remaining % 50.
		 */
		private String mDescription;
		/*
		 * The value of Polution date.
		 */
		private float mValue;
        /*
		 * A map table define watchfaces and color relation.
         */
		private Map<Integer,Integer> mColorMapping;
		
        public AirPlanWheelViewChild(Context context, AttributeSet attrs,View parent)
		{
			super(context, attrs);
			
			if (drawableBackground == null)
			{
				// Lazy load of the shared background drawable from resources.
				drawableBackground = context.getResources().getDrawable(R.drawable.home_wheel_bg);
			}
			
			// The view whose postInvalidate receives this child's repaint requests.
			mParent = parent;
			
			Paint paint;
			// background
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.parseColor("#40CCCCCC"));
			mPaints.put("background", paint);
			// indicator1 with gradient
			paint = new Paint();
			paint.setAntiAlias(true);
			mPaints.put("indicator_1", paint);
			// indicator2 with gradient
			paint = new Paint();
			paint.setAntiAlias(true);
			mPaints.put("indicator_2", paint);
			// indicator3 without gradient
			paint = new Paint();
			paint.setAntiAlias(true);
			
			paint.setColor(Color.rgb(43, 45, 58));
			mPaints.put("indicator_3", paint);

			// indicator4 , middle
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.rgb(43, 45, 58));			
			mPaints.put("indicator_3", paint);
			
			// text
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			mPaints.put("text", paint);
			
            // Random starting colours, kept until setValue replaces them through
            // genIndicatorColors.
            mParameters.put("indicator_color_1", (float)Utils.randomColor());
            mParameters.put("indicator_color_2", (float)Utils.randomColor());
			// Dimensions are read once, in pixels, when the child is built.
			mParameters.put("value_fontsize_large", context.getResources().getDimension(R.dimen.value_fontsize_large));
			mParameters.put("value_fontsize", context.getResources().getDimension(R.dimen.value_fontsize));
			mParameters.put("name_fontsize", context.getResources().getDimension(R.dimen.name_fontsize));
			mParameters.put("name_margin_width", context.getResources().getDimension(R.dimen.name_margin_width));
			mParameters.put("name_margin_bottom", context.getResources().getDimension(R.dimen.name_margin_bottom));
			mParameters.put("description_fontsize", context.getResources().getDimension(R.dimen.description_fontsize));
			mParameters.put("description_margin_top", context.getResources().getDimension(R.dimen.description_margin_top));
			mParameters.put("value_margin_top", context.getResources().getDimension(R.dimen.value_margin_top));
			mParameters.put("icon_size", context.getResources().getDimension(R.dimen.icon_size));
			
			// indicator convert from r to lighter
			float[] hsv = new float[3];
			// 1
			if (mParameters.containsKey("indicator_color_1"))
			{
				// Saturation is multiplied by 1.5 and capped at 1, e.g. 0.4 becomes 0.6 and 0.8
				// becomes 1.0; the resulting "h" colours feed ring 2.
				Color.colorToHSV(Math.round(mParameters.get("indicator_color_1")), hsv);
				hsv[1] = (float)(hsv[1] * 1.5);
				if (hsv[1] > 1.0)
					hsv[1] = 1.0f;
				mParameters.put("indicator_color_1h", (float)Color.HSVToColor(hsv));
			}
			// 2
			if (mParameters.containsKey("indicator_color_2"))
			{
				Color.colorToHSV(Math.round(mParameters.get("indicator_color_2")), hsv);
				hsv[1] = (float)(hsv[1] * 1.5);
				if (hsv[1] > 1.0)
					hsv[1] = 1.0f;
				mParameters.put("indicator_color_2h", (float)Color.HSVToColor(hsv));
			}
			
            // Copying into a TreeMap gives ascending key order whatever map type the utility
            // returns.
            mColorMapping = new TreeMap<Integer,Integer>(Utils.getAQIStandard(context));			
	        mHandler = new Handler(context.getMainLooper());
		}

	    // onDraw response customer size.
		public void setSize(float width,float height)
		{
		    // Called by the wheel each frame with a size blended between two slot rectangles.
		    mWidth = width;
		    mHeight = height;
		}
		
		/**
		 * Draws in the child's own coordinates (the caller has translated the canvas). The circle
		 * radius is half the smaller side and its centre sits at (width/2, height - radius), so it
		 * rests on the bottom edge; e.g. a 200x300 box gives radius 100, centre (100, 200). Layers
		 * go back to front: background disc, gradient ring 1, rotated ring 2, centre drawable or
		 * disc, value, name or description, icon.
		 */
		protected void onCustomizedDraw(Canvas canvas,DrawStyle drawStyle)
		{
            float radius = Math.min(mWidth/2, mHeight/2);
            
            if (mPaints.containsKey("background"))
            {
                canvas.drawCircle(mWidth/2, mHeight-radius, radius, mPaints.get("background"));
            }
            if (mPaints.containsKey("indicator_1") &&
                    mParameters.containsKey("indicator_color_1")&&
                    mParameters.containsKey("indicator_color_2"))
            {
                Paint paint = mPaints.get("indicator_1");
                float radiusInner = radius*INDICATOR_LEVE1_FACTOR;
                
                // The gradient runs diagonally across the ring's bounding square from colour 1 at
                // top-left to colour 2 at bottom-right; it is rebuilt each draw because the size
                // changes while scrolling.
                LinearGradient linearGradient = new LinearGradient(
                        mWidth/2- radiusInner,
                        mHeight-radius- radiusInner,
                        mWidth/2+ radiusInner,
                        mHeight-radius+ radiusInner,
                        Math.round(mParameters.get("indicator_color_1")),
                        Math.round(mParameters.get("indicator_color_2")),
                        Shader.TileMode.REPEAT);

                paint.setShader(linearGradient);
                canvas.drawCircle(mWidth/2, mHeight-radius, radiusInner, paint);
            }
            // Rotate indicator2
            if (mPaints.containsKey("indicator_2") &&
                        mParameters.containsKey("indicator_color_1h")&&
                        mParameters.containsKey("indicator_color_2h"))
            {
                Paint paint = mPaints.get("indicator_2");
                float radiusInner = radius*INDICATOR_LEVE2_FACTOR;
                
                canvas.save();
                // Translating to the circle centre first makes the rotation pivot about the
                // centre; save/restore keeps the transform from reaching later layers.
                canvas.translate(mWidth/2, mHeight-radius);
                LinearGradient linearGradient = new LinearGradient(
                        -radiusInner,
                        -radiusInner,
                        radiusInner,
                        radiusInner,
                        Math.round(mParameters.get("indicator_color_1h")),
                        Math.round(mParameters.get("indicator_color_2h")),
                        Shader.TileMode.REPEAT);

                paint.setShader(linearGradient);
                canvas.rotate(mRotate);
                
                canvas.drawCircle(0, 0, radiusInner, paint);
                canvas.restore();
            }
			// Draw background(marker) with setted size			
            // Uses the drawable background if available, otherwise the center circle color.
	        if (drawableBackground != null)
	        {
	            // Uses the ring 2 radius, so the drawable covers exactly the rotating ring's
	            // bounding square, on top of it.
	            float radiusInner = radius*INDICATOR_LEVE2_FACTOR;
	            drawableBackground.setBounds(
	                    Math.round(mWidth/2- radiusInner),
	                    Math.round(mHeight-radius- radiusInner),
	                    Math.round(mWidth/2+ radiusInner),
	                    Math.round(mHeight-radius+ radiusInner));
	            
                drawableBackground.draw(canvas);
	        }
	        else if (mPaints.containsKey("indicator_3"))
	        {
                Paint paint = mPaints.get("indicator_3");
                float radiusInner = radius*INDICATOR_LEVE3_FACTOR;

                canvas.drawCircle(mWidth/2, mHeight-radius, radiusInner, paint);
	        }
	        
			// Reused for every text and bounds measurement below.
			Rect rectDrawable = new Rect();
			
			// Tracks the top edge of the value text; starts at the circle centre and is later used
			// to place the icon above the value.
			float valueTop = mHeight-radius;
			// Text
			if (mPaints.containsKey("text"))
			{
				Paint paint = mPaints.get("text");
			    // Label colour follows the child's enabled state.
			    if (this.isEnabled())
                {
                    paint.setColor(getContext().getResources().getColor(R.color.airplan_home_label));
                }
                else
                {
                    paint.setColor(getContext().getResources().getColor(R.color.airplan_home_label_disable));
                }
			    
			    float valueBottom = 0;
				// Draw value
                if (mParameters.containsKey("value_fontsize"))
                {
                    float textSize = mParameters.get("value_fontsize");
                    
                    // The large font applies only in LARGE style and only if its dimension is
                    // present.
                    if ((drawStyle == DrawStyle.LARGE)&&
                            mParameters.containsKey("value_fontsize_large"))
                    {
                        textSize = mParameters.get("value_fontsize_large");
                    }
                    
                    paint.setTextSize(textSize);
			        // With the Float.MIN_VALUE marker, bounds are measured on "88" and the dashes
			        // are drawn at that spot, so the layout matches a two-digit value.
			        String strValue = "88";
			        if (mValue != Float.MIN_VALUE)
			        {
                        // "%.0f" rounds to a whole number, e.g. 42.6 becomes "43".
                        strValue = String.format("%.0f",getValue());
			        }
                    paint.getTextBounds(strValue, 0, strValue.length(), rectDrawable);
                    float valueLeft = mWidth/2;
                    float valueTop2 = (mHeight-radius);
                    // Centring subtracts half the text width and the left bearing of the bounds;
                    // the baseline is the centre plus half the text height, e.g. centre y 200 and
                    // height 40 give baseline 220.
                    valueLeft -= rectDrawable.width()/2;
                    valueLeft -= rectDrawable.left;
                    
                    valueTop2 += rectDrawable.height()/2;    // move down 1/2
                    
                    if (mValue == Float.MIN_VALUE)
                    {
                        strValue = "----";
                    }
                    
                    canvas.drawText(strValue, valueLeft, valueTop2, paint);
                    // The baseline is kept for the description, which goes below it.
                    valueBottom = valueTop2;
                    valueTop2 -= rectDrawable.height();    // move top

                    if (mParameters.containsKey("value_margin_top"))
                    {
                        valueTop2 -= mParameters.get("value_margin_top");
                    }
                    
                    // Top of the value minus its margin; the icon's bottom edge goes here.
                    valueTop = valueTop2;
                }
                
				// Draw name
				if (mName != null &&
				    mName.length() >0 &&
				    drawStyle == DrawStyle.SMALL &&
				    mParameters.containsKey("name_fontsize"))
				{
                    paint.setTextSize(mParameters.get("name_fontsize"));
                    String strName = new String(mName);
                    
                    // Available width is the child width minus the side margin on both sides.
                    float max_width = mWidth;
                    if (mParameters.containsKey("name_margin_width"))
                    {
                        max_width -= mParameters.get("name_margin_width")*2;
                    }
                        
                    // breakText counts how many leading characters fit in max_width; a count equal
                    // to the length means the whole name fits on one line.
                    int wcount = paint.breakText(strName, true, max_width, null);
                    if (wcount == strName.length())// single line case
                    {
                        paint.getTextBounds(strName, 0, strName.length(), rectDrawable);
                        float valueLeft = mWidth/2;
                        // The baseline is at the circle's top (height - 2*radius) minus the bottom
                        // margin, so the name sits above the circle.
                        float valueTop2 = (mHeight-2*radius);
                        
                        if (mParameters.containsKey("name_margin_bottom"))
                        {
                            valueTop2 -= mParameters.get("name_margin_bottom");
                        }
                        
                        valueLeft -= rectDrawable.width()/2;
                        canvas.drawText(strName, valueLeft, valueTop2, paint);
                    }
                    else // two line case
                    {
                        // Two lines: the first wcount characters on top, the rest shortened with
                        // an end ellipsis to max_width. The bottom line uses the single-line
                        // baseline and the top line is raised by the bottom line's height.
                        String strTop = strName.substring(0, wcount);
                        String strBottom = strName.substring(wcount,strName.length());
                        String strBottomEllipsized = (String) TextUtils.ellipsize(strBottom,
                                new TextPaint(paint), max_width, TextUtils.TruncateAt.END);
                        
                        float valueTop2 = (mHeight-2*radius);
                        
                        if (mParameters.containsKey("name_margin_bottom"))
                        {
                            valueTop2 -= mParameters.get("name_margin_bottom");
                        }
                        
                        float valueLeft = mWidth/2;
                        paint.getTextBounds(strBottomEllipsized, 0, strBottomEllipsized.length(), rectDrawable);
                        valueLeft -= rectDrawable.width()/2;
                        
                        // bottom line
                        canvas.drawText(strBottomEllipsized, valueLeft, valueTop2, paint);
                        // top line
                        valueTop2 -= rectDrawable.height();
                        
                        valueLeft = mWidth/2;
                        paint.getTextBounds(strTop, 0, strTop.length(), rectDrawable);
                        valueLeft -= rectDrawable.width()/2;
                        canvas.drawText(strTop, valueLeft, valueTop2, paint);
                    }
 				}
                
                // Draw Description
                if (mDescription != null &&
                    mDescription.length() >0 &&
                    drawStyle == DrawStyle.LARGE &&
                    mParameters.containsKey("description_fontsize"))
                {
                    paint.setTextSize(mParameters.get("description_fontsize"));
                    paint.getTextBounds(mDescription, 0, mDescription.length(), rectDrawable);
                    float valueLeft = mWidth/2;
                    float valueTop2 = valueBottom;
                    
                    if (mParameters.containsKey("description_margin_top"))
                    {
                        valueTop2 += mParameters.get("description_margin_top");
                    }
                    
                    valueLeft -= rectDrawable.width()/2;
                    // The baseline is the value baseline plus the margin plus the description
                    // height, so the text hangs below the value.
                    valueTop2 += rectDrawable.height();
                    canvas.drawText(mDescription, valueLeft, valueTop2, paint);
                }
			}
            
            // In LARGE style the icon is a square of icon_size, centred horizontally, whose bottom
            // edge is valueTop; if no value was drawn, valueTop is still the circle centre.
            if (mIcon != null &&
                    drawStyle == DrawStyle.LARGE)
            {
                if (mParameters.containsKey("icon_size"))
                {
                    float valueLeft = mWidth/2;
                    valueLeft -= mParameters.get("icon_size")/2;
                    float valueTop2 = valueTop;
                    mIcon.setBounds(Math.round(valueLeft),
                            Math.round(valueTop2-mParameters.get("icon_size")),
                            Math.round(valueLeft+mParameters.get("icon_size")),
                            Math.round(valueTop2));
                    mIcon.draw(canvas);
                }
            }
		}
		
		/**
		 * The point is in the wheel's coordinates; it is made relative to this child's left/top
		 * and tested against the circle's bounding square, so corners outside the circle still
		 * count. Example: child at left 50, top 0, size 200x300 gives radius 100; point (60,150)
		 * becomes (10,150), inside x 0..200 and y 100..300, so it hits. Invisible children never
		 * hit.
		 */
		public boolean hitTest(int[] point)
		{
            boolean hited = false;
            if (getVisibility() == View.VISIBLE)
            {
                float radius = Math.min(mWidth/2, mHeight/2);
                int[] relativePoint = new int[] { point[0]-getLeft(), // Relative
                                                  point[1]-getTop() };// Relative
                if ((relativePoint[0] >= mWidth/2 - radius) &&
                    (relativePoint[0] <= mWidth/2 + radius) &&
                    (relativePoint[1] >= mHeight - 2*radius) &&
                    (relativePoint[1] <= mHeight)
                    )
                {
                    hited = true;
                }
            }
            return hited;
		}
		
		public String getName()
		{
			return mName;
		}
	
		public void setName(String name)
		{
			mName = name;
			invalidate();
		}
	
		public Drawable getIcon()
		{
			return mIcon;
		}
	
		public void setIcon(Drawable icon)
		{
			mIcon = icon;
	        postInvalidate();
		}
		
		public String getDescription()
		{
		    return mDescription;
		}
	
		public void setDescription(String description)
		{
		    mDescription = description;
			invalidate();
		}
	
		public float getValue()
		{
			return mValue;
		}
	
		public void setValue(float value)
		{
			// The colours are recomputed from the new value before the repaint is requested.
			mValue = value;
			genIndicatorColors();		
			invalidate();
		}
		
		/**
		 * Walks the thresholds in ascending order. Both colours start as the first entry's colour;
		 * each key below mValue moves colour 2 into colour 1 and takes that entry's colour,
		 * stopping at the first key not below the value. Example: {0:A, 50:B, 100:C} with value 70
		 * gives A then B; value 0 gives A and A. An empty table leaves both as Float.MIN_VALUE.
		 */
		public void genIndicatorColors()
		{
            float indicator_color_1 = Float.MIN_VALUE;
            float indicator_color_2 = Float.MIN_VALUE;
            
            Iterator<Map.Entry<Integer, Integer>> iterator = mColorMapping.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<Integer, Integer> entry = iterator.next();
                if (indicator_color_1 == Float.MIN_VALUE)
                {
                    indicator_color_1 = entry.getValue();
                    indicator_color_2 = entry.getValue();
                }
                
                if (mValue > entry.getKey())
                {
                    indicator_color_1 = indicator_color_2;
                    indicator_color_2 = entry.getValue();
                }
                else
                {
                    break;
                }
            }
            
            mParameters.put("indicator_color_1", indicator_color_1);
            mParameters.put("indicator_color_2", indicator_color_2);
            
            // indicator convert from r to lighter
            float[] hsv = new float[3];
            // 1
            if (mParameters.containsKey("indicator_color_1"))
            {
                Color.colorToHSV(Math.round(mParameters.get("indicator_color_1")), hsv);
                hsv[1] = (float)(hsv[1] * 1.5);
                if (hsv[1] > 1.0)
                    hsv[1] = 1.0f;
                mParameters.put("indicator_color_1h", (float)Color.HSVToColor(hsv));
            }
            // 2
            if (mParameters.containsKey("indicator_color_2"))
            {
                Color.colorToHSV(Math.round(mParameters.get("indicator_color_2")), hsv);
                hsv[1] = (float)(hsv[1] * 1.5);
                if (hsv[1] > 1.0)
                    hsv[1] = 1.0f;
                mParameters.put("indicator_color_2h", (float)Color.HSVToColor(hsv));
            }
		}
		
		public String getStrindID()
	    {
	        return mStrindID;
	    }
	
	    /**
	     * Only stores the identifier.
	     */
	    public void setStrindID(String stringID)
	    {
	        this.mStrindID = stringID;
	    }
	    
	    /**
	     * Since the child has no parent of its own, the repaint goes to the owner's postInvalidate
	     * for the rectangle the child occupies now (left/top plus custom size), which may be
	     * called off the UI thread; a hidden child requests nothing.
	     */
	    @Override
	    public void invalidate()
	    {
	        if ((getVisibility() == View.VISIBLE) &&
	            (mParent != null))
	        {
	            mParent.postInvalidate(getLeft(),
	                    getTop(),
	                    Math.round(getLeft() + mWidth), 
	                    Math.round(getTop() + mHeight));
	        }
	    }
	    
		/**
		 * The first run records the start time, zeroes the angle and schedules the next run. Later
		 * runs add 180 degrees per elapsed second of wall-clock time, e.g. 30 ms elapsed gives 5.4
		 * degrees, then repaint and reschedule, so late frames do not slow the spin. It keeps
		 * rescheduling until animation(false) removes it.
		 */
		public RotationRunnable mAnimation = new RotationRunnable(){
			@Override

			public void run()
			{
			    if (null == mDatetime)
                {
                    mDatetime = new Date();
                    mRotate = 0;
                    mHandler.postDelayed(mAnimation, INTERVAL);
                }
                else
                {
                    Date datetime = new Date();
                    float steps = (datetime.getTime() - mDatetime.getTime());
                    
                    mRotate = (float)(mRotate + ROTATE_STEPS * (steps / 1000.0));
                    
                    invalidate();    // Rotate must invalidate out own.

                    mHandler.postDelayed(mAnimation, INTERVAL);
                    
                    mDatetime = datetime;
                }
			};
			
			// Clears the angle and start time so the next run starts the clock again.
			public void reset()
			{
			    mRotate = 0;
				mDatetime = null;
			};
		};	    

		private boolean mEnableAnimation = false;
        /**
         * Resets first so any restart begins from 0 degrees. Enabling posts the first run at once;
         * disabling removes pending runs and repaints with rotation 0.
         */
        public void animation(boolean enable)
        {
            mAnimation.reset();
            
            if (enable)
            {
                mEnableAnimation = true;
                mHandler.post(mAnimation);
            }
            else
            {
                mEnableAnimation = false;
                mHandler.removeCallbacks(mAnimation);
                invalidate();
            }
        }
        
        public boolean getEnableAnimation()
        {
            return mEnableAnimation;
        }		
		
        /**
         * Base class that holds the shared timestamp and timing constants; mAnimation supplies the
         * behaviour through an anonymous subclass.
         */
        class RotationRunnable implements Runnable{
            public Date mDatetime;
            public static final long INTERVAL = 30;     // every 30ms
            public static final long ROTATE_STEPS = 180;    // 180 degree(half a circle) per second
            
            @Override
            public void run()
            {
                
            }
            public void reset()
            {
                
            }
        };
        
	};

	// Wheel scroll
	
	public class PagerAnimation implements Runnable{
		private static final String TAG = "PagerAnimation";
		
		private static final long INTERVAL = 30;     // every 30ms
		private static final float OFFSET_SCALE = 0.1f;	// 0.1f per 30 ms

		private float mTargetPosition;
		private Date mDatetime;
		/**
		 * Must be followed by posting this runnable; clearing the timestamp makes the next run
		 * only start the clock.
		 */
		public void setTarget(float target)
		{
			mTargetPosition = target;
			mDatetime = null;
		}
		
		@Override
		public void run()
		{
			if (null == mDatetime)
			{
				mDatetime = new Date();
				// Removing before posting keeps at most one pending run.
				mHandler.removeCallbacks(mPagerAnimation);
				mHandler.postDelayed(mPagerAnimation, INTERVAL);
			}
			else
			{
				Date datetime = new Date();
				float steps = (datetime.getTime() - mDatetime.getTime());
				// An overshoot is clamped to the target, so after the first branch reaches the
				// target the second branch finds them equal and does nothing.
				if (mCurrentPosition > mTargetPosition)
				{
					mCurrentPosition -= (OFFSET_SCALE * steps / INTERVAL);
					if (mCurrentPosition < mTargetPosition)
					{
						mCurrentPosition = mTargetPosition;
					}
				}
				if (mCurrentPosition < mTargetPosition)
				{
					mCurrentPosition += (OFFSET_SCALE * steps / INTERVAL);
					if (mCurrentPosition > mTargetPosition)
					{
						mCurrentPosition = mTargetPosition;
					}
				}
				
				// Both values are kept within 0..size-1 so a target set past either end still lets
				// the loop finish.
				if (mCurrentPosition < 0)
				{
					mCurrentPosition = 0;
				}
				if (mCurrentPosition > mAirPlanWheelViewChilds.size() - 1)
				{
					mCurrentPosition = mAirPlanWheelViewChilds.size() - 1;
				}
				
				if (mTargetPosition < 0)
				{
					mTargetPosition = 0;
				}
				if (mTargetPosition > mAirPlanWheelViewChilds.size() - 1)
				{
					mTargetPosition = mAirPlanWheelViewChilds.size() - 1;
				}
				
				postInvalidate();
				// Clamping sets exact values, so equality ends the animation.
				if (mCurrentPosition != mTargetPosition)
				{
					mDatetime = datetime;
				    mHandler.removeCallbacks(mPagerAnimation);
				    mHandler.postDelayed(mPagerAnimation, INTERVAL);
				}
			}
		}
	}
	
	// -------------------------------------------------------

    private static String TAG = "AirPlanWheelView";
    
    /**
     * Slot sizes as fractions of the view: the centre slot is 0.625 of the width and the full
     * height; side slots are 0.175 of the width and 0.53 of the height.
     */
    private static float FOCUS_WIDTH_SCALE = 0.625f;
    private static float FOCUS_HEIGHT_SCALE = 1.00f;    // Keep 1.
    private static float UNFOCUS_WIDTH_SCALE = 0.175f;
    private static float UNFOCUS_HEIGHT_SCALE = 0.53f;
    private static float SWIPE_THREASHOLD = 500;    // The threashold will be trigger a swipe event with velocity > SWIPE_THREASHOLD pixel/second
    private static float CLICK_THREASHOLD = 10;		// Maximum movement in pixels between DOWN and UP that still counts as a click
    /**
     * An offset within 0.1 of a slot counts as resting there for focus and draw style.
     */
    private static float DRAWSTYLE_THREASHOLD = 0.1f;

    /**
     * List order is wheel order: item i is centred when mCurrentPosition equals i.
     */
    List<AirPlanWheelViewChild> mAirPlanWheelViewChilds = new ArrayList<AirPlanWheelViewChild>();
    
    /**
     * X of the last applied drag step, so each move applies only the change since then.
     */
    private float mPreviousMotionEventX = 0;		// Reduced position when Swipe
    
    Context mContext;
    /**
     * Five slot rectangles indexed by offset 0..4, with 2 as the centre; for w = 1000 they span x
     * -326..-151, 12..187, 175..800, 788..963 and 1126..1301, so slots 0 and 4 lie beyond the
     * edges and items slide in from outside.
     */
    RectF[] mChildsLayout;
    /**
     * Fractional index of the item at the centre; Float.MIN_VALUE means not drawn yet and becomes
     * 0 on the first onDraw.
     */
    float mCurrentPosition = Float.MIN_VALUE;
    
    private VelocityTracker mVelocityTracker = null;
    
    private float mClickMotionEventX = 0;
    private float mClickMotionEventY = 0;

    private Handler mHandler = null;
    
    /**
     * Set in onDraw when an item reaches the centre, or chosen again in deletChildView.
     */
    private AirPlanWheelViewChild mCurrentFocus = null;
    
    private OnItemClickListener mOnItemClickListener = null;
    private OnItemMultipleClickListener mOnItemMultipleClickListener = null;
    
    /**
     * Consecutive taps on the focused item; mClickResetRunnable sets it back to 0.
     */
    private int mClickCount = 0;
    
    private PagerAnimation mPagerAnimation = new PagerAnimation();
    
    /**
     * Holds this view for the anonymous runnables, where "this" would mean the runnable.
     */
    View mView;

	public AirPlanWheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
	    mHandler = new Handler(context.getMainLooper());
		// One rectangle per offset 0..4; they are filled in onSizeChanged, which must run before
		// onDraw uses them.
		mChildsLayout = new RectF[5];
		
		mView = this;
	}
	
	/**
	 * Appends a child that sends its repaint requests to this wheel.
	 */
	public AirPlanWheelViewChild createChildView(String name)
	{
		AirPlanWheelViewChild airPlanWheelViewChild = new AirPlanWheelViewChild(mContext,null,this);
		airPlanWheelViewChild.setName(name);
		mAirPlanWheelViewChilds.add(airPlanWheelViewChild);
        postInvalidate();
		return airPlanWheelViewChild;
	}
	
	public AirPlanWheelViewChild createChildView(int index,String name)
	{
		AirPlanWheelViewChild airPlanWheelViewChild = new AirPlanWheelViewChild(mContext,null,this);
		airPlanWheelViewChild.setName(name);
		// List.add throws IndexOutOfBoundsException for an index outside 0..size; mCurrentPosition
		// is not shifted, so inserting before the centre changes which item is centred.
		mAirPlanWheelViewChilds.add(index,airPlanWheelViewChild);
        postInvalidate();
		return airPlanWheelViewChild;
	}
	
	/**
	 * Removes the child; if it was the focus, the focus moves to preSelect when still listed,
	 * otherwise to the first item, the listener is posted and the position is clamped. It returns
	 * true in every case, even for a child not in the list.
	 */
	public boolean deletChildView(AirPlanWheelViewChild child,AirPlanWheelViewChild preSelect)
	{
	    boolean handled = false;
	    mAirPlanWheelViewChilds.remove(child);
        
        if (mCurrentFocus == child)
        {
            if (mAirPlanWheelViewChilds.size() > 0)
            {
                if (preSelect != null &&
                        mAirPlanWheelViewChilds.contains(preSelect))
                {
                    mCurrentFocus = preSelect;
                }
                else
                {
                    mCurrentFocus = mAirPlanWheelViewChilds.get(0);
                }
                
                if (mOnItemClickListener != null)
                {
                    mHandler.post(new Runnable()
                    {
                        public void run ()
                        {
                            // The listener is checked again because it may be cleared before the
                            // post runs; the focus passed is the one current at run time.
                            if (mOnItemClickListener != null)
                            {
                                mOnItemClickListener.onItemClick(mView,mCurrentFocus);
                            }
                        };
                    });
                }
            }
            
            if (mCurrentPosition < 0)
            {
                mCurrentPosition = 0;
            }
            if (mCurrentPosition > mAirPlanWheelViewChilds.size() - 1)
            {
                mCurrentPosition = mAirPlanWheelViewChilds.size() - 1;
            }
        }
        
        postInvalidate();
        
        handled = true;
	    return handled;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener)
	{
	    mOnItemClickListener = listener;
	}
	
	public void setOnItemMultipleClickListener(OnItemMultipleClickListener listener)
	{
	    mOnItemMultipleClickListener = listener;
	}
	
	/**
	 * Each item gets a slot coordinate offset = i - position + 2, and only offsets 0..4 are shown.
	 * Example: position 1.25, item 2 gives offset 2.75, which blends 25% of slot 2 with 75% of
	 * slot 3 (leftFactor |2.75-3| = 0.25, rightFactor |2.75-2| = 0.75).
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
        if (mCurrentPosition == Float.MIN_VALUE)
        {
            mCurrentPosition = 0;
        }
        
        for (int i = 0 ; i < mAirPlanWheelViewChilds.size(); ++i)
        {
        	AirPlanWheelViewChild airPlanWheelViewChild = mAirPlanWheelViewChilds.get(i);
            float offset = i - mCurrentPosition + 2;
        	if ((offset < 0) || (offset > 4))
        	{
        		airPlanWheelViewChild.setVisibility(View.INVISIBLE);
        	}
        	else
        	{
        		airPlanWheelViewChild.setVisibility(View.VISIBLE);

        		int leftOffset = (int) Math.floor(offset);
                int rightOffset = (int) Math.ceil(offset);
                
                RectF childsLayoutLeft = mChildsLayout[leftOffset];
                RectF childsLayoutRight = mChildsLayout[rightOffset];
                
                float leftFactor =  Math.abs(offset - rightOffset);
                float rightFactor = Math.abs(offset - leftOffset);
                
                float total = leftFactor+rightFactor;
                
                // An integer offset makes floor equal ceil, so both factors are 0 and the slot is
                // used directly; otherwise the factors already sum to 1.
                if (total == 0)
                {
                    airPlanWheelViewChild.setLeft((int)childsLayoutLeft.left);
                    airPlanWheelViewChild.setTop((int)childsLayoutLeft.top);
                    airPlanWheelViewChild.setSize(childsLayoutLeft.width(),childsLayoutLeft.height());
                }
                else
                {
                    leftFactor /= total;
                    rightFactor /= total;
                    
                    airPlanWheelViewChild.setLeft((int)((childsLayoutLeft.left * leftFactor + childsLayoutRight.left * rightFactor))); // Must be relative to parent
                    airPlanWheelViewChild.setTop((int)((childsLayoutLeft.top * leftFactor + childsLayoutRight.top * rightFactor)));  // Must be relative to parent
                    airPlanWheelViewChild.setSize(childsLayoutLeft.width() * leftFactor + childsLayoutRight.width() * rightFactor,
                                                childsLayoutLeft.height() * leftFactor + childsLayoutRight.height() * rightFactor);
                }
		
        		canvas.save();
                // Children draw in local coordinates, so the canvas is moved to the child's
                // blended position and restored afterwards.
                canvas.translate(airPlanWheelViewChild.getLeft(),airPlanWheelViewChild.getTop());
                
                AirPlanWheelViewChild.DrawStyle drawStyle = AirPlanWheelViewChild.DrawStyle.NONE;
        		
        		// Within 0.1 of the centre slot the item becomes focus; the listener is posted
        		// rather than called so it runs after drawing.
        		if (Math.abs(offset - 2) < DRAWSTYLE_THREASHOLD)
        		{
                    if (mCurrentFocus != airPlanWheelViewChild)
                    {
                        mCurrentFocus = airPlanWheelViewChild;
                        if (mOnItemClickListener != null)
                        {
                            mHandler.post(new Runnable()
                            {
                                public void run ()
                                {
                                    if (mOnItemClickListener != null)
                                    {
                                        mOnItemClickListener.onItemClick(mView,mCurrentFocus);
                                    }
                                };
                            });
                        }
                    }
                    
                    drawStyle = AirPlanWheelViewChild.DrawStyle.LARGE;
        		}
        		else if(Math.abs(offset - leftOffset) < DRAWSTYLE_THREASHOLD ||
                        Math.abs(offset - rightOffset) < DRAWSTYLE_THREASHOLD)
        		{
                    drawStyle = AirPlanWheelViewChild.DrawStyle.SMALL;
        		}
        		
        		
        		// Draw style
        		airPlanWheelViewChild.onCustomizedDraw(canvas,drawStyle);
        		
        		canvas.restore();
        	}
        }
	}
	
	/**
	 * Lays out the five slots left to right from a start 0.35w left of the view. The 12-pixel pad
	 * pulls slots 1 and 3 toward the centre by 12 and slots 0 and 4 by 24, so neighbours overlap
	 * the centre slot slightly. All slots share top 0.
	 */
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float start = 0 - 2*w*UNFOCUS_WIDTH_SCALE;
        float top   = 0f;
        float pad   = 12f;
        mChildsLayout[0] = new RectF(start+pad*2         ,top,start+w* UNFOCUS_WIDTH_SCALE +pad*2           ,top+h* UNFOCUS_HEIGHT_SCALE);
        start +=           2*w*UNFOCUS_WIDTH_SCALE; 
        mChildsLayout[1] = new RectF(start+pad           ,top,start+w* UNFOCUS_WIDTH_SCALE +pad             ,top+h* UNFOCUS_HEIGHT_SCALE);
        start +=           w*UNFOCUS_WIDTH_SCALE;
        mChildsLayout[2] = new RectF(start                  ,top,start+w*FOCUS_WIDTH_SCALE                      ,top+h*FOCUS_HEIGHT_SCALE);
        start +=           w*FOCUS_WIDTH_SCALE;
        mChildsLayout[3] = new RectF(start-pad           ,top,start+w* UNFOCUS_WIDTH_SCALE -pad             ,top+h* UNFOCUS_HEIGHT_SCALE);
        start +=           2*w*UNFOCUS_WIDTH_SCALE;
        mChildsLayout[4] = new RectF(start+pad*-2         ,top,start+w* UNFOCUS_WIDTH_SCALE +pad*-2          ,top+h* UNFOCUS_HEIGHT_SCALE);
    }
	
	/*
	 * Response events.
	 * 	return true, if the view has handled the event.
	 */
	public boolean onCustomizeTouchEvent(MotionEvent event)
	{
		boolean handled = false;
		
	    int[] viewCoords = new int[2];
	    getLocationOnScreen(viewCoords);
	    int x = (int) (event.getRawX() - viewCoords[0]);
        int y = (int) (event.getRawY() - viewCoords[1]);

	    Rect rectClient = new Rect(viewCoords[0],viewCoords[1],viewCoords[0] + getWidth(),viewCoords[1] + getHeight());
        if (rectClient.contains((int) event.getRawX(),(int) event.getRawY())||
        		mVelocityTracker != null &&
        		event.getAction() == MotionEvent.ACTION_UP)	// may swipe out
        {
        	// The pointer id is used to read that pointer's velocity.
        	int index = event.getActionIndex();
        	int action = event.getActionMasked();
        	int pointId = event.getPointerId(index);
        	float velocityX = 0;
        	float velocityY = 0;
        	
        	switch (action)
        	{
            // Starts or reuses the tracker, records the tap start point and stops any paging
            // animation so the finger takes over.
            case MotionEvent.ACTION_DOWN:
            	if (mVelocityTracker == null)
            	{
            		mVelocityTracker = VelocityTracker.obtain();
            	}
            	else
            	{
            		mVelocityTracker.clear();
            	}
            	mVelocityTracker.addMovement(event);
            	mPreviousMotionEventX = event.getX();
            	mClickMotionEventX = x;
            	mClickMotionEventY = y;
            	
            	mHandler.removeCallbacks(mPagerAnimation);
                break;

            case MotionEvent.ACTION_UP:
            	if (mVelocityTracker != null)
            	{
	                mVelocityTracker.addMovement(event);
	                // Velocity is computed in pixels per second, the unit of SWIPE_THREASHOLD,
	                // before the tracker is released.
	                mVelocityTracker.computeCurrentVelocity(1000);
	                velocityX = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointId);
	                velocityY = VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointId);
	                
	                // Anyway, we should release the mVelocityTracker when a pointer UP.
	                try
	                {
		                mVelocityTracker.recycle();
		                mVelocityTracker = null;
	                }
	                catch (Exception e) {}
            	}
                break;

            // Velocity is refreshed on each move to decide whether the gesture is horizontal.
            case MotionEvent.ACTION_MOVE:
            	if (mVelocityTracker != null)
            	{
	                mVelocityTracker.addMovement(event);
	                mVelocityTracker.computeCurrentVelocity(1000);
	                velocityX = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointId);
	                velocityY = VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointId);
            	}
                
                break;

            // Only the tracker is released; no settling animation runs, so the position stays
            // where the drag left it.
            case MotionEvent.ACTION_CANCEL:
            	
            	// Anyway, we should release the mVelocityTracker when the gesture is cancelled.
                if (mVelocityTracker != null)
                {
	                try
	                {
		                mVelocityTracker.recycle();
		                mVelocityTracker = null;
	                }
	                catch (Exception e) {}
                }
        	}
            
           	
            // Check for scrolling.
            if (action == MotionEvent.ACTION_DOWN)
            {
            	// pass
            }
            else
            {
	            // With equal speeds, including both zero, the event is reported as not handled;
	            // the UP branch below runs either way.
	            if (Math.abs(velocityX) > Math.abs(velocityY))
	            {
	                handled = true;
	            }
	            else
	            {
	                handled = false;
	            }
            }
            
            if (handled && (action == MotionEvent.ACTION_MOVE))
            {
			    // Dragging right moves earlier items to the centre; one centre-slot width equals
			    // one item. Example: w = 1000 gives step 625, so a 125-pixel drag to the right
			    // lowers the position by 0.2, clamped to the list range.
			    float offset = event.getX() - mPreviousMotionEventX;
				final float step = (getWidth() * FOCUS_WIDTH_SCALE);
			    mCurrentPosition = mCurrentPosition - offset / step;
		    	if (mCurrentPosition < 0)
		    	{
		    		mCurrentPosition = 0;
		    	}
		    	if (mCurrentPosition > mAirPlanWheelViewChilds.size() - 1)
		    	{
		    		mCurrentPosition = mAirPlanWheelViewChilds.size() - 1;
		    	}
		    	
		    	mPreviousMotionEventX = event.getX();
		    	
	            postInvalidate();
            }
            
            // A slow release snaps to the nearest index, and a tap on an item (under 10 pixels of
            // movement on each axis) picks that item instead. A fast fling rounds toward the fling
            // direction.
            if (action == MotionEvent.ACTION_UP)
            {
            	float targetPosition = mCurrentPosition;
            	if (Math.abs(velocityX) < SWIPE_THREASHOLD)
            	{
            		float clickPosition = Float.MIN_VALUE;
            		
            		if ((Math.abs(mClickMotionEventX - x) < CLICK_THREASHOLD) &&
                            (Math.abs(mClickMotionEventY - y) < CLICK_THREASHOLD))
                	{
                	    final int[] point = new int[] {x,y};
                	    
                        int count = mAirPlanWheelViewChilds.size();
                        for (int i=0;i < count;i++)
                        {
                        	// The first hit in list order wins, so where slots overlap the lower
                        	// index takes the tap.
                        	if (mAirPlanWheelViewChilds.get(i).hitTest(point))
                        	{
                        	    clickPosition = i;
                        	    
                        	    // A tap on the focused item raises the count and restarts the
                        	    // reset timer; a tap on another item zeroes it.
                        	    if (mAirPlanWheelViewChilds.get(i) == mCurrentFocus)  // click
                                {
                                    mClickCount += 1;
                                    
                                    if (mOnItemMultipleClickListener != null)
                                    {
                                        mOnItemMultipleClickListener.onDoubleItemClick(mView,mCurrentFocus,mClickCount);
                                    }
                                    
                                    mHandler.removeCallbacks(mClickResetRunnable);
                                    mHandler.postDelayed(mClickResetRunnable, ViewConfiguration.getDoubleTapTimeout());
                                }
                                else // not foucs yet
                                {
                                    mClickCount = 0;
                                }
                        	    
                                break;
                        	}
                        }
                	}
            		
            		// Ties go right, e.g. 1.5 snaps to 2 while 1.4 snaps to 1.
            		int left   = (int) Math.floor(targetPosition);
                	int right  = (int) Math.ceil(targetPosition);

                	if (targetPosition - left < right - targetPosition)
                	{
                		targetPosition = left;
                	}
                	else
                	{
                		targetPosition = right;
                	}
                	
                	// A tap on a different item than the snap target overrides it and plays the
                	// click sound.
                	if ((clickPosition != Float.MIN_VALUE) &&
                        (clickPosition != targetPosition))
                	{
                	    targetPosition = clickPosition;
                	    mView.playSoundEffect(SoundEffectConstants.CLICK);
                	}
            	}
            	else
            	{
            		// A positive velocity (finger moving right) floors and a negative one ceils,
            		// e.g. 1.4 goes to 1 or 2.
            		if (velocityX > 0)
                	{
                		targetPosition = (int) Math.floor(targetPosition);
                	}
                	else
                	{
                		targetPosition = (int) Math.ceil(targetPosition);
                	}
            	}
            	
            	if (targetPosition < 0)
            	{
            		targetPosition = 0;
            	}
            	if (targetPosition > mAirPlanWheelViewChilds.size() - 1)
            	{
            		targetPosition = mAirPlanWheelViewChilds.size() - 1;
            	}
            	// The animation is started only when the position must change.
            	if (mCurrentPosition != targetPosition)
            	{
            		mPagerAnimation.setTarget(targetPosition);
            		mHandler.removeCallbacks(mPagerAnimation);
            	    mHandler.post(mPagerAnimation);
            	}
            }
        }
        
		return handled;
	}
	
	/**
	 * Finds the child by identity and animates to its index; an unknown child does nothing.
	 */
	public void scrollTo(AirPlanWheelViewChild child)
	{
		float position = Float.MIN_VALUE;
        int count = mAirPlanWheelViewChilds.size();
        for (int i=0;i < count;i++)
        {
        	if (mAirPlanWheelViewChilds.get(i) == child)
        	{
        		position = i;
        		break;
        	}
        }
        if (position != Float.MIN_VALUE)
    	{
    		mPagerAnimation.setTarget(position);
    		mHandler.removeCallbacks(mPagerAnimation);
    	    mHandler.post(mPagerAnimation);
    	}
	}
    
    /**
     * Advances from the rounded current index and wraps to the first item after the last, e.g.
     * three items at position 2.2 go to 0; with fewer than two items nothing happens.
     */
    public void scrollToNext()
    {
        float position = Float.MIN_VALUE;
        int count = mAirPlanWheelViewChilds.size();
        if (count > 1)
        {
            position = Math.round(mCurrentPosition) + 1;
            if (position >= count)
            {
                position = 0;
            }
        }
        
        if (position != Float.MIN_VALUE)
        {
            mPagerAnimation.setTarget(position);
            mHandler.removeCallbacks(mPagerAnimation);
            mHandler.post(mPagerAnimation);
        }
    }
	
	/**
	 * Calls the listener at once, unlike the posted calls; the focus may still be null before the
	 * first draw.
	 */
	public void triggerFocusListener()
	{
	       if (mOnItemClickListener != null)
           {
               mOnItemClickListener.onItemClick(this,mCurrentFocus);
           }
	}
	
	public AirPlanWheelViewChild getCurrentFocus()
	{
	    return mCurrentFocus;
	}
	
	/**
	 * Jumps without animation; mCurrentFocus itself changes on the next onDraw when the item
	 * reaches the centre. An unknown child changes nothing.
	 */
	public void setCurrentFocus(AirPlanWheelViewChild child)
	{
	    for (int index = 0;index < mAirPlanWheelViewChilds.size();++index)
	    {
	        if (mAirPlanWheelViewChilds.get(index) == child)
	        {
	            mCurrentPosition = index;
	            postInvalidate();
	        }
	    }
	}
	
	/**
	 * Posted after each focused tap with the double-tap timeout, so the count ends once the taps
	 * stop.
	 */
	private Runnable mClickResetRunnable = new Runnable() {
        @Override
        public void run()
        {
            mClickCount = 0;
        }
    };
}
