/*
 * Static helpers for app screens: reading the stored "login" flag, checking for a connected active
 * network, hiding the soft keyboard, converting dp to pixels and passing the SD card check on to
 * UpdateUtils.
 */
package com.android.travel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.InputMethodManager;

import com.android.travel.update.UpdateUtils;

public class Utils {

	/**
	 * 是否已登录
	 */
	public static boolean checkLogin(SharedPreferences preference) {
		// A preferences file without the key counts as signed out.
		return preference.getBoolean("login", false);
	}

	/**
	 * 检测网络是否可用
	 */
	public static boolean isNetWrokAvaible(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null result means there is no active network at all, so it is tested before
		// isConnected.
		return info != null && info.isConnected();
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideInputMethod(Activity act) {
		InputMethodManager imm = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(act.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 10 dp at
		// density 1.5 gives 15.5, cast to 15; 3 dp at 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 检测sd卡是否可用
	 */
	public static boolean checkSDState() {
		return UpdateUtils.sdIsExit();
	}
}
