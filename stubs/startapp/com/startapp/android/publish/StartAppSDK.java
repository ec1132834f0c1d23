/*
 * Stand-in for StartApp's ad SDK (com.startapp.android.publish.StartAppSDK): init is called by
 * every screen and does nothing; no ad is shown.
 */
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {
	
	/**
	 * None of the arguments is read here, while StartApp's own init sets up the SDK with them.
	 */
	public static void init(Activity activity, String developerId, String appId, boolean returnAds) {
	}
}
