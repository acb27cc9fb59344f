/*
 * Small static helpers for string storage in one private SharedPreferences file and for a coarse
 * reading of the active network.
 */
package cc.sylerel.framework.updateplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * @Description 工具类
 */
class Utils {

	private static final String SHARE_PRE_NAME = "update_plugin";

	static String getSharePreValue(Context context, String key) {
		// A missing key reads as an empty string, never null.
		return context.getSharedPreferences(SHARE_PRE_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	static void setSharePreContent(Context context, String key, String value) {
		// apply writes to disk in the background, while the in-memory value is visible at once.
		context.getSharedPreferences(SHARE_PRE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	/**
	 * @return 0 无网络，1 WiFi，2 移动数据
	 */
	static int getNetWorkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected type other than mobile, not only WiFi, returns 1.
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 1;
	}
}
