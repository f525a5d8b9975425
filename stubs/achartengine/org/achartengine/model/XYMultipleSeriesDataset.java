// Stand-in for org.achartengine, written for this project: the chart library is not served by any
// package registry, so this holds only the members the app calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series of one chart; the i-th series is drawn with the renderer's i-th series renderer. */
public class XYMultipleSeriesDataset {

    private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    // Read by GraphicalView.
    public int getSeriesCount() {
        return mSeries.size();
    }

    public XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}
