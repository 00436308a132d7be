/*
 * Static helpers for the update flow: parsing the server's upgrade reply, launching the package
 * installer for a downloaded file, and checking external storage.
 */
package com.android.travel.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtils {
	Context context;

	public UpdateUtils(Context context) {
		this.context = context;
	}

	/**
	 * Copies only result, url, tips and force, each as a string, and absent keys are simply
	 * missing from the map. If the text cannot be parsed as a JSON object, the exception is logged
	 * and an empty map is returned. This includes the empty reply BuyiUpdate produces on failure.
	 */
	public static HashMap<String, String> parseUpdate(String strJson) {
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(strJson);
			if (json.has("result")) {
				result.put("result", json.getString("result"));
			}
			if (json.has("url")) {
				result.put("url", json.getString("url"));
			}
			if (json.has("tips")) {
				result.put("tips", json.getString("tips"));
			}
			if (json.has("force")) {
				result.put("force", json.getString("force"));
			}
		} catch (JSONException e) {
			Log.i("UpdateUtils", e.getMessage());
		}
		return result;
	}

	public static void installApk(Context mContext, String filePath) {
		// 安装下载成功的apk文件
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because callers such as InstallReceiver start the activity from a
		// non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + filePath),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	/**
	 * 检测sd卡是否可用
	 */
	public static boolean sdIsExit() {
		String sdExit = Environment.getExternalStorageState();
		// Only the read-write mounted state counts; a card mounted read-only returns false.
		if (sdExit.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

}
