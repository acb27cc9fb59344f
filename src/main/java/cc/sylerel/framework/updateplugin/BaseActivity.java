/*
 * Drives the update screen. Static fields hold the update's ApkInfo, the download service
 * interface, the flags that gate retries, and a handler that turns download-state messages into
 * changes on the dialog's progress button and close icon. onCreate fixes a temp-file path under
 * external storage, reusing a name saved in shared preferences. showUpdateDialog shows the dialog
 * built by DialogManager, and MyServiceConnection passes mApkInfo to the service whenever it
 * binds. MainHandler reads the button from DialogManager.dialogInfo, so a dialog must have been
 * built before any state message arrives, and mApkInfo must be set before STATE_COMPLETE is
 * handled.
 */
package cc.sylerel.framework.updateplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cc.sylerel.framework.util.dkmHttp;
import cc.sylerel.openapi.AkSDK;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description 更新插件的基础activity，处理更新提示框与下载状态的展示
 */
abstract class BaseActivity extends Activity {
	/**
	 * These codes are both MainHandler message what values and DownloadProgressButton states.
	 * STATE_FAIL is also the button's idle state, since a click in it starts a download in
	 * DialogManager.
	 */
	static final int STATE_FAIL = 0;// 当前状态：下载失败
	static final int STATE_DOWNLOAD = 1;// 当前状态：下载中
	static final int STATE_PAUSE = 2;// 当前状态：暂停下载
	static final int STATE_COMPLETE = 3;// 当前状态：已经下载完成
	static final int STATE_NETWORK = 4;// 当前状态：网络发生改变
	/**
	 * Static and set to null in onDestroy, so any holder of this field sees null once the activity
	 * is destroyed.
	 */
	static MainHandler mainHandler;
	AlertDialog mAlertDialog;// 更新提示框
	static NetworkReceiver networkReceiver;// 网络变化的广播接收者
	static IDownload iDownload;// 下载接口
	static MyServiceConnection sc;

