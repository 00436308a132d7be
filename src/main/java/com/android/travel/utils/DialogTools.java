package com.android.travel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;

import com.android.travel.R;
import com.android.travel.update.BuyiDownloadServer;
import com.android.travel.update.UpdateUtils;

import java.util.HashMap;

/**
 * Does nothing unless the parsed "result" field is exactly "true". Confirming starts
 * BuyiDownloadServer, targeting a travel folder on external storage, or sends 11122 to the
 * caller's handler when checkSDState is false. For a forced upgrade the dialog cannot be
 * cancelled, and choosing cancel finishes the activity.
 */
public class DialogTools {

	/**
	 * 显示升级对话框
	 */
	public void showUpdateDialog(final Activity act, String upgradeJson, final Handler handler) {
		HashMap<String, String> map = UpdateUtils.parseUpdate(upgradeJson);
		if (!"true".equals(map.get("result"))) {
			return;
		}
		final String url = map.get("url");
		// Any force value other than exactly "true" makes a normal, skippable upgrade.
		final boolean force = "true".equals(map.get("force"));
		AlertDialog.Builder alert = new AlertDialog.Builder(act);
		alert.setTitle(R.string.system_tip);
		alert.setMessage(map.get("tips"));
		alert.setCancelable(!force);
		alert.setPositiveButton(R.string.sure_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Utils.checkSDState()) {
					Intent intent = new Intent(act, BuyiDownloadServer.class);
					intent.putExtra("apkPath", Environment.getExternalStorageDirectory().getPath() + "/travel");
					intent.putExtra("url", url);
					// The app name becomes the downloaded file's name, with .apk appended by the
					// service.
					intent.putExtra("apkName", act.getString(R.string.app_name));
					act.startService(intent);
				} else {
					handler.sendEmptyMessage(11122);
				}
			}
		});
		alert.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 强制升级时取消则退出程序
				if (force) {
					act.finish();
				}
			}
		});
		alert.create().show();
	}
}
