/*
 * Builds the update AlertDialog around one CustomDialogView. That view is created on the first
 * call, filled from BaseActivity.mApkInfo, and kept in the static dialogInfo for every later call.
 * Each call attaches new click listeners that capture the calling activity. The progress button
 * starts, pauses or resumes the download through BaseActivity.iDownload according to its current
 * state, and the close icon either leaves the app or pauses and finishes. These handlers set
 * BaseActivity's static isStart and isClose flags, which MainHandler reads.
 */
package cc.sylerel.framework.updateplugin;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.sylerel.openapi.AkSDK;

/**
 * @Description 提示更新dialog管理类
 */
abstract class DialogManager {

	static DialogInfo dialogInfo;// dialog信息类

	/**
	 * @Description 获取建造模式创建的dialog
	 * @return dialog
	 */
	public static AlertDialog getDialog(BaseActivity baseActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
		CustomDialogView dialogView = null;// dialog中的view
		// A reused view keeps its text and progress. Only the listeners are rebound, so they call
		// the current activity.
		if (dialogInfo != null) {// 如果dialogInfo不为空，则复用已存储的view
			dialogView = dialogInfo.getCustomDialogView();
			setDialogClickListener(baseActivity, dialogView.getDownloadButton(), dialogView.getCloseView());
		} else {// 第一次显示dialog
			dialogInfo = new DialogInfo();// 创建相应dialog信息内容
			// The view is built on the application context of AkSDK's activity, not on
			// baseActivity.
			dialogView = new CustomDialogView(AkSDK.getInstance().getActivity().getApplicationContext(),
					AkSDK.getInstance().getActivity());
			dialogInfo.setCustomDialogView(dialogView);
			TextView tv_content = dialogView.getContentView();
			TextView tv_size = dialogView.getSizeView();
			DownloadProgressButton downloadButton = dialogView.getDownloadButton();
			ImageView closeView = dialogView.getCloseView();
			tv_content.setText(BaseActivity.mApkInfo.getContent());// 更新内容
			// Runs only on first creation, so the size and version are appended once. For example,
			// the prefix becomes prefix + "12.3 MB ( v1.2 )".
			tv_size.setText(tv_size.getText() + Formatter.formatFileSize(baseActivity,
					BaseActivity.mApkInfo.getApkSize()) + " ( v" + BaseActivity.mApkInfo.getVersion()+" )");// 更新大小和版本
			downloadButton.setShowBorder(false);
			downloadButton.setCurrentText("\u7039\u590e\ue5ca");
			downloadButton.setMaxProgress(100);
			downloadButton.setMinProgress(0);
			downloadButton.setProgress(0);
			setDialogClickListener(baseActivity, downloadButton, closeView);
		}
		// A reused view is still inside the previous dialog's layout and must be detached before
		// setView, since a View can have only one parent.
		ViewGroup parentViewGroup = (ViewGroup) dialogView.getParent();
		if (null != parentViewGroup) {
			parentViewGroup.removeAllViewsInLayout();
		}
		builder.setView(dialogView);// 给dialog添加一个自定义的view
		// With cancel disabled, leaving the dialog depends on the close icon's handler or on the
		// activity finishing.
		builder.setCancelable(false);// 点击周围不能取消
		AlertDialog dialog = builder.create();// 根据布局进行创建dialog
		SystemClock.sleep(10);// 系统等待

		return dialog;
	}

	/**
	 * @Description 设置dialog点击监听，其中包括点击关闭按钮和带有progress的按钮
	 * @param downloadButton
	 *            带有progress的按钮
	 * @param closeView
	 *            关闭的按钮
	 */
	private static void setDialogClickListener(final BaseActivity baseActivity,
			final DownloadProgressButton downloadButton, final ImageView closeView) {
		// dialog中按钮选项的监听
		downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's own state picks the action, so MainHandler and these clicks must
				// keep that state in step.
				int state = downloadButton.getState();// 按钮状态
				switch (state) {
				case BaseActivity.STATE_FAIL:
					// 立即更新
					if (BaseActivity.mApkInfo.getType() == 2) {
						baseActivity.openBrower(BaseActivity.mApkInfo.getUrl());
						return;
					}
					// If checkTargetFile returns true, nothing happens here. Otherwise the button
					// switches to STATE_DOWNLOAD before starting, so the next click pauses.
					if (!BaseActivity.iDownload.checkTargetFile()) {
						downloadButton.setState(BaseActivity.STATE_DOWNLOAD);
						downloadButton.setCurrentText("\u59dd\uff45\u6e6a\u5be4\u8679\u73db\u6769\u70b4\u5e34");
						downloadButton.setShowBorder(true);
						closeView.setVisibility(View.INVISIBLE);
						BaseActivity.isStart = true;
						BaseActivity.iDownload.startDownload();
					}

					break;
				case BaseActivity.STATE_DOWNLOAD:
					// 暂停下载
					closeView.setVisibility(View.VISIBLE);
					BaseActivity.iDownload.pauseDownload();
					break;
				case BaseActivity.STATE_PAUSE:
					// 继续下载
					// 网络为空提示
					if (Utils.getNetWorkState(baseActivity) == 0) {
						downloadButton.setState(BaseActivity.STATE_PAUSE);
						downloadButton.setCurrentText("\u7edb\u590a\u7ddf\u6769\u70b4\u5e34\u6d93\ufffd...");
						BaseActivity.isStart = true;
						break;
					}
					downloadButton.setCurrentText("\u59dd\uff45\u6e6a\u5be4\u8679\u73db\u6769\u70b4\u5e34");
					downloadButton.setState(BaseActivity.STATE_DOWNLOAD);
					closeView.setVisibility(View.INVISIBLE);
					BaseActivity.isStart = true;
					BaseActivity.iDownload.restartDownload();
					break;
				default:
					break;
				}
			}
		});

		closeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseActivity.isClose = true;
				// With updateType 2, closing sends the user to the home screen and ends the
				// process with System.exit instead of finishing the activity.
				if (BaseActivity.mApkInfo.getUpdateType() == 2) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					baseActivity.startActivity(intent);// 启动系统的主屏
					System.exit(0);// 结束整个APP
				} else {
					if (BaseActivity.mApkInfo.getType() == 1) {
						baseActivity.showMsg("\u9359\u6828\u79f7\u93c7\u5b58\u67ca");
					}
					// 非强制更新，点击关闭直接结束activity
					BaseActivity.iDownload.pauseDownload();// 暂停下载
					baseActivity.finish();// 结束当前的activity
				}

			}
		});
	}
}
