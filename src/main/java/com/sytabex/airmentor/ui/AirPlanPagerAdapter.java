package com.sytabex.airmentor.ui;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A pager adapter that remembers the page shown last (set in setPrimaryItem).
 */
public interface AirPlanPagerAdapter {
    View getCurrentView();

    Fragment getCurrentFragment();
}
