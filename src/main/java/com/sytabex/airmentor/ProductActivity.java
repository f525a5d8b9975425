/*
 * Shows a product page by loading a bundled HTML file from the app assets into a WebView, skipping
 * the load when the layout has none.
 */
package com.sytabex.airmentor;

import android.os.Bundle;
import android.webkit.WebView;

import com.sytabex.airmentor.ui.AirPlanActivity;

public class ProductActivity extends AirPlanActivity{
	
	WebView wvProduct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_product);
		
		wvProduct = (WebView)findViewById(R.id.product_web_viewer);
		if(wvProduct != null){
			wvProduct.loadUrl("file:///android_asset/html-product/index.html");
		}
	}
	
}
