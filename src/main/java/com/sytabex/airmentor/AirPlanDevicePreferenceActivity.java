/*
 * Hosts AirPlanDevicePreferenceFragment as the whole content view over a background drawable. It
 * also ignores the Back key while that fragment reports it is busy.
 */
package com.sytabex.airmentor;

import android.os.Bundle;

import com.sytabex.airmentor.ui.AirPlanActivity;

public class AirPlanDevicePreferenceActivity extends AirPlanActivity {
	AirPlanDevicePreferenceFragment airPlanDevicePreferenceFragment = null;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        airPlanDevicePreferenceFragment = new AirPlanDevicePreferenceFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content,airPlanDevicePreferenceFragment).commit();
		
		getWindow().getDecorView().setBackground(getResources().getDrawable(R.drawable.genderal_background));
	}
	
	@Override
	public void onBackPressed(){
		// While the fragment reports busy, the early return swallows Back so the activity is not
		// closed.
		if(airPlanDevicePreferenceFragment!=null&&airPlanDevicePreferenceFragment.isBusy()){
			return;
		}
		super.onBackPressed();
	}
}
