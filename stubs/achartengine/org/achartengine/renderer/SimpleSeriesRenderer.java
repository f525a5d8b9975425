// Stand-in for org.achartengine, written for this project: the chart library is not served by any
// package registry, so this holds only the members the app calls.
package org.achartengine.renderer;

import android.graphics.Color;

/** The style of one series: its line colour. */
public class SimpleSeriesRenderer {

    private int mColor = Color.BLUE;

    public void setColor(int color) {
        mColor = color;
    }

    // Read by GraphicalView.
    public int getColor() {
        return mColor;
    }
}
