/*
 * Started service that downloads a file on its own thread into apkPath/apkName.apk and drives one
 * NotificationEx notification, under a fixed id, through progress, success or failure. DialogTools
 * starts it with the three extras read in onStartCommand, and the service stops itself once either
 * outcome is reported.
 */
package com.android.travel.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.travel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载新版本apk，并在通知栏显示进度
 */
public class BuyiDownloadServer extends Service {

	static final int NOTIFY_ID = 10086;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The extras are read on the main thread before the worker starts. START_NOT_STICKY means
		// the system does not restart the service with a null intent after killing it.
		final String apkPath = intent.getStringExtra("apkPath");
		final String url = intent.getStringExtra("url");
		final String apkName = intent.getStringExtra("apkName");
		new Thread() {
			public void run() {
				download(apkPath, url, apkName);
			}
		}.start();
		return START_NOT_STICKY;
	}

	void download(String apkPath, String url, String apkName) {
		NotificationEx notificationEx = new NotificationEx(this);
		File dir = new File(apkPath);
		dir.mkdirs();
		String fileName = new File(dir, apkName + ".apk").getPath();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			// A status other than 200 is thrown so that the catch block reports failure.
			if (conn.getResponseCode() != 200) {
				throw new Exception("http " + conn.getResponseCode());
			}
			// getContentLength returns -1 when the server omits the length, and progress then
			// stays at 0 percent.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(fileName);
			byte[] buffer = new byte[4096];
			int cur = 0, len, lastPercent = -1;
			notificationEx.notificationing(NOTIFY_ID, total, 0, apkName);
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				cur += len;
				// 每增加1%刷新一次进度
				int percent = total > 0 ? (int) ((long) cur * 100 / total) : 0;
				// The percentage is computed in long arithmetic because, for example, 30,000,000
				// bytes times 100 would overflow an int.
				if (percent != lastPercent) {
					lastPercent = percent;
					notificationEx.notificationing(NOTIFY_ID, total, cur, apkName);
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			notificationEx.notifySuccessed(NOTIFY_ID, R.drawable.stat_sysl_complete, fileName);
		} catch (Exception e) {
			notificationEx.notifyFailed(NOTIFY_ID, R.drawable.stat_sysl_complete, fileName, url);
		}
		stopSelf();
	}
}
