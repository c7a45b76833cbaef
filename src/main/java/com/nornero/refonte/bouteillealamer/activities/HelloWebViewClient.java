/*
 * Loads any link followed inside a WebView in that same WebView.
 */
package com.nornero.refonte.bouteillealamer.activities;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HelloWebViewClient extends WebViewClient {
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    view.loadUrl(url);
	    return true;
	}
}
