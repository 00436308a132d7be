/*
 * Shows and edits a business's contact name and phone. onCreate fetches the private business
 * detail with the stored login code and fills both fields from the parsed BusinessItem.
 * btnSubmit$Click sends the trimmed values to the update endpoint through NetWorkUtils.upload.
 * Request id 10048 (fetch) and 10051 (update) each map, in the callbacks, to a success or failure
 * message. The handler handles those messages by dismissing the shared progress dialog and showing
 * a toast.
 */
package com.android.travel.act;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.business.BusinessItem;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 联系方式：联系人与电话
 */
public class ContactsAct extends Activity implements OnDataCallBack {

	ContactsAct instance;
	SharedPreferences preference;
	NetWorkUtils netWorkUtils;
	ProgressDialog dialog;
	EditText contactEdit, phoneEdit;

	/**
	 * Handles four messages: 10049 is the fetched detail, 10050 a failed fetch, 10052 a reply to
	 * the update, and 10053 a failed update.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 10049) {
				dialog.dismiss();
				BusinessItem item = JsonUtils.parseBusinessDetail((String) msg.obj);
				// If parseBusinessDetail cannot read the reply, both fields stay empty and no
				// toast is shown.
				if (item != null) {
					contactEdit.setText(item.getBusinessContact());
					phoneEdit.setText(item.getBusinessPhone());
				}
			} else if (what == 10050) {
				dialog.dismiss();
				Toast.makeText(instance, "获取联系方式失败", Toast.LENGTH_SHORT).show();
			} else if (what == 10052) {
				dialog.dismiss();
				// Only an update reply without an error closes the screen. An error reply leaves
				// the edits in place for another try.
				if (JsonUtils.checkError((String) msg.obj)) {
					Toast.makeText(instance, "修改失败", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(instance, "修改成功", Toast.LENGTH_SHORT).show();
					finish();
				}
			} else if (what == 10053) {
				dialog.dismiss();
				Toast.makeText(instance, "修改失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		instance = this;
		((TextView) findViewById(R.id.title_text_tv)).setText(R.string.contact_cn);
		((Button) findViewById(R.id.title_back_btn)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.title_submit_btn)).setVisibility(View.VISIBLE);
		contactEdit = (EditText) findViewById(R.id.contact_name_edit);
		phoneEdit = (EditText) findViewById(R.id.contact_phone_edit);
		preference = getSharedPreferences("preference", MODE_PRIVATE);
		netWorkUtils = new NetWorkUtils(this, this);
		// With no network nothing is fetched and the fields stay empty. Submit checks the network
		// again on its own.
		if (Utils.isNetWrokAvaible(this)) {
			dialog = ProgressDialog.show(this, "", "正在获取联系方式...", true, true);
			// The login code saved by LoginAct or AccountAct selects whose private detail is
			// returned. If no code is stored, "" is sent.
			String url = "http://203.0.113.10/api/app/business/private_detail?app_id=36&code="
					+ preference.getString("code", "");
			netWorkUtils.requestDoGet(url, 10048);
		} else {
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
		}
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

	//提交联系方式
	public void btnSubmit$Click(View view) {
		if (!Utils.isNetWrokAvaible(this)) {
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
			return;
		}
		String url = "http://203.0.113.10/api/app/business/update";
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("code", preference.getString("code", "")));
		params.add(new BasicNameValuePair("app_id", "36"));
		// Trimmed so that spaces typed before or after the text are not saved.
		params.add(new BasicNameValuePair("business_contact", contactEdit.getText().toString().trim()));
		params.add(new BasicNameValuePair("business_phone", phoneEdit.getText().toString().trim()));
		// The dialog is created before the request is sent, so the handler has a dialog to dismiss
		// when 10052 or 10053 arrives.
		dialog = ProgressDialog.show(this, "", "正在提交...", true, true);
		// Passes this activity as the callback with id 10051, so the reply comes back through
		// onCallbackSuccessed or onCallbackFailed below.
		netWorkUtils.upload(instance, false, url, null, "", null, true, params, this, 10051);
	}

	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		if (callBackId == 10048) {
			handler.sendMessage(handler.obtainMessage(10049, result));
		} else if (callBackId == 10051) {
			handler.sendMessage(handler.obtainMessage(10052, result));
		}
	}

	@Override
	public void onCallbackFailed(int callBackId) {
		if (callBackId == 10048) {
			handler.sendEmptyMessage(10050);
		} else if (callBackId == 10051) {
			handler.sendEmptyMessage(10053);
		}
	}
}
