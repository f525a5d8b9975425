// Stand-in for org.achartengine, written for this project: the chart library is not served by any
// package registry, so this holds only the members the app calls.
package org.achartengine.renderer;

/** The style of one line series. */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
}
