// Stand-in for org.achartengine, written for this project: the chart library is not served by any
// package registry, so this holds only the members the app calls.
package org.achartengine;

import java.text.NumberFormat;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Draws the dataset as a line chart: axes, X and Y labels, one line per series, and a legend. */
public class GraphicalView extends View {

    private static final int X_LABELS = 5;
    private static final float PAD = 8;

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Takes the dataset and renderer directly, and has no touch, pan or zoom handling, unlike
     * AChartEngine's GraphicalView, which is built from a chart object and handles touch to pan
     * and zoom.
     */
    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawColor(mRenderer.getMarginsColor());

        // Range of all points; an empty chart gets 0..1 on both axes.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
            minY = 0;
            maxY = 1;
        }
        if (maxX == minX) {
            maxX = minX + 1;
        }
        if (maxY == minY) {
            maxY = minY + 1;
        }

        // X label texts, and the room they need below the axis once turned by the labels angle.
        float labelSize = mRenderer.getLabelsTextSize();
        double angle = Math.toRadians(mRenderer.getXLabelsAngle());
        mPaint.setTextSize(labelSize);
        String[] xLabels = new String[X_LABELS];
        float labelWidth = 0;
        for (int k = 0; k < X_LABELS; k++) {
            xLabels[k] = formatX(minX + (maxX - minX) * k / (X_LABELS - 1));
            labelWidth = Math.max(labelWidth, mPaint.measureText(xLabels[k]));
        }
        float labelsHeight = (float) (labelWidth * Math.sin(angle) + labelSize * Math.cos(angle)) + PAD;

        String minYLabel = formatY(minY);
        String maxYLabel = formatY(maxY);
        float left = Math.max(mPaint.measureText(minYLabel), mPaint.measureText(maxYLabel)) + 2 * PAD;
        float right = width - 2 * PAD;
        float top = PAD + labelSize / 2;
        float legendHeight = legend(canvas, width, 0, false);
        float bottom = Math.max(top + 1, height - legendHeight - labelsHeight - PAD);

        // Axes and labels.
        mPaint.setColor(mRenderer.getLabelsColor());
        mPaint.setStrokeWidth(2);
        canvas.drawLine(left, top, left, bottom, mPaint);
        canvas.drawLine(left, bottom, right, bottom, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(maxYLabel, left - PAD, top + labelSize / 2, mPaint);
        canvas.drawText(minYLabel, left - PAD, bottom, mPaint);
        for (int k = 0; k < X_LABELS; k++) {
            float x = left + (right - left) * k / (X_LABELS - 1);
            canvas.drawLine(x, bottom, x, bottom + PAD / 2, mPaint);
            // Each label ends at its tick and hangs down to the left, turned by the angle.
            if (x - mPaint.measureText(xLabels[k]) * Math.cos(angle) < 0) {
                continue;
            }
            canvas.save();
            canvas.rotate(-mRenderer.getXLabelsAngle(), x, bottom + PAD);
            canvas.drawText(xLabels[k], x, bottom + PAD + labelSize, mPaint);
            canvas.restore();
        }

        // One polyline per series, in its renderer's colour.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            mPaint.setColor(mRenderer.getSeriesRendererAt(s).getColor());
            Path path = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float px = (float) (left + (series.getX(i) - minX) / (maxX - minX) * (right - left));
                float py = (float) (bottom - (series.getY(i) - minY) / (maxY - minY) * (bottom - top));
                if (i == 0) {
                    path.moveTo(px, py);
                    canvas.drawCircle(px, py, 3, mPaint);
                } else {
                    path.lineTo(px, py);
                }
            }
            canvas.drawPath(path, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);

        legend(canvas, width, height - legendHeight, true);
    }

    /** Lays out (and with draw, paints) the legend rows from y = top; returns their height. */
    private float legend(Canvas canvas, int width, float top, boolean draw) {
        float size = mRenderer.getLegendTextSize();
        mPaint.setTextSize(size);
        mPaint.setTextAlign(Paint.Align.LEFT);
        float x = PAD;
        float rowTop = top;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            String title = String.valueOf(mDataset.getSeriesAt(s).getTitle());
            float itemWidth = 2 * size + PAD + mPaint.measureText(title) + 2 * PAD;
            if (x > PAD && x + itemWidth > width) {
                x = PAD;
                rowTop += size * 1.5f;
            }
            if (draw) {
                float baseline = rowTop + size;
                mPaint.setColor(mRenderer.getSeriesRendererAt(s).getColor());
                mPaint.setStrokeWidth(3);
                canvas.drawLine(x, baseline - size / 3, x + 2 * size, baseline - size / 3, mPaint);
                mPaint.setColor(mRenderer.getLabelsColor());
                canvas.drawText(title, x + 2 * size + PAD, baseline, mPaint);
            }
            x += itemWidth;
        }
        return mDataset.getSeriesCount() == 0 ? 0 : rowTop - top + size * 1.5f;
    }

    private String formatX(double value) {
        NumberFormat format = mRenderer.getXLabelFormat();
        return format != null ? format.format(value) : formatY(value);
    }

    private String formatY(double value) {
        return String.valueOf(Math.round(value * 100) / 100.0);
    }
}
