/*
 * Entry point the host starts with an ApkInfo extra. Unless equalsVersion matches that extra's
 * version, it creates the handler, registers the network receiver, binds the download service and
 * shows the update dialog. The receiver and binding are released again on destroy.
 */
package cc.sylerel.framework.updateplugin;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

/**
 * @Description 宿主启动的更新activity，intent中的"apkInfo"为ApkInfo
 */
public class MyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the static is already set while the base class's
		// onCreate runs.
		mApkInfo = (ApkInfo) getIntent().getSerializableExtra("apkInfo");
		super.onCreate(savedInstanceState);
		if (equalsVersion(mApkInfo.getVersion())) {// 已是该版本，无需更新
			finish();
			return;
		}
		// The handler is created before the receiver and the binding, so their first messages have
		// a target.
		mainHandler = new MainHandler(this);
		networkReceiver = new NetworkReceiver();
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		sc = new MyServiceConnection();
		bindService(new Intent(this, DownloadService.class), sc, BIND_AUTO_CREATE);
		showUpdateDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAlertDialog != null) {// 显示过dialog时才注册了广播并绑定了service
			unregisterReceiver(networkReceiver);
			unbindService(sc);
		}
	}
}
