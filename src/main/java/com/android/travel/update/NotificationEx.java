/*
 * Shows download progress, failure and success in the status bar with custom layouts, all under
 * one caller-chosen notification id. notificationing builds the ongoing progress notification on
 * its first call and afterwards only updates its bar. notifyFailed and notifySuccessed post a new
 * dismissible notification under the same id, replacing the progress one. Tapping it broadcasts
 * the fail or success action that InstallReceiver handles.
 */
package com.android.travel.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.android.travel.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationEx {
	Context mContext;
	/**
	 * The progress notification is cached across notificationing calls so one object is reused and
	 * re-posted, which makes one NotificationEx instance track one download.
	 */
	Notification notification;
	Notification notify;
	
	NotificationManager notifyM;
	
	public NotificationEx(Context context) {
		this.mContext = context;
		this.notifyM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
	}
	
	public void notificationing(int notifyId,int totalSize,int cur,String apkName){
		if (notification == null) {
			notification = new Notification(R.drawable.stat_sys_download,"正在下载"+apkName,System.currentTimeMillis());
			notification.icon=R.drawable.stat_sys_download;
			// 下载中的通知不可清除
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.when = System.currentTimeMillis();
			
			// 创建通知的布局文件
			notification.contentView = new RemoteViews(mContext.getPackageName(),R.layout.notifying);
			if (TextUtils.isEmpty(apkName)) {
				notification.contentView.setTextViewText(R.id.notifyId, "正在下载"+mContext.getText(R.string.app_name));
			}else{
				notification.contentView.setTextViewText(R.id.notifyId, "正在下载"+apkName);
			}
			// The empty Intent only gives the notification a tap target; notifyId as request code
			// keeps it apart from other notifications' pending intents.
			PendingIntent pending = PendingIntent.getActivity(mContext, notifyId, new Intent(), 0);
			notification.contentIntent = pending;
		}
		// With totalSize 0 or less the bar is indeterminate; with totalSize 200 and cur 50 it
		// shows a quarter full. Posting under the same notifyId updates the existing entry instead
		// of adding another.
		notification.contentView.setProgressBar(R.id.notifyBar, totalSize,cur, totalSize<=0?true:false);
		notifyM.notify(notifyId, notification);
	}
	
	public void notifyFailed(int notifyId,int showIcon,String fileName,String url){
		// Keeps the text after the last slash, so /sdcard/travel/app.apk shows as app.apk; with no
		// slash lastIndexOf gives -1 and the whole name is kept.
		String apkName = fileName.substring(fileName.lastIndexOf("/") + 1);
		// hh is the 12-hour field, so 14:05:09 prints as 02:05:09, with no AM/PM marker.
		java.text.DateFormat formatter = new SimpleDateFormat("hh:mm:ss");
		String time = formatter.format(new Date());
		Notification notification = new Notification(R.drawable.stat_sysl_complete,"下载失败",System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notifyed);
		notification.contentView.setImageViewResource(R.id.notifyLog, showIcon);
		notification.contentView.setTextViewText(R.id.notifyMessage, "下载失败，点击重新下载");
		notification.contentView.setTextViewText(R.id.notifyTitle, apkName);
		notification.contentView.setTextViewText(R.id.notifyTime, time);

		// 点击通知后发送的广播
		Intent intent = new Intent("com.android.travel.install.download.fail");
		// InstallReceiver reads url from this extra to restart the download.
		intent.putExtra("url", url);
		intent.putExtra("notifyId", notifyId);
		PendingIntent pending = PendingIntent.getBroadcast(mContext, notifyId,
				intent, 0);
		notification.contentIntent = pending;
		notifyM.notify(notifyId, notification);
	}
	
	public void notifySuccessed(int notifyId,int showIcon,String fileName) {
		String apkName = fileName.substring(fileName.lastIndexOf("/") + 1);
		java.text.DateFormat formatter = new SimpleDateFormat("hh:mm:ss");
		String time = formatter.format(new Date());
		Notification notification = new Notification(R.drawable.stat_sysl_complete,"下载成功",System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notifyed);
		
		notification.contentView.setImageViewResource(R.id.notifyLog, showIcon);
		notification.contentView.setTextViewText(R.id.notifyMessage, "下载成功，点击安装");
		notification.contentView.setTextViewText(R.id.notifyTitle, apkName);
		notification.contentView.setTextViewText(R.id.notifyTime, time);

		// 点击通知后发送的广播
		Intent intent = new Intent("com.android.travel.install.download.success");
		// The full path is passed so InstallReceiver can hand it to UpdateUtils.installApk, while
		// the title shows only the last segment.
		intent.putExtra("fileName", fileName);
		intent.putExtra("notifyId", notifyId);
		PendingIntent pending = PendingIntent.getBroadcast(mContext, notifyId,
				intent, 0);
		notification.contentIntent = pending;
		notifyM.notify(notifyId, notification);
	}
}
