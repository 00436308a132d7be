/*
 * Asks a server whether a newer app version exists and hands the raw reply back to the caller.
 * isUpdate starts a worker thread that runs requestUpdate. It then posts the reply string through
 * a Handler, so UpdateCallBack.updateSuccess runs on the thread that called isUpdate.
 */
package com.android.travel.update;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.travel.interfaces.UpdateCallBack;
import com.android.travel.utils.NetWorkUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class BuyiUpdate {

	/**
	 * 检测软件是否需要升级
	 * 
	 * @param versioncode
	 *            当前版本号
	 * @param callback
	 *            升级回调接口
	 */
	public static void isUpdate(final int versioncode,
			final UpdateCallBack callback) {
		final String url = "http://203.0.113.10/api/app/app/upgrade?app_id=36&from=android&version="
				+ versioncode;
		// The no-argument Handler binds to the calling thread's Looper, so isUpdate must be called
		// from a thread that has one, such as the main thread; the callback then runs there.
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				String res = (String) msg.obj;
				// res is the empty string when the request failed or did not return status 200, so
				// a receiver must treat empty as no answer.
				callback.updateSuccess(res);
			};
		};
		new Thread() {
			public void run() {
				String res = requestUpdate(url);
				Message msg = handler.obtainMessage(1, res);
				handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Performs a blocking GET with 10-second connect and read timeouts and returns the body only
	 * for status 200; any other status or any caught exception yields the empty string.
	 */
	private static String requestUpdate(String url) {
		String res = "";
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(NetWorkUtils.serverUrl(url));
		try {
			request.getParams().setIntParameter(
					HttpConnectionParams.SO_TIMEOUT, 10 * 1000);
			request.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 10 * 1000);
			HttpResponse response = httpClient.execute(request);
			if (response != null
					&& response.getStatusLine().getStatusCode() == 200) {
				res = EntityUtils.toString(response.getEntity());
			}
		} catch (ClientProtocolException e) {
			Log.i("Update", "ClientProtocolException: " + e.getMessage());
		} catch (IOException e) {
			Log.e("download", "IoException : " + e.getMessage());
		} catch (Exception e) {
			Log.e("update", "UnknownHostException : " + e.getMessage());
		} finally {
			// Each call builds its own client, so shutting down its connection manager here
			// releases the connections on every path, including after an exception.
			httpClient.getConnectionManager().shutdown();
		}
		return res;
	}

}
