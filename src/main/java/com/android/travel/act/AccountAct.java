/*
 * Binds a Sina Weibo account through an OAuth2 implicit grant shown in a WebView. onCreate loads
 * the authorize page. When the WebView reaches the redirect URI, bindSina reads access_token and
 * uid from the URL fragment and posts them to the binding endpoint through NetWorkUtils. The
 * network callbacks only turn request id 10045 into handler messages, and the handler does the UI
 * work. On success the handler stores the returned code in the "preference" SharedPreferences and
 * finishes with result 9993. The binding flag lets only the first detected redirect send a
 * request.
 */
package com.android.travel.act;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 新浪微博授权（OAuth2 implicit grant）
 */
public class AccountAct extends Activity implements OnDataCallBack {

	public static final String CLIENT_ID = "YOUR_SINA_APP_KEY";
	public static final String REDIRECT_URI = "https://api.weibo.com/oauth2/default.html";

	/**
	 * Used as the Context for toasts inside the anonymous handler, where "this" would mean the
	 * handler.
	 */
	AccountAct instance;
	SharedPreferences preference;
	NetWorkUtils netWorkUtils;
	ProgressDialog dialog;
	WebView webView;
	/**
	 * Set by the first bindSina call and not cleared anywhere in this class. The redirect can be
	 * seen by both WebView hooks, and this flag keeps it to one request.
	 */
	boolean binding = false;

	/**
	 * Message 10046 means the binding failed or its reply could not be read. Message 10047 means
	 * success, with msg.obj carrying the raw response.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 10046) {
				dialog.dismiss();
				Toast.makeText(instance, "绑定新浪微博失败", Toast.LENGTH_SHORT).show();
				finish();
			} else if (what == 10047) {
				dialog.dismiss();
				// This branch is reached only when parseRegistResult already returned non-null in
				// onCallbackSuccessed. Its value replaces any code stored earlier.
				String code = JsonUtils.parseRegistResult((String) msg.obj);
				preference.edit().putBoolean("login", true).putString("code", code).commit();
				// LoginAct checks for result 9993 in onActivityResult and treats it as a finished
				// Sina login.
				setResult(9993);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		instance = this;
		((TextView) findViewById(R.id.title_text_tv)).setText(R.string.account_title);
		((Button) findViewById(R.id.title_back_btn)).setVisibility(View.VISIBLE);
		preference = getSharedPreferences("preference", MODE_PRIVATE);
		netWorkUtils = new NetWorkUtils(this, this);
		webView = (WebView) findViewById(R.id.account_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// The redirect is watched in two hooks, and both defer to bindSina. Whichever fires first
		// wins, and the binding flag absorbs the second.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(REDIRECT_URI)) {
					bindSina(url);
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.startsWith(REDIRECT_URI)) {
					// Stops the WebView from going on to load the redirect page once its URL has
					// been captured.
					view.stopLoading();
					bindSina(url);
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}
		});
		// response_type=token asks for the implicit grant, so the token returns in the redirect
		// URL's fragment. The redirect URI is encoded because it sits inside a query value.
		webView.loadUrl("https://api.weibo.com/oauth2/authorize?client_id=" + CLIENT_ID
				+ "&response_type=token&display=mobile&redirect_uri=" + Uri.encode(REDIRECT_URI));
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

	public void btnBack$Click(View view) {
		finish();
	}

	//从回调地址的#片段取access_token与uid，绑定新浪微博
	public void bindSina(String redirect) {
		if (binding) return;
		binding = true;
		// Swapping '#' for '?' turns the fragment into a query that getQueryParameter can read.
		// For example, REDIRECT_URI#access_token=abc&uid=42 becomes
		// REDIRECT_URI?access_token=abc&uid=42.
		Uri uri = Uri.parse(redirect.replace('#', '?'));
		dialog = ProgressDialog.show(this, "", "正在绑定用户信息...", true, true);
		String url = "http://203.0.113.10/api/app/user/create_binding";
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "sina"));
		params.add(new BasicNameValuePair("token", uri.getQueryParameter("access_token")));
		params.add(new BasicNameValuePair("account", uri.getQueryParameter("uid")));
		// Turns on both sync kinds, joined with '#' in the same format AccountSetAct builds from
		// its checkboxes.
		params.add(new BasicNameValuePair("sync", "product#information"));
		// Sends the code saved by an earlier login, or "" if none is stored.
		params.add(new BasicNameValuePair("code", preference.getString("code", "")));
		params.add(new BasicNameValuePair("app_id", "36"));
		netWorkUtils.requestDoPost(url, 10045, params);
	}

	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		if (callBackId == 10045) {
			// A reply that parseRegistResult cannot read is routed to failure message 10046
			// instead of being stored.
			handler.sendMessage(handler.obtainMessage(JsonUtils.parseRegistResult(result) == null ? 10046 : 10047, result));
		}
	}

	@Override
	public void onCallbackFailed(int callBackId) {
		if (callBackId == 10045) {
			handler.sendEmptyMessage(10046);
		}
	}
}
