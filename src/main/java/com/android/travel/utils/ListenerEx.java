/*
 * Each listener opens a share-target chooser and posts message 11118 to the given handler when a
 * target is picked. items and positions are parallel arrays, so the label at index i sends
 * positions[i]; for example, picking the third label sends 6.
 */
package com.android.travel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

/**
 * 分享按钮监听：选择分享平台后向Handler发送11118
 */
public class ListenerEx {

	Activity instance;
	String[] items = { "新浪微博", "腾讯微博", "QQ空间" };
	// 各平台在详情页shareWeibo中对应的编号
	int[] positions = { 1, 2, 6 };

	public ListenerEx(Activity act) {
		this.instance = act;
	}

	public View.OnClickListener createListener(final Handler handler) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(instance).setTitle("分享到")
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								handler.sendMessage(handler.obtainMessage(11118, Integer.valueOf(positions[which])));
							}
						}).setNegativeButton("取消", null).create().show();
			}
		};
	}
}
