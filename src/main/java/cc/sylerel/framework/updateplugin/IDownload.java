/*
 * The commands the activity sends to the download binder, plus queries for its state and for a
 * finished file.
 */
package cc.sylerel.framework.updateplugin;

/**
 * @Description 下载接口，由DownloadService的binder实现
 */
interface IDownload {

	void setApkInfo(ApkInfo apkInfo);

	void startDownload();// 从头开始下载

	void restartDownload();// 从已下载的位置继续下载

	void pauseDownload();

	int getState();// BaseActivity.STATE_*

	boolean checkTargetFile();// 文件已完整时启动安装并返回true
}
