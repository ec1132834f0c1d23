/*
 * Asks the system ConnectivityManager on every call whether an active network exists and is
 * connected, so nothing is cached between calls.
 */
package indo.com.app.komik.all.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells BaseClass whether the device has an active network connection.
 */
public class ConnectivityChecker {
	
	private Context context;
	
	public ConnectivityChecker(Context context) {
		this.context = context;
	}
	
	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network at all, which counts as offline.
		return info != null && info.isConnected();
	}
}
