/*
 * Edits which kinds of content, "product" and "information", a bound Sina or QQ account syncs.
 * onCreate reads the account type and a BindItem from the intent, then takes the matching token,
 * account and sync string. Each box is checked when its keyword appears in sync. btnSubmit$Click
 * rebuilds sync from the boxes and posts the binding again under request id 10055. The callbacks
 * forward the outcome to the handler, which on success returns result 9987 with the new type and
 * sync to the caller.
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
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.bean.BindItem;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 已绑定帐号的同步设置
 */
public class AccountSetAct extends Activity implements OnDataCallBack {

	AccountSetAct instance;
	SharedPreferences preference;
	NetWorkUtils netWorkUtils;
	ProgressDialog dialog;
	CheckBox productCb, infoCb;
	/**
	 * Copied from the BindItem in onCreate. sync is overwritten on submit, so the result intent
	 * carries the value just saved.
	 */
	String type, token, account, sync;

	/**
	 * Message 10056 is a request failure. Message 10057 is a completed request whose body
	 * checkError inspects before any result is sent.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 10056) {
				dialog.dismiss();
				Toast.makeText(instance, "保存失败", Toast.LENGTH_SHORT).show();
			} else if (what == 10057) {
				dialog.dismiss();
				// checkError returning true means the server reported an error. The screen then
				// stays open for another try.
				if (JsonUtils.checkError((String) msg.obj)) {
					Toast.makeText(instance, "保存失败", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(instance, "保存成功", Toast.LENGTH_SHORT).show();
					Intent data = new Intent();
					data.putExtra("type", type);
					data.putExtra("sync", sync);
					setResult(9987, data);
					finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_set);
		instance = this;
		preference = getSharedPreferences("preference", MODE_PRIVATE);
		netWorkUtils = new NetWorkUtils(this, this);
		productCb = (CheckBox) findViewById(R.id.account_sync_product_cb);
		infoCb = (CheckBox) findViewById(R.id.account_sync_info_cb);
		((Button) findViewById(R.id.title_back_btn)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.title_submit_btn)).setVisibility(View.VISIBLE);

		type = getIntent().getStringExtra("type");
		BindItem item = (BindItem) getIntent().getSerializableExtra("item");
		// Any type other than "sina", including a missing one, uses the QQ fields. The intent must
		// carry "item", because its getters are called directly.
		if ("sina".equals(type)) {
			token = item.getSinaToken();
			account = item.getSinaAccount();
			sync = item.getSinaSync();
		} else {
			token = item.getQqToken();
			account = item.getQqAccount();
			sync = item.getQqSync();
		}
		((TextView) findViewById(R.id.title_text_tv)).setText("sina".equals(type) ? "新浪微博" : "QQ");
		((TextView) findViewById(R.id.account_name_tv)).setText("帐号：" + account);
		// String.valueOf turns a null sync into "null", which matches neither keyword, so both
		// boxes start unchecked.
		productCb.setChecked(String.valueOf(sync).contains("product"));
		infoCb.setChecked(String.valueOf(sync).contains("information"));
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

	//保存同步设置
	public void btnSubmit$Click(View view) {
		if (!Utils.isNetWrokAvaible(this)) {
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
			return;
		}
		// The keywords are joined with '#' only when both are checked. Both checked gives
		// "product#information", one checked gives that word alone, and none gives "".
		sync = (productCb.isChecked() ? "product" : "")
				+ (productCb.isChecked() && infoCb.isChecked() ? "#" : "")
				+ (infoCb.isChecked() ? "information" : "");
		dialog = ProgressDialog.show(this, "", "正在保存设置...", true, true);
		// Posts to the same create_binding endpoint used for the first bind, with the stored token
		// and account, so only sync differs.
		String url = "http://203.0.113.10/api/app/user/create_binding";
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("account", account));
		params.add(new BasicNameValuePair("sync", sync));
		params.add(new BasicNameValuePair("code", preference.getString("code", "")));
		params.add(new BasicNameValuePair("app_id", "36"));
		// Request id 10055 is what the two callbacks below match on.
		netWorkUtils.requestDoPost(url, 10055, params);
	}

	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		if (callBackId == 10055) {
			handler.sendMessage(handler.obtainMessage(10057, result));
		}
	}

	@Override
	public void onCallbackFailed(int callBackId) {
		if (callBackId == 10055) {
			handler.sendEmptyMessage(10056);
		}
	}
}
