/*
 * Forwards each connectivity broadcast as an empty STATE_NETWORK message to the activity's
 * handler. It drops the broadcast when no handler exists, as after the activity is destroyed.
 */
package cc.sylerel.framework.updateplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * @Description 网络变化的广播接收者，通知MainHandler网络发生改变
 */
public class NetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BaseActivity.mainHandler != null) {
			BaseActivity.mainHandler.sendEmptyMessage(BaseActivity.STATE_NETWORK);
		}
	}
}
