/*
 * Stand-in for StartApp's ad SDK (com.startapp.android.publish.StartAppAd): only the members the
 * app calls, and none of them shows or loads an ad.
 */
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class StartAppAd {
	
	public StartAppAd(Context context) {
	}
	
	public static void showSplash(Activity activity, Bundle savedInstanceState) {
	}
	
	public void onResume() {
	}
	
	public void onPause() {
	}
	
	public void onBackPressed() {
	}
	
	public void showAd() {
	}
	
	public void loadAd() {
	}
}
