// Stand-in for org.achartengine, written for this project: the chart library is not served by any
// package registry, so this holds only the members the app calls.
package org.achartengine;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import android.content.Context;

public class ChartFactory {

    private ChartFactory() {
    }

    /** A view that draws each series of the dataset as a line, styled by the renderer. */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer);
    }
}
