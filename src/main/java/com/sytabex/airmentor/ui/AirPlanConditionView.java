package com.sytabex.airmentor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.sytabex.airmentor.R;

/**
 * The AQI badge of the landscape header. It draws one AirPlanWheelView dial, in its large style,
 * with the badge's own text sizes.
 */
public class AirPlanConditionView extends View {

    private AirPlanWheelView.AirPlanWheelViewChild mChild;

    public AirPlanConditionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Not in the view hierarchy: the dial's own invalidate redraws this view.
        mChild = new AirPlanWheelView.AirPlanWheelViewChild(context, null, this);
        mChild.mParameters.put("value_fontsize", context.getResources().getDimension(R.dimen.condition_view_value));
        mChild.mParameters.put("value_fontsize_large", context.getResources().getDimension(R.dimen.condition_view_value));
        mChild.mParameters.put("description_fontsize", context.getResources().getDimension(R.dimen.condition_view_description));
    }

    public void setDescription(String description) {
        mChild.setDescription(description);
        invalidate();
    }

    /**
     * value is a number as text, e.g. "42"; text that is not a number shows "----".
     */
    public void setValue(String value) {
        float fValue;
        try {
            fValue = Float.parseFloat(value);
        } catch (NumberFormatException ex) {
            fValue = Float.MIN_VALUE;
        }
        mChild.setValue(fValue);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mChild.setSize(getWidth(), getHeight());
        mChild.onCustomizedDraw(canvas, AirPlanWheelView.AirPlanWheelViewChild.DrawStyle.LARGE);
    }
}
