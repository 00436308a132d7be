/*
 * Logs a user in through QQ or Sina Weibo and reports back with a result code chosen from the
 * "type" extra. The QQ path runs in steps through the handler. The Tencent login listener stores
 * openid and the access token and sends 11114, which requests the simple user info.
 * BaseApiListener then sends the nickname as 11115, which calls bindQq, and the network callback
 * answers with 10043 or 10044. The Sina path starts AccountAct and treats its result 9993 as a
 * finished login. On success the returned code is saved under "code" in "preference", with "login"
 * set true.
 */
package com.android.travel.act;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：QQ或新浪微博
 */
public class LoginAct extends Activity implements OnDataCallBack {

	LoginAct instance;
	SharedPreferences preference;
	NetWorkUtils netWorkUtils;
	ProgressDialog dialog;
	Tencent mTencent;
	/**
	 * token and openId are filled by the QQ login listener and read by the handler when 11115
	 * arrives. type selects the result code in loginFinish.
	 */
	String token, openId, type;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 11114) {		//获取QQ昵称
				mTencent.requestAsync("user/get_simple_userinfo", null, "GET", new BaseApiListener(), null);
			} else if (what == 11115) {
				// The binding token is the access token and openid joined with '#'. The nickname
				// in msg.obj becomes the account.
				bindQq(token + "#" + openId, (String) msg.obj);
			} else if (what == 10043) {
				dialog.dismiss();
				Toast.makeText(instance, "登录失败", Toast.LENGTH_SHORT).show();
			} else if (what == 10044) {
				dialog.dismiss();
				// Reached only when parseRegistResult returned non-null in onCallbackSuccessed.
				String code = JsonUtils.parseRegistResult((String) msg.obj);
				preference.edit().putBoolean("login", true).putString("code", code).commit();
				loginFinish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		instance = this;
		((TextView) findViewById(R.id.title_text_tv)).setText(R.string.login_title);
		((Button) findViewById(R.id.title_back_btn)).setVisibility(View.VISIBLE);
		type = getIntent().getStringExtra("type");
		preference = getSharedPreferences("preference", MODE_PRIVATE);
		netWorkUtils = new NetWorkUtils(this, this);
		// The Tencent instance learns its login result only through the onActivityResult
		// forwarding below.
		mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	//返回调用者所等待的结果码
	public void loginFinish() {
		// Maps the caller's type to a result code: "info" gives 9998, "friend" 9992, "settings"
		// 9997, and anything else, including null, 9990.
		int code = "info".equals(type) ? 9998 : "friend".equals(type) ? 9992
				: "settings".equals(type) ? 9997 : 9990;
		setResult(code);
		finish();
	}

	public void btnBack$Click(View view) {
		finish();
	}

	//QQ登录
	public void qqLogin$Click(View view) {
		if (!Utils.isNetWrokAvaible(this)) {
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
			return;
		}
		// The scope string lists the QQ permissions requested. onError and onCancel do nothing, so
		// the screen simply stays open.
		mTencent.login(this, "get_simple_userinfo,add_share,add_t,add_pic_t", new IUiListener() {
			@Override
			public void onComplete(JSONObject values) {
				// This dialog is dismissed only in the handler's 10043 or 10044 branch.
				dialog = ProgressDialog.show(instance, "", "正在登录...", true, true);
				if (null != values) {
					// A missing key stops the assignments at that point and leaves earlier values
					// in place. The flow still goes on to 11114.
					try {
						openId = values.getString("openid");
						token = values.getString("access_token");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				handler.sendEmptyMessage(11114);
			}
			@Override
			public void onError(UiError e) {}
			@Override
			public void onCancel() {}
		});
	}

	//新浪微博登录
	public void sinaLogin$Click(View view) {
		if (!Utils.isNetWrokAvaible(this)) {
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, AccountAct.class);
		intent.putExtra("weibo", "sina");
		// 9993 is both the request code and the success result AccountAct sets. onActivityResult
		// checks only the result code.
		startActivityForResult(intent, 9993);
	}

	public void bindQq(String token, String account) {
		// Same endpoint and fields as AccountAct.bindSina, but with type "qq" and both sync kinds
		// turned on.
		String url = "http://203.0.113.10/api/app/user/create_binding";
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "qq"));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("account", account));
		params.add(new BasicNameValuePair("sync", "product#information"));
		params.add(new BasicNameValuePair("code", preference.getString("code", "")));
		params.add(new BasicNameValuePair("app_id", "36"));
		netWorkUtils.requestDoPost(url, 10042, params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of 9993 comes from AccountAct. Any other result is handed to Tencent so its
		// login listener can fire.
		if (resultCode == 9993) {
			loginFinish();
		} else {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		if (callBackId == 10042) {
			// A reply that parseRegistResult cannot read counts as failure and sends 10043.
			handler.sendMessage(handler.obtainMessage(JsonUtils.parseRegistResult(result) == null ? 10043 : 10044, result));
		}
	}

	@Override
	public void onCallbackFailed(int callBackId) {
		if (callBackId == 10042) {
			handler.sendEmptyMessage(10043);
		}
	}

	/**
	 * Receives the get_simple_userinfo reply. Every error callback is empty, so a failed request
	 * sends no message to the handler.
	 */
	private class BaseApiListener implements IRequestListener {
		@Override
		public void onComplete(JSONObject response, Object state) {
			if (null != response) {
				// Uses openId as the account when the reply has no "nickname".
				handler.sendMessage(handler.obtainMessage(11115, response.optString("nickname", openId)));
			}
		}
		@Override
		public void onIOException(IOException e, Object state) {}
		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {}
		@Override
		public void onJSONException(JSONException e, Object state) {}
		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e, Object state) {}
		@Override
		public void onSocketTimeoutException(SocketTimeoutException e, Object state) {}
		@Override
		public void onNetworkUnavailableException(NetworkUnavailableException e, Object state) {}
		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) {}
		@Override
		public void onUnknowException(Exception e, Object state) {}
	}
}
