/*
 * Only a 200 response whose body is read in full counts as success, and it is decoded as UTF-8.
 * Timeouts, other statuses and exceptions all end in onCallbackFailed. A non-null entity turns the
 * request into a POST.
 */
package com.android.travel.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.travel.interfaces.OnDataCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 联网工具类：每个请求一个线程，回调在该线程上执行（requestMoreDoGet的回调在主线程）
 */
public class NetWorkUtils {
	OnDataCallBack callBack;
	/**
	 * Generation counter that startNewList increments and that requestMoreDoGet captures for each
	 * request.
	 */
	int listTimes;
	Handler mainHandler = new Handler(Looper.getMainLooper());

	public NetWorkUtils(Context context, OnDataCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * 设置了系统属性 travel.server 时，用它替换url的协议和主机
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("travel.server");
		if (server == null) {
			return url;
		}
		// The path starts at the first '/' after "://", so scheme, host and port are replaced
		// while the path and query are kept. A URL with no path maps to the server value alone.
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return path < 0 ? server : server + url.substring(path);
	}

	public void requestDoGet(String url, int id) {
		request(url, null, callBack, id);
	}

	/**
	 * 换了列表（如分类）：此前用requestMoreDoGet请求、还没回来的下一页不再回调
	 */
	public void startNewList() {
		listTimes++;
	}

	/**
	 * 与requestDoGet相同，但回调在主线程进行，此前调用过startNewList时丢弃结果
	 */
	public void requestMoreDoGet(String url, int id) {
		// Example: page 2 is requested while listTimes is 3, the user switches category so it
		// becomes 4, and page 2's result is then dropped on the main thread. The comparison
		// happens in the posted Runnable, so startNewList takes effect until the moment of
		// delivery.
		final int times = listTimes;
		request(url, null, new OnDataCallBack() {
			public void onCallbackSuccessed(final int callBackId, final String result) {
				mainHandler.post(new Runnable() {
					public void run() {
						if (times == listTimes)
							callBack.onCallbackSuccessed(callBackId, result);
					}
				});
			}

			public void onCallbackFailed(final int callBackId) {
				mainHandler.post(new Runnable() {
					public void run() {
						if (times == listTimes)
							callBack.onCallbackFailed(callBackId);
					}
				});
			}
		}, id);
	}

	public void requestDoPost(String url, int id, ArrayList<NameValuePair> params) {
		request(url, new UrlEncodedFormEntity(params, Consts.UTF_8), callBack, id);
	}

	/**
	 * 以multipart提交表单，hasFile时附带文件 fileKey
	 */
	public void upload(Context context, boolean hasFile, String url, String filePath,
			String fileKey, String fileType, boolean isPost,
			ArrayList<NameValuePair> params, OnDataCallBack callBack, int id) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (NameValuePair pair : params) {
			// Each text part is declared UTF-8 so that non-ASCII values arrive intact.
			builder.addTextBody(pair.getName(), pair.getValue(),
					ContentType.create("text/plain", Consts.UTF_8));
		}
		if (hasFile) {
			builder.addBinaryBody(fileKey, new File(filePath));
		}
		request(url, builder.build(), callBack, id);
	}

	private void request(final String url, final HttpEntity entity,
			final OnDataCallBack callBack, final int id) {
		new Thread() {
			public void run() {
				String result = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(10 * 1000);
					if (entity != null) {
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						// The entity supplies its own content type, which for multipart includes
						// the boundary.
						conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
						entity.writeTo(conn.getOutputStream());
					}
					if (conn.getResponseCode() == 200) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						int len;
						while ((len = in.read(buffer)) != -1) {
							body.write(buffer, 0, len);
						}
						in.close();
						result = body.toString("UTF-8");
					}
					conn.disconnect();
				} catch (Exception e) {
					Log.e("NetWorkUtils", url + " : " + e.getMessage());
				}
				// result is still null after any exception or non-200 status, so exactly one
				// callback runs per request, on this thread.
				if (result != null) {
					callBack.onCallbackSuccessed(id, result);
				} else {
					callBack.onCallbackFailed(id);
				}
			}
		}.start();
	}
}
