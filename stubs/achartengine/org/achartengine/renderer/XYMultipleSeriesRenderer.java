// Stand-in for org.achartengine, written for this project: the chart library is not served by any
// package registry, so this holds only the members the app calls.
package org.achartengine.renderer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;

/** The style of a whole chart and the list of per-series renderers. */
public class XYMultipleSeriesRenderer {

    // Zoom, pan and the title sizes are stored only: the view has no touch handling and no titles.
    private boolean mZoomX, mZoomY, mPanX, mPanY;
    private float mAxisTitleTextSize = 12;
    private float mChartTitleTextSize = 15;
    private int mMarginsColor = Color.WHITE;
    private float mLabelsTextSize = 10;
    private float mLegendTextSize = 12;
    private float mXLabelsAngle;
    private int mLabelsColor = Color.DKGRAY;
    private NumberFormat mXLabelFormat;
    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();

    public void setZoomEnabled(boolean x, boolean y) {
        mZoomX = x;
        mZoomY = y;
    }

    public void setPanEnabled(boolean x, boolean y) {
        mPanX = x;
        mPanY = y;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    public void setChartTitleTextSize(float size) {
        mChartTitleTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public void setLegendTextSize(float size) {
        mLegendTextSize = size;
    }

    public void setXLabelsAngle(float angle) {
        mXLabelsAngle = angle;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    /** Formats the X labels; without one they show the plain number. */
    public void setXLabelFormat(NumberFormat format) {
        mXLabelFormat = format;
    }

    // Read by GraphicalView.
    public int getMarginsColor() {
        return mMarginsColor;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public float getLegendTextSize() {
        return mLegendTextSize;
    }

    public float getXLabelsAngle() {
        return mXLabelsAngle;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public NumberFormat getXLabelFormat() {
        return mXLabelFormat;
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }
}
