/*
 * Handles the two broadcasts sent when the user taps a finished-download notification built by
 * NotificationEx. On success it starts the package installer for the downloaded file and removes
 * the notification. On failure it restarts BuyiDownloadServer for the same URL if the network is
 * available, or shows a no-network toast.
 */
package com.android.travel.update;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.utils.Utils;

public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.android.travel.install.download.success".equals(intent.getAction())) {
			// A missing extra defaults to 0, so cancel would then target notification id 0.
			int notifyId = intent.getIntExtra("notifyId", 0);
			String fileName = intent.getStringExtra("fileName");
			UpdateUtils.installApk(context, fileName);
			NotificationManager notifyM = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyM.cancel(notifyId);
		} else if ("com.android.travel.install.download.fail"
				.equals(intent.getAction())) {
			if (Utils.isNetWrokAvaible(context)) {
				String apkUrl = intent.getStringExtra("url");
				// The retry saves into a travel folder on external storage and names the download
				// after the app.
				String apkPath = Environment.getExternalStorageDirectory()
						.getPath() + "/travel";
				Intent repeatIntent = new Intent(context,
						BuyiDownloadServer.class);
				repeatIntent.putExtra("apkPath", apkPath);
				repeatIntent.putExtra("url", apkUrl);
				repeatIntent.putExtra("apkName",
						context.getString(R.string.app_name));
				context.startService(repeatIntent);
			} else {
				Toast.makeText(context, context.getString(R.string.no_net),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
