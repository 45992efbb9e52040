/*
 * Shows a full-screen guidance page by loading an HTML string resource into a WebView. The asset
 * folder serves as base URL, so relative references resolve to bundled assets.
 */
package com.obvovan.mfc.brimgvwr;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.obvovan.mfc.brimgvwr.generic.MaskedActivity;

public class GuidanceActivity extends MaskedActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WebView wvWebView = new WebView(this);
		String strHtml = getString(R.string.guidance_html);
		wvWebView.loadDataWithBaseURL("file:///android_asset/",
		        strHtml, "text/html", "utf-8", "");
		setContentView(wvWebView);
	}

}