	static ApkInfo mApkInfo;
	/**
	 * Set true when a download is started or resumed from the dialog. STATE_PAUSE and
	 * STATE_NETWORK act only while it is true, and STATE_PAUSE clears it again.
	 */
	static boolean isStart = false;// 是否开启下载，用户没有开始下载，网络改变不让下载
	static boolean isClose = false;// 是否点击关闭
	/**
	 * Static, so it survives across activities. At 1, a failure with updateType 2 restarts once
	 * and raises it to 2. It is never raised past 2, so each later failure opens the website
	 * again.
	 */
	static int count = 1;// 第二次下载失败时跳转官网

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println(mApkInfo);
		// The name is generated once from the current time and stored, so every later launch
		// points Constant.TEMP_FILE at the same file.
		String tempFile = Utils.getSharePreValue(this, "tempFile");
		if (TextUtils.isEmpty(tempFile)) {
			tempFile = System.currentTimeMillis() + ".path";
			Utils.setSharePreContent(this, "tempFile", tempFile);
		}
		Constant.TEMP_FILE = new File(Environment.getExternalStorageDirectory(), tempFile);
	}

	/**
	 * @Description 释放资源
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the static handler reference, and dismisses the dialog so it is not left attached
		// to a destroyed activity.
		mainHandler = null;
		if (mAlertDialog != null) {// 释放dialog资源
			mAlertDialog.dismiss();
			mAlertDialog.cancel();
		}
	}

	/**
	 * @Description 处理下载状态的消息
	 */
	static class MainHandler extends Handler implements Serializable {

		WeakReference<BaseActivity> activityRef;

		public MainHandler(MyActivity activity) {
			super(Looper.getMainLooper());
			// Held weakly so this static handler does not keep a finished activity alive. get()
			// can therefore return null, and handleMessage then drops the message.
			activityRef = new WeakReference<BaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			int flag = msg.what;
			BaseActivity activity = activityRef.get();
			if (activity == null) {// activity已销毁
				return;
			}
			// This needs DialogManager.getDialog to have run at least once, since dialogInfo stays
			// null until then.
			DialogInfo dialogInfo = DialogManager.dialogInfo;
			DownloadProgressButton downloadButton = dialogInfo.getCustomDialogView().getDownloadButton();
			switch (flag) {
			case STATE_DOWNLOAD:// 正在下载，修改进度
				downloadButton.setState(STATE_DOWNLOAD);
				// msg.arg1 carries the progress value drawn on the button.
				downloadButton.setProgressText("\u6d93\u5b2d\u6d47\u6d93\ufffd", msg.arg1);
				break;
			case STATE_PAUSE:
				// The pause is shown only for a download started from the UI, and only once, since
				// isStart is cleared here.
				if (isStart) {
					downloadButton.setState(STATE_PAUSE);
					downloadButton.setCurrentText("\u93c6\u509a\u4ee0");
					isStart = false;
				}

				break;
			case STATE_COMPLETE:
				// msg.obj must be a Boolean. A null would throw on unboxing.
				boolean isSuccess = (Boolean) (msg.obj);// 下载完成
				if (mApkInfo.getUpdateType() == 2 && !isSuccess) {// 待更新.下载失败
					// Example: the first failure gives count 1, so a new download starts at once
					// and the close icon is hidden. The second failure gives count 2, so the
					// website opens and the button falls through to the failed state.
					if (count == 1) {
						activity.showMsg("\u59dd\uff45\u6e6a\u6d93\u70d8\u504d\u95b2\u5d86\u67ca\u6d93\u5b2d\u6d47\u9286\ufffd");
						downloadButton.setCurrentText("\u9351\u55d7\ue62c\u95b2\u5d86\u67ca\u6d93\u5b2d\u6d47\u6d93\ufffd...");
						downloadButton.setMaxProgress(100);
						downloadButton.setMinProgress(0);
						downloadButton.setProgress(0);
						downloadButton.setState(STATE_DOWNLOAD);
						isStart = true;
						dialogInfo.getCustomDialogView().getCloseView().setVisibility(View.INVISIBLE);
						iDownload.startDownload();
						count++;
						return;
					}
					if (count == 2) {
						String url = dkmHttp.SdkOpenUrl("", "", "website");
						activity.openBrower(url);
					}
					downloadButton.setCurrentText("\u95b2\u5d86\u67ca\u6d93\u5b2d\u6d47");
					downloadButton.setMaxProgress(100);
					downloadButton.setMinProgress(0);
					downloadButton.setProgress(0);
					downloadButton.setState(STATE_FAIL);
					downloadButton.setShowBorder(true);
					dialogInfo.getCustomDialogView().getCloseView().setVisibility(View.VISIBLE);
				} else if (mApkInfo.getUpdateType() == 2) {// 待更新.下载成功
					downloadButton.setCurrentText("\u7039\u590e\ue5ca");
					downloadButton.setMaxProgress(100);
					downloadButton.setMinProgress(0);
					downloadButton.setProgress(0);
					downloadButton.setState(STATE_FAIL);
					downloadButton.setShowBorder(false);
					dialogInfo.getCustomDialogView().getCloseView().setVisibility(View.VISIBLE);
				} else if (mApkInfo.getUpdateType() == 1 && !isSuccess) {// 可更新.下载失败
					downloadButton.setCurrentText("\u95b2\u5d86\u67ca\u6d93\u5b2d\u6d47");
					downloadButton.setMaxProgress(100);
					downloadButton.setMinProgress(0);
					downloadButton.setProgress(0);
					downloadButton.setState(STATE_FAIL);
					downloadButton.setShowBorder(true);
					dialogInfo.getCustomDialogView().getCloseView().setVisibility(View.VISIBLE);

				} else {// 可更新.下载成功
					// This branch also catches any updateType other than 1 or 2, whatever
					// isSuccess is.
					isClose = true;
					activity.finish();
				}
				break;
			case STATE_FAIL:// 下载失败
				// A failure is shown as paused, so DialogManager treats the next click as a resume
				// through restartDownload.
				downloadButton.setState(STATE_PAUSE);
				downloadButton.setCurrentText("\u7edb\u590a\u7ddf\u6769\u70b4\u5e34\u6d93\ufffd...");
				// State 0 is treated as no connection, as in DialogManager. The check uses AkSDK's
				// activity, not this one.
				if (Utils.getNetWorkState(AkSDK.getInstance().getActivity()) == 0) {
					activity.showMsg("\u5bb8\u53c9\u67c7\u5bee\ufffd\u7f03\u6220\u7cb6");
				} else {
					// 有网络时，3秒后再尝试下载
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							timer.cancel();
							sendEmptyMessage(STATE_NETWORK);
						}
					}, 3000L);
				}
				dialogInfo.getCustomDialogView().getCloseView().setVisibility(View.VISIBLE);
				break;
			case STATE_NETWORK:
				// A retry needs a download the user started, a bound service and a network state
				// other than 0. State 2 only adds a toast.
				if (isStart && iDownload != null && Utils.getNetWorkState(activity) != 0) {
					if (Utils.getNetWorkState(activity) == 2) {
						activity.showMsg("\u59dd\uff45\u6e6a\u6d63\u8de8\u6564\u93c1\u7248\u5d41\u7f03\u6220\u7cb6\u6d93\u5b2d\u6d47\u9286\ufffd");
					}
					// restartDownload runs only when the service itself reports STATE_NETWORK, so
					// a download in any other state is left alone.
					if (iDownload.getState() == STATE_NETWORK) {
						iDownload.restartDownload();
						if (dialogInfo.getCustomDialogView() != null) {
							dialogInfo.getCustomDialogView().getCloseView().setVisibility(View.INVISIBLE);
						}
					}
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * @Description 校验是否为当前APP版本
	 * @param apkVersion
	 *            更新APK的版本
	 * @return false当前APP不是该版本，否则true（获取版本信息失败时也为true）
	 */
	public boolean equalsVersion(String apkVersion) {
		boolean isSameVersion = true;
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(getPackageName(), 0);
			String packageVersion = packageInfo.versionName;
			// An exact string match against versionName. A null apkVersion throws
			// NullPointerException.
			if (!apkVersion.equals(packageVersion)) {
				isSameVersion = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			showMsg("\u947e\u5cf0\u5f47\u9417\u581f\u6e70\u6dc7\u2103\u4f05\u6fb6\u8fab\u89e6");
		}
		return isSameVersion;
	}

	/**
	 * @Description 自定义显示消息
	 */
	protected void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @Description 跳转浏览器
	 */
	protected void openBrower(String url) {
		Intent intent = new Intent();
		// An implicit VIEW intent. startActivity throws ActivityNotFoundException when no
		// installed app can handle the URL.
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		startActivity(intent);
	}

	/**
	 * 版本更新提示框
	 */
	void showUpdateDialog() {
		// Each call makes a new AlertDialog but reuses the view stored in
		// DialogManager.dialogInfo, so the button's text and progress carry over between shows.
		mAlertDialog = DialogManager.getDialog(this);
		mAlertDialog.show();// 显示dialog
	}

	/**
	 * 与service端通信
	 *
	 */
	class MyServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast directly, so the bound service must return an IDownload object
			// from onBind.
			iDownload = (IDownload) service;
			iDownload.setApkInfo(mApkInfo);// 每次重新获取接口时，都需要重新把apk信息传给service
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	}

}
