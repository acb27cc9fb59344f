/*
 * Runs the APK download on a worker thread, streaming the URL into Constant.TEMP_FILE and
 * launching the package installer once the file has the expected size. The activity drives it
 * through the IDownload binder. Progress, pause, failure and completion go back as messages to
 * BaseActivity.mainHandler, with what set to a STATE_* value and the percent or success flag in
 * arg1 or obj. The binder's state field is shared by the calling thread and the worker, and it
 * decides whether a broken connection counts as a pause or a network loss.
 */
package cc.sylerel.framework.updateplugin;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @Description 下载APK的service，通过binder（IDownload）接收命令，通过BaseActivity.mainHandler通知下载状态
 */
public class DownloadService extends Service {

	/**
	 * One binder per service instance, so every bound client sees the same download state.
	 */
	private final DownloadBinder mBinder = new DownloadBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * @Description 发送消息给MainHandler，activity销毁后mainHandler为null
	 */
	private static void send(int what, int arg1, Object obj) {
		// Read once into a local so the null check and the send use the same handler even if the
		// field is cleared in between.
		Handler handler = BaseActivity.mainHandler;
		if (handler != null) {
			handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
		}
	}

	/**
	 * An inner class, so install can call the enclosing service's startActivity.
	 */
	class DownloadBinder extends Binder implements IDownload {

		private ApkInfo mApkInfo;
		/**
		 * Volatile because it is written by binder callers and read by the worker's loop on
		 * another thread.
		 */
		private volatile int mState = BaseActivity.STATE_FAIL;
		private volatile HttpURLConnection mConnection;
		private Thread mThread;// 下载线程

		@Override
		public void setApkInfo(ApkInfo apkInfo) {
			mApkInfo = apkInfo;
		}

		@Override
		public void startDownload() {
			download(false);
		}

		@Override
		public void restartDownload() {
			download(true);
		}

		@Override
		public void pauseDownload() {
			// Set before disconnecting, so the IOException that the disconnect causes in the
			// worker is not reported as a failure.
			mState = BaseActivity.STATE_PAUSE;
			HttpURLConnection connection = mConnection;
			if (connection != null) {
				connection.disconnect();
			}
			try {// 等下载线程停止，文件长度即为已下载的位置
				if (mThread != null) {
					mThread.join();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Posted after join, so this message comes after every percent message the worker
			// sent.
			send(BaseActivity.STATE_PAUSE, 0, null);
		}

		@Override
		public int getState() {
			return mState;
		}

		@Override
		public boolean checkTargetFile() {
			// Needs TEMP_FILE set and setApkInfo called first. A partial or over-long file returns
			// false without installing.
			if (Constant.TEMP_FILE.length() != mApkInfo.getApkSize()) {
				return false;
			}
			install();
			return true;
		}

		private void download(final boolean resume) {
			// Set before the thread starts, so the read loop's state check passes on its first
			// pass.
			mState = BaseActivity.STATE_DOWNLOAD;
			mThread = new Thread(new Runnable() {

				@Override
				public void run() {
					transfer(resume);
				}
			});
			mThread.start();
		}

		/**
		 * @Description 下载到Constant.TEMP_FILE，resume时用Range从文件长度处继续
		 */
		private void transfer(boolean resume) {
			File file = Constant.TEMP_FILE;
			long size = mApkInfo.getApkSize();
			// When resume is false, done is 0, so the file is opened without append and truncated.
			long done = resume ? file.length() : 0;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(mApkInfo.getUrl()).openConnection();
				mConnection = connection;
				if (done > 0) {
					connection.setRequestProperty("Range", "bytes=" + done + "-");
				}
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
					complete(false);
					return;
				}
				if (code == HttpURLConnection.HTTP_OK) {// 服务器发送整个文件，从头写入
					done = 0;
				}
				// Appends only when a 206 arrives for a nonzero offset. Otherwise writing starts
				// at byte 0.
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, done > 0)) {
					byte[] buffer = new byte[8192];
					int len;
					int percent = -1;
					while (mState == BaseActivity.STATE_DOWNLOAD && (len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						done += len;
						// Counts bytes from before a resume. With size 100000 and done at 50000,
						// one 8192-byte read gives 58. A message goes out only when this
						// whole-number percent changes.
						int newPercent = (int) (done * 100 / size);
						if (percent != newPercent) {
							percent = newPercent;
							send(BaseActivity.STATE_DOWNLOAD, percent, null);
						}
					}
				}
				// After a pause the state is PAUSE, so nothing is reported here because
				// pauseDownload reports it.
				if (mState == BaseActivity.STATE_DOWNLOAD) {
					complete(file.length() == size);
				}
			} catch (IOException e) {
				if (mState == BaseActivity.STATE_DOWNLOAD) {// 暂停引起的中断不算失败
					// The binder state becomes STATE_NETWORK while the posted message carries
					// STATE_FAIL.
					mState = BaseActivity.STATE_NETWORK;
					send(BaseActivity.STATE_FAIL, 0, null);
				}
			}
		}

		private void complete(boolean success) {
			mState = success ? BaseActivity.STATE_COMPLETE : BaseActivity.STATE_FAIL;
			if (success) {
				install();
			}
			// Both outcomes post STATE_COMPLETE, with a Boolean success flag as obj. The installer
			// is launched before the message.
			send(BaseActivity.STATE_COMPLETE, 0, success);
		}

		/**
		 * @Description 启动系统安装程序
		 */
		private void install() {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(Constant.TEMP_FILE), "application/vnd.android.package-archive");
			// Needed because startActivity is called on the service context rather than an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
}
