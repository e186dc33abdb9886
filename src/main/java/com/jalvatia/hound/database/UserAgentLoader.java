/*
 * Runs on the main looper, posted by DeviceInfo. It builds a WebView, reads its default user-agent
 * string, stores it in the owner's userAgent field and saves it as the "ua" preference for later
 * getUA calls.
 */
package com.jalvatia.hound.database;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

class UserAgentLoader implements Runnable {

	final DeviceInfo owner;
	final Context context;

	UserAgentLoader(DeviceInfo owner, Context context ){
		this.owner = owner;
		this.context = context;
	}

	@Override
	public void run() {
		WebView webView = new WebView(context);
		webView.layout(0,0,0,0);
		WebSettings webSettings = webView.getSettings();
		owner.userAgent = webSettings.getUserAgentString();
		new ConfigStore(context).saveStringConfig("ua", owner.userAgent);
		Logger.d("Environment", "ua:"+owner.userAgent);
	}
}
