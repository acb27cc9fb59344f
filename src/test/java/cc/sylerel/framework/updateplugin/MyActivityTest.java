/*
 * Drives the plug-in end to end under Robolectric. Each test starts MyActivity through HostExample
 * as the host would, clicks the dialog's views and checks button text, button state, toasts and
 * started intents. A local HttpServer serves a fixed 100000-byte body in 10000-byte chunks and
 * records each Range header. It can slow down or drop a response, so pause, resume and network
 * loss happen on demand. Download messages land on the main looper, so tests idle it while
 * polling. Static state is reset before each test, and any running transfer is paused after it.
 */
package cc.sylerel.framework.updateplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * What the plug-in does, each part started as the host starts MyActivity, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
	/**
	 * Expected button texts, compared as whole strings against what the dialog shows.
	 */
	private static final String INSTALL = "\u7039\u590e\ue5ca";
	private static final String PAUSED = "\u93c6\u509a\u4ee0";
	private static final String WAITING = "\u7edb\u590a\u7ddf\u6769\u70b4\u5e34\u6d93\ufffd...";
	private static final String REDOWNLOAD = "\u95b2\u5d86\u67ca\u6d93\u5b2d\u6d47";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled from a fixed seed in setUp, so every run serves the same bytes in ten 10000-byte
	 * chunks.
	 */
	private final byte[] apk = new byte[100000];
	/**
	 * Thread-safe because the server thread appends while the test thread reads. A request without
	 * Range is recorded as "null".
	 */
	private final List<String> ranges = new CopyOnWriteArrayList<>();// each request's Range header
	/**
	 * Reset after it fires, so only the first response is cut and the retry completes. A value of
	 * 50000 sends five chunks before the drop.
	 */
	private volatile int breakAt = Integer.MAX_VALUE;// the first response breaks off here
	private volatile int delay;// ms between 10 kB chunks
	private HttpServer server;
	private ActivityController<MyActivity> controller;

	@Before
	public void setUp() throws IOException {
		// Static fields outlive each activity, so they are reset here or one test's dialog and
		// binder would leak into the next.
		new Random(1).nextBytes(apk);
		DialogManager.dialogInfo = null;
		BaseActivity.count = 1;
		BaseActivity.isStart = false;
		BaseActivity.iDownload = null;
		HostExample.host();
		// Port 0 lets the system pick a free port, which start reads back into the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	@After
	public void tearDown() {
		if (BaseActivity.iDownload != null) {// no transfer of this test goes on into the next
			BaseActivity.iDownload.pauseDownload();
			// Runs the pause message and any messages queued before it.
			shadowOf(Looper.getMainLooper()).idle();
		}
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		// Every request is recorded, including ones answered 404, so ranges.size() counts
		// attempts.
		ranges.add(String.valueOf(range));
		if (!exchange.getRequestURI().getPath().equals("/app.apk")) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		// Strips every non-digit, so "bytes=50000-" gives 50000.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		// A length of 0 means a chunked body with no Content-Length. 206 is sent only when Range
		// was asked for.
		exchange.sendResponseHeaders(range == null ? 200 : 206, 0);
		OutputStream out = exchange.getResponseBody();
		for (int i = from; i < apk.length; i += 10000) {
			if (i >= breakAt) {
				breakAt = Integer.MAX_VALUE;
				throw new IOException("broken off");// the server drops the connection
			}
			out.write(apk, i, Math.min(10000, apk.length - i));
			out.flush();
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// An interrupted sleep ends the response without closing the exchange.
				return;
			}
		}
		exchange.close();
	}

	private MyActivity start(int updateType, int type, String path, long size, String version) {
		ApkInfo info = new ApkInfo(updateType, type, "http://127.0.0.1:" + server.getAddress().getPort() + path,
				"What is new", size, version);
		controller = HostExample.start(info);
		return controller.get();
	}

	private MyActivity start(int updateType, int type) {
		// Defaults to the full body size and version 2.0, which differs from the version
		// equalsVersion matches, as sameVersionFinishesWithoutDialog uses 1.0 for that.
		return start(updateType, type, "/app.apk", apk.length, "2.0");
	}

	private DownloadProgressButton button() {
		return DialogManager.dialogInfo.getCustomDialogView().getDownloadButton();
	}

	private int closeVisibility() {
		return DialogManager.dialogInfo.getCustomDialogView().getCloseView().getVisibility();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each time so
		// the worker's posted messages are handled before the next check.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private boolean installShown() {// STATE_COMPLETE with success, on update type 2
		return button().getState() == BaseActivity.STATE_FAIL && INSTALL.equals(button().getText().toString());
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type clears the active network, so Utils.getNetWorkState returns 0. Any other
		// value gives a connected network of that type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private Intent nextStarted() {
		// Each call takes the next started activity off the queue, so two calls see two different
		// starts.
		return shadowOf(app).getNextStartedActivity();
	}

	private void assertInstallerStarted() {
		Intent installer = nextStarted();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		// Matches the intent built by DownloadService.install.
		assertEquals(Uri.fromFile(Constant.TEMP_FILE), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void opensDialogWithUpdateAndKeepsTempFileName() {
		start(1, 1, "/app.apk", 123456, "2.0");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		CustomDialogView view = DialogManager.dialogInfo.getCustomDialogView();
		assertEquals("What is new", view.getContentView().getText().toString());
		// The size line ends with the formatted byte count and the version in parentheses.
		assertTrue(view.getSizeView().getText().toString().endsWith(Formatter.formatFileSize(app, 123456) + " ( v2.0 )"));
		assertEquals(INSTALL, button().getText().toString());
		assertEquals(View.VISIBLE, closeVisibility());
		// The temp file's name is stored under "tempFile". After destroy and a second start, the
		// same name is reused rather than a new one made.
		String tempFile = Utils.getSharePreValue(app, "tempFile");
		assertEquals(tempFile, Constant.TEMP_FILE.getName());
		controller.destroy();
		start(1, 1);
		assertEquals(tempFile, Constant.TEMP_FILE.getName());
	}

	@Test
	public void sameVersionFinishesWithoutDialog() {
		MyActivity activity = start(1, 1, "/app.apk", apk.length, "1.0");
		assertTrue(activity.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		controller.destroy();
	}

	@Test
	public void clickDownloadsWithPercentOnButton() throws Exception {
		// A delay of 50 ms per chunk stretches the transfer to about half a second, long enough to
		// see a percent and the hidden close view.
		delay = 50;
		start(2, 1);
		button().performClick();
		assertEquals(View.INVISIBLE, closeVisibility());
		await(() -> button().getText().toString().endsWith("%"));
		assertEquals(BaseActivity.STATE_DOWNLOAD, button().getState());
		await(this::installShown);
		assertArrayEquals(apk, Files.readAllBytes(Constant.TEMP_FILE.toPath()));
	}

	@Test
	public void installsThenFinishesOrInstallsAgainOnClick() throws Exception {
		start(2, 1);
		button().performClick();
		await(this::installShown);
		assertInstallerStarted();
		button().performClick();
		assertInstallerStarted();
		// The second click reinstalls from the existing file and sends no new request.
		assertEquals(1, ranges.size());
		controller.destroy();

		// The file is deleted and the dialog info reset, so the second run downloads again with a
		// freshly built dialog view. On update type 1, installing finishes the activity.
		assertTrue(Constant.TEMP_FILE.delete());
		DialogManager.dialogInfo = null;
		MyActivity activity = start(1, 1);
		button().performClick();
		await(activity::isFinishing);
		assertInstallerStarted();
	}

	@Test
	public void pauseThenResumeWithRange() throws Exception {
		// Slow chunks let the second click land mid-transfer, so the paused length falls strictly
		// between 0 and the full size.
		delay = 100;
		start(2, 1);
		button().performClick();
		await(() -> button().getText().toString().endsWith("%"));
		button().performClick();
		await(() -> button().getState() == BaseActivity.STATE_PAUSE);
		assertEquals(PAUSED, button().getText().toString());
		assertEquals(View.VISIBLE, closeVisibility());
		long paused = Constant.TEMP_FILE.length();
		assertTrue(paused > 0 && paused < apk.length);

		delay = 0;
		button().performClick();
		await(this::installShown);
		// The resumed request asks for bytes from exactly the paused file length.
		assertEquals("bytes=" + paused + "-", ranges.get(1));
		assertArrayEquals(apk, Files.readAllBytes(Constant.TEMP_FILE.toPath()));
	}

	@Test
	public void resumeWithoutNetworkWaits() throws Exception {
		delay = 100;
		start(2, 1);
		button().performClick();
		button().performClick();
		await(() -> button().getState() == BaseActivity.STATE_PAUSE);
		network(-1);
		button().performClick();
		assertEquals(WAITING, button().getText().toString());
		// Resuming with no network shows the waiting text and sends no second request.
		assertEquals(1, ranges.size());
	}

	@Test
	public void failureShowsRedownloadAndClickRetries() throws Exception {
		// The 404 path makes the first attempt fail. The second click must send a new request.
		start(1, 1, "/missing.apk", apk.length, "2.0");
		button().performClick();
		await(() -> REDOWNLOAD.equals(button().getText().toString()));
		assertEquals(View.VISIBLE, closeVisibility());
		button().performClick();
		await(() -> ranges.size() == 2);
	}

	@Test
	public void forcedUpdateRetriesOnceThenOpensWebsite() throws Exception {
		// Because the expected size is one byte more than the body, every complete transfer fails
		// the length check. Update type 2 retries once by itself, making two requests, then opens
		// the web page address.
		start(2, 1, "/app.apk", apk.length + 1, "2.0");// the server sends the wrong size
		button().performClick();
		await(() -> REDOWNLOAD.equals(button().getText().toString()));
		assertEquals(2, ranges.size());
		assertEquals("http://127.0.0.1/website", nextStarted().getDataString());
	}

	@Test
	public void lossWithoutNetworkWaitsAndBroadcastResumes() throws Exception {
		// The connection drops after 50000 bytes while no network is active. The client treats the
		// drop as a network loss, leaving the binder in STATE_NETWORK and the button waiting.
		breakAt = 50000;
		network(-1);
		start(2, 1);
		button().performClick();
		await(() -> WAITING.equals(button().getText().toString()));
		assertEquals(View.VISIBLE, closeVisibility());
		assertEquals("\u5bb8\u53c9\u67c7\u5bee\ufffd\u7f03\u6220\u7cb6", ShadowToast.getTextOfLatestToast());
		assertEquals(BaseActivity.STATE_NETWORK, BaseActivity.iDownload.getState());

		network(ConnectivityManager.TYPE_WIFI);
		// The connectivity broadcast reaches NetworkReceiver, whose message resumes from the 50000
		// bytes already in the file.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(this::installShown);
		assertEquals("bytes=50000-", ranges.get(1));
		assertArrayEquals(apk, Files.readAllBytes(Constant.TEMP_FILE.toPath()));
	}

	@Test
	public void lossOnMobileDataResumesAfterTimer() throws Exception {
		breakAt = 50000;
		// On mobile data the same drop resumes without any broadcast, so the second of the two
		// requests is started by the activity's own timer.
		network(ConnectivityManager.TYPE_MOBILE);
		start(2, 1);
		button().performClick();
		await(this::installShown);
		assertEquals(2, ranges.size());
		assertEquals("\u59dd\uff45\u6e6a\u6d63\u8de8\u6564\u93c1\u7248\u5d41\u7f03\u6220\u7cb6\u6d93\u5b2d\u6d47\u9286\ufffd",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void browserUpdateOpensUrl() {
		// Type 2 opens the URL in a browser intent and makes no HTTP request.
		start(1, 2);
		button().performClick();
		assertEquals(BaseActivity.mApkInfo.getUrl(), nextStarted().getDataString());
		assertTrue(ranges.isEmpty());
	}

	@Test
	public void closePausesAndFinishes() {
		// On update type 1, closing finishes the activity and leaves the binder in the pause
		// state.
		MyActivity activity = start(1, 1);
		DialogManager.dialogInfo.getCustomDialogView().getCloseView().performClick();
		assertTrue(activity.isFinishing());
		assertEquals("\u9359\u6828\u79f7\u93c7\u5b58\u67ca", ShadowToast.getTextOfLatestToast());
		assertEquals(BaseActivity.STATE_PAUSE, BaseActivity.iDownload.getState());
	}

	@Test
	public void forcedCloseGoesHomeAndExits() {
		start(2, 1);
		SecurityManager previous = System.getSecurityManager();
		// Turns System.exit into an exception so the test JVM survives. The empty checkPermission
		// allows every other action, including restoring the previous manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			DialogManager.dialogInfo.getCustomDialogView().getCloseView().performClick();
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
		// Before exiting, the forced close starts the home screen.
		assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void destroyReleases() {
		start(1, 1);
		BaseActivity.MyServiceConnection connection = BaseActivity.sc;
		BaseActivity.MainHandler handler = BaseActivity.mainHandler;
		controller.destroy();
		// The late message then finds no activity and must be dropped without showing the dialog
		// again.
		handler.activityRef.clear();// the closed activity is collected, then a late message arrives
		handler.obtainMessage(BaseActivity.STATE_COMPLETE, true).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Destroy clears the static handler, unregisters the receiver and unbinds the exact
		// connection object that was bound.
		assertNull(BaseActivity.mainHandler);
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
	}
}
