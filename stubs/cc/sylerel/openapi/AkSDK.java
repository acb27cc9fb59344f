/*
 * Stand-in for the SDK that loads this plug-in, not the SDK itself: only the calls the plug-in makes.
 * The host hands it its activity with setActivity.
 */
package cc.sylerel.openapi;

import android.app.Activity;

public class AkSDK {

	private static final AkSDK INSTANCE = new AkSDK();
	private Activity activity;

	public static AkSDK getInstance() {
		return INSTANCE;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}
}
