package cc.sylerel.framework.updateplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import cc.sylerel.openapi.AkSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: the host's part under Robolectric. It hands AkSDK its activity, registers DownloadService's
 * binder for bindService as Android would, starts MyActivity with an ApkInfo from -D properties and prints the dialog.
 * Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	static void host() {
		Application app = RuntimeEnvironment.getApplication();
		AkSDK.getInstance().setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		IBinder binder = Robolectric.buildService(DownloadService.class).create().get().onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), binder);
	}

	static ActivityController<MyActivity> start(ApkInfo apkInfo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyActivity.class).putExtra("apkInfo", apkInfo);
		return Robolectric.buildActivity(MyActivity.class, intent).setup();
	}

	@Test
	public void run() {
		host();
		start(new ApkInfo(Integer.getInteger("updateType", 1), Integer.getInteger("type", 1),
				System.getProperty("url", "http://127.0.0.1:8000/app.apk"), System.getProperty("content", "Bug fixes"),
				Long.getLong("size", 1048576), System.getProperty("version", "2.0")));
		CustomDialogView view = DialogManager.dialogInfo.getCustomDialogView();
		System.out.println(view.getTitleView().getText());
		System.out.println(view.getContentView().getText());
		System.out.println(view.getSizeView().getText());
		System.out.println("[" + view.getDownloadButton().getText() + "]");
	}
}
