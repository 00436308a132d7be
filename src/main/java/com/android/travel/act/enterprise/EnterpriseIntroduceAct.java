/*
 * Fetches one business's profile and shows it on a details screen. On create it builds the views,
 * reads "code" from the "preference" shared preferences and issues a GET through NetWorkUtils with
 * callback id 10048 while a progress dialog is up. The network callbacks turn the outcome into
 * message 10050 (success) or 10049 (failure) for the handler. The handler closes the dialog,
 * parses the JSON into item and fills the views through initEnterpriseIntroduce. The edit button
 * hands item to EditEnterpriseAct, and a 9991 result from that screen runs the fetch again.
 */
package com.android.travel.act.enterprise;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.business.BusinessItem;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.AsyncImageLoader;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;

public class EnterpriseIntroduceAct extends Activity implements OnDataCallBack {
	String TAG = "EnterpriseIntroduceAct";
	Button backBtn;
	TextView titleTv;
	NetWorkUtils netWorkUtils;
	/**
	 * The handler's Toasts use this field because inside the anonymous Handler, this refers to the
	 * Handler and not the Activity.
	 */
	EnterpriseIntroduceAct instance;
	TextView companyTv, linkmanTv, phoneTv, introduceTv;
	ImageView photoIv;
	SharedPreferences preference;
	ProgressDialog dialog;
	/**
	 * Stays null until a successful parse; it is passed as is to the edit screen, even when still
	 * null.
	 */
	BusinessItem item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_introduce);
		// Set before initMainDatas so the handler can use it when a reply arrives.
		instance = this;
		// Must run first: initMainDatas uses netWorkUtils and preference, which are created here.
		initMainViews();
		initMainDatas();
	}

	public void initMainViews() {
		backBtn = (Button) findViewById(R.id.title_back_btn);
		titleTv = (TextView) findViewById(R.id.title_text_tv);
		companyTv = (TextView) findViewById(R.id.enterprise_company);
		linkmanTv = (TextView) findViewById(R.id.enterprise_linkman);
		phoneTv = (TextView) findViewById(R.id.enterprise_phone);
		introduceTv = (TextView) findViewById(R.id.enterprise_introduce);
		photoIv = (ImageView) findViewById(R.id.enterprise_thumbail);
		backBtn.setVisibility(View.VISIBLE);
		titleTv.setText(R.string.enterprise_info_cn);
		netWorkUtils = new NetWorkUtils(this, this);
		preference = getSharedPreferences("preference", MODE_PRIVATE);
	}

	public void initMainDatas() {
		if (Utils.isNetWrokAvaible(this)) {
			// The dialog is created only in this branch, and only this branch sends the request,
			// so the handler always finds it set. The dialog can be cancelled by the user.
			dialog = ProgressDialog.show(this, "", "正在获取企业信息...", true, true);
			String code = preference.getString("code", "");
			String url = "http://203.0.113.10/api/app/business/private_detail?app_id=YOUR_APP_ID&code=" + code;
			// 10048 is the id both callbacks compare against; other ids are ignored.
			netWorkUtils.requestDoGet(url, 10048);
		} else {
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
		}
	}

	public void initEnterpriseIntroduce() {
		if(item != null) {
			companyTv.setText(item.getBusinessName());
			// A null or empty contact shows the fixed "none" label. A present contact is trimmed,
			// while the phone below is shown untrimmed.
			if(TextUtils.isEmpty(item.getBusinessContact())) {
				linkmanTv.setText("联系人：无");
			} else {
				linkmanTv.setText("联系人："+item.getBusinessContact().trim());
			}
			if(TextUtils.isEmpty(item.getBusinessPhone())) {
				phoneTv.setText("电    话：无");
			} else {
				phoneTv.setText("电    话："+item.getBusinessPhone());
			}
			introduceTv.setText(item.getBusinessIntro());
			String logo = item.getBusinessLogo();
			// A suffix is added to a non-empty logo, so "a/b.png" becomes "a/b.png!android.logo".
			// An empty logo gives an empty URL, which falls through to the default picture.
			String url = TextUtils.isEmpty(logo) ? "" : logo+"!android.logo";
			if (!TextUtils.isEmpty(url)) {
				AsyncImageLoader loader=new AsyncImageLoader();
				Drawable drawable = loader.loadDrawable(this,url, new AsyncImageLoader.ImageCallback() {
					
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						if (imageDrawable != null) {
							photoIv.setImageDrawable(imageDrawable);
						}
					}
				});
				// A drawable returned at once is shown directly; otherwise the default picture
				// stays until the callback supplies an image.
				if (drawable == null) {
					photoIv.setImageResource(R.drawable.photo_default);
				}else {
					photoIv.setImageDrawable(drawable);
				}
			}else {
				photoIv.setImageResource(R.drawable.photo_default);
			}
			// The hint is shown after the views are filled, so the screen still shows name,
			// contact and phone.
			if(TextUtils.isEmpty(item.getBusinessIntro())) {
				Toast.makeText(this, "该企业还未完善其信息", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void btnBack$Click(View view) {
		this.finish();
	}

	public void btnEditEnterprise$Click(View view) {
		Intent intent = new Intent(this, EditEnterpriseAct.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("item", item);
		intent.putExtras(bundle);
		// Request code 1 is sent, but onActivityResult only checks the result code.
		this.startActivityForResult(intent, 1);
	}

	/**
	 * Handler that receives the network results for request 10048 and updates the views on the
	 * thread that created it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 10050) {
				dialog.dismiss();
				String result = (String) msg.obj;
				// A reply that parses to null is reported with the same failure Toast as a network
				// failure.
				item = JsonUtils.parseBusinessDetail(result);
				if (item != null) {
					initEnterpriseIntroduce();
				} else {
					Toast.makeText(instance, "获取企业信息失败", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 10049) {
				dialog.dismiss();
				Toast.makeText(instance, "获取企业信息失败", Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * Only request 10048 is forwarded. The result is handed to the handler rather than touching views
	 * here.
	 */
	public void onCallbackSuccessed(int callBackId, String result) {
		if (callBackId == 10048) {
			// The result string travels in msg.obj and is cast back in handleMessage, so view
			// updates run on the handler's thread.
			Message msg = handler.obtainMessage(10050, result);
			handler.sendMessage(msg);
		}
	}

	public void onCallbackFailed(int callBackId) {
		if (callBackId == 10048) {
			handler.sendEmptyMessage(10049);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code with result 9991 triggers a fresh fetch, including a new progress
		// dialog.
		if(resultCode == 9991) {
			initMainDatas();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
