/*
 * Fills the screen with a WebView built in code and loads the URL passed in the intent's help_url
 * extra.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** 帮助页：在WebView中显示help_url指向的页面 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.help);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("help_url"));
	}

}
