/*
 * Runs the in-app update flow end to end under Robolectric against the test server from the base
 * class. Starting the frame triggers an upgrade check, and confirmUpdate accepts the dialog it
 * shows. The tests then take the download service intent that the confirm queued and drive it with
 * download(). download() waits until the notification posted under NOTIFY_ID becomes auto-cancel.
 * Each test must call confirmUpdate before reading the next started service.
 */
package com.android.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.travel.update.BuyiDownloadServer;
import com.android.travel.update.BuyiUpdate;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import travel.stub.AppStart;

public class UpdateTest extends AppTestBase {
	/**
	 * The id the download service is expected to post under; notification() reads only this id, so
	 * a service using another id would make download() time out.
	 */
	static final int NOTIFY_ID = 10086;
	final Application app = RuntimeEnvironment.getApplication();

	/** Starts the app, waits for the update dialog and confirms it. */
	private void confirmUpdate(String sdState) throws Exception {
		// Set before startFrame so the confirm handler sees this state; MEDIA_REMOVED sends the
		// flow to the no-sdcard toast instead of starting a service.
		ShadowEnvironment.setExternalStorageState(sdState);
		startFrame();
		// Polled because the upgrade answer arrives from a background thread, so the dialog
		// appears some time after startFrame returns.
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppStart.texts(dialog.getWindow().getDecorView()).contains("资讯支持关键字搜索"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work the click posted, such as starting the service or
		// showing the toast, before the caller inspects the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the download service as the system would and waits for its final notification. */
	private Notification download(Intent service) throws Exception {
		// Robolectric does not run started services by itself, so the captured intent is fed to a
		// built service with flags 0 and start id 1.
		Robolectric.buildService(BuyiDownloadServer.class, service).create().startCommand(0, 1);
		// The auto-cancel flag is taken as the sign of the final notification, on success and on
		// failure alike.
		assertTrue(waitFor(() -> notification() != null
				&& (notification().flags & Notification.FLAG_AUTO_CANCEL) != 0));
		return notification();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(NOTIFY_ID);
	}

	private String texts(Notification n) {
		// Inflates the notification's RemoteViews against the application so its visible text can
		// be searched.
		return AppStart.texts(n.contentView.apply(app, null));
	}

	@Test
	public void confirmedUpdateDownloadsAndTapInstalls() throws Exception {
		confirmUpdate(Environment.MEDIA_MOUNTED);
		// getNextStartedService removes the intent from the queue, so each test reads the
		// confirm's intent only once.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BuyiDownloadServer.class.getName(), service.getComponent().getClassName());
		assertEquals(server.url() + "/download/travel.apk", service.getStringExtra("url"));
		Notification done = download(service);
		assertTrue(texts(done).contains("下载成功，点击安装"));
		File apk = new File(Environment.getExternalStorageDirectory(), "travel/旅游.apk");
		// A non-zero length shows the service wrote the served package to external storage.
		assertTrue(apk.length() > 0);

		done.contentIntent.send();
		// Idling lets the PendingIntent's activity start be recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertNull(notification());
	}

	@Test
	public void failedDownloadTapDownloadsAgain() throws Exception {
		confirmUpdate(Environment.MEDIA_MOUNTED);
		Intent service = shadowOf(app).getNextStartedService();
		// Stopping the server makes the download's connection fail, which should lead to the
		// failure notification.
		server.stop();
		Notification failed = download(service);
		assertTrue(texts(failed).contains("下载失败，点击重新下载"));

		failed.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent again = shadowOf(app).getNextStartedService();
		assertEquals(BuyiDownloadServer.class.getName(), again.getComponent().getClassName());
		// The retry must carry the same url and apkPath extras as the first request.
		assertEquals(service.getStringExtra("url"), again.getStringExtra("url"));
		assertEquals(service.getStringExtra("apkPath"), again.getStringExtra("apkPath"));
	}

	@Test
	public void withoutSdCardConfirmingToastsNoSdcard() throws Exception {
		confirmUpdate(Environment.MEDIA_REMOVED);
		assertEquals(app.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void noNewerVersionShowsNoDialog() throws Exception {
		// Sets the installed version to 2, and the test relies on the server's version not being
		// higher, so the upgrade answer reports no update.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		startFrame();
		// the upgrade request has been answered once BuyiUpdate's thread has ended
		assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(BuyiUpdate.class.getName()))));
		// Runs anything the finished thread posted to the main looper, so a late dialog would be
		// seen before asserting none.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
