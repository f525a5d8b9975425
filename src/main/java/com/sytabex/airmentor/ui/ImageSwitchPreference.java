package com.sytabex.airmentor.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.TwoStatePreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.sytabex.airmentor.R;

/**
 * A two-state preference whose row shows an image, set by the screen that hosts it, in place of a
 * check box. Clicking toggles the state, which is kept in the default SharedPreferences under the
 * key.
 */
public class ImageSwitchPreference extends TwoStatePreference {

    private Drawable mImageDrawable = null;

    public ImageSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_item_toggle);
    }

    public void setImageDrawable(Drawable drawable) {
        mImageDrawable = drawable;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        ImageView imageView = (ImageView) view.findViewById(R.id.preference_toggle_image);
        imageView.setImageDrawable(mImageDrawable);
    }
}
