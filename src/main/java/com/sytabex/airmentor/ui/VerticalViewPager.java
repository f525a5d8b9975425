package com.sytabex.airmentor.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ViewPager whose pages move vertically: touches reach ViewPager with x and y swapped and a page
 * transformer turns the horizontal offset into a vertical one.
 */
public class VerticalViewPager extends ViewPager {
    private static final Logger LOG = LoggerFactory.getLogger(VerticalViewPager.class);

    private ScrollerCustomDuration mScroller = null;

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPageTransformer(true, new VerticalPageTransformer());
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        postInitViewPager();
    }

    /**
     * Replaces ViewPager's private scroller with one whose duration can be stretched, keeping
     * ViewPager's own interpolator.
     */
    private void postInitViewPager() {
        try {
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            mScroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception ex) {
            LOG.error("postInitViewPager failed." + ex.toString());
        }
    }

    /**
     * Multiplies the duration of the page-change animation; 1 is ViewPager's normal speed.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        if (mScroller != null) {
            mScroller.setScrollDurationFactor(scrollFactor);
        }
    }

    /**
     * Maps the touch point so that a vertical move looks horizontal to ViewPager.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();

        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;

        ev.setLocation(newX, newY);
        return ev;
    }

    /**
     * The wheel and the charts of the current page take raw touches through onCustomizeTouchEvent;
     * a gesture one of them claims does not turn the page.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getAdapter() instanceof AirPlanPagerAdapter
                && dispatchCustomizeTouchEvent(((AirPlanPagerAdapter) getAdapter()).getCurrentView(), ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private static boolean dispatchCustomizeTouchEvent(View view, MotionEvent ev) {
        if (view instanceof AirPlanWheelView) {
            return ((AirPlanWheelView) view).onCustomizeTouchEvent(ev);
        }
        if (view instanceof AirPlanChart) {
            return ((AirPlanChart) view).onCustomizeTouchEvent(ev);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (dispatchCustomizeTouchEvent(group.getChildAt(i), ev)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // The same event goes on to the children, so give it back its own coordinates.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    /**
     * Cancels ViewPager's horizontal slide and moves the page vertically instead.
     */
    private static class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            if (position < -1 || position > 1) {
                // Off screen.
                view.setAlpha(0);
            } else {
                view.setAlpha(1);
                view.setTranslationX(view.getWidth() * -position);
                view.setTranslationY(view.getHeight() * position);
            }
        }
    }

    /**
     * A Scroller whose animated scrolls last scrollFactor times longer.
     */
    private static class ScrollerCustomDuration extends Scroller {
        private double mScrollFactor = 1;

        public ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setScrollDurationFactor(double scrollFactor) {
            mScrollFactor = scrollFactor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
        }
    }
}
