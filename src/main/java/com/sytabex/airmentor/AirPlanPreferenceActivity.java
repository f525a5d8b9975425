/*
 * Shows the settings screen by swapping a preference fragment into the window's content view. The
 * fragment inflates preference_airplan and keeps the TemperaturUnit row's image in step with its
 * checked state, both when it is first shown and on each later change.
 */
package com.sytabex.airmentor;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.sytabex.airmentor.ui.AirPlanActivity;
import com.sytabex.airmentor.ui.ImageSwitchPreference;

/**
 * The app settings (drawer "Settings"). The values go to the default SharedPreferences.
 */
public class AirPlanPreferenceActivity extends AirPlanActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment replaces the window's content view, as in AirPlanDevicePreferenceActivity.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new AirPlanPreferenceFragment()).commit();

        // Set on the decor view, so it shows behind the fragment that fills android.R.id.content.
        getWindow().getDecorView().setBackground(getResources().getDrawable(R.drawable.genderal_background));
    }

    public static class AirPlanPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preference_airplan);

            // TemperaturUnit: checked is °C, unchecked °F; the image follows the state.
            ImageSwitchPreference temperatureUnit = (ImageSwitchPreference) findPreference("TemperaturUnit");
            // Sets the image from the stored state, because the listener below fires only on later
            // changes.
            setTemperatureUnitImage(temperatureUnit, temperatureUnit.isChecked());
            temperatureUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A two-state preference passes its new value as a Boolean, which this cast
                    // relies on.
                    setTemperatureUnitImage((ImageSwitchPreference) preference, (Boolean) newValue);
                    // Returning true lets the new value be saved; returning false would leave the
                    // stored state unchanged while the image had already switched.
                    return true;
                }
            });
        }

        @SuppressWarnings("deprecation")
        private void setTemperatureUnitImage(ImageSwitchPreference preference, boolean celsius) {
            // true shows bigger_c (°C); false shows bigger_f (°F).
            if (celsius) {
                preference.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bigger_c));
            } else {
                preference.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bigger_f));
            }
        }
    }
}
