/*
 * Shows the enterprise screen: a five-entry grid that opens related screens, and up to three rows
 * naming businesses that followed the user's enterprise. Each time the screen is created or
 * resumed, it asks NetWorkUtils for the follower list using request id 10060. The success or
 * failure callback becomes handler message 10062 or 10061, so parsing and view building run on the
 * handler's thread. The parsed list replaces followsList, and initFollowsList rebuilds newsLayout
 * from it. Each row's tag carries the business id that the click listener reads to open the detail
 * screen.
 */
package com.android.travel.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.business.BusinessDetailAct;
import com.android.travel.act.business.BusinessItem;
import com.android.travel.act.enterprise.EnterpriseCategoryAct;
import com.android.travel.act.enterprise.EnterpriseIntroduceAct;
import com.android.travel.act.product.ProductListAct;
import com.android.travel.act.zixun.ZiXunListAct;
import com.android.travel.adapter.EnterpriseAdapter;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;

import java.util.ArrayList;

public class EnterpriseInfoAct extends Activity implements OnDataCallBack {
	String TAG = "EnterpriseInfoAct";
	EnterpriseInfoAct instance;
	NetWorkUtils netWorkUtils;
	SharedPreferences preference;

	GridView gridView;
	EnterpriseAdapter gridAdapter;
	ImageView imgView;
	TextView titleView;
	LinearLayout newsLayout;
	ArrayList<BusinessItem> followsList = new ArrayList<BusinessItem>();
	/**
	 * Shared by every follower row; it reads the business id from the row's tag, so a row whose
	 * tag is null or empty does nothing when tapped.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String bId = (String) v.getTag();
			if (!TextUtils.isEmpty(bId)) {
				Intent intent = new Intent(instance, BusinessDetailAct.class);
				intent.putExtra("bId", bId);
				instance.startActivity(intent);
			}
		}
	};
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			// The grid position picks the screen: 0 and 1 open list screens with the private flag
			// set, 2 to 4 open screens without extras, and any other position is ignored.
			switch (position) {
			case 0:
				Intent infoIntent = new Intent(instance, ZiXunListAct.class);
				infoIntent.putExtra("private", true);
				startActivity(infoIntent);
				break;
			case 1:
				Intent proIntent = new Intent(instance, ProductListAct.class);
				proIntent.putExtra("private", true);
				startActivity(proIntent);
				break;
			case 2:
				Intent conIntent = new Intent(instance, ContactsAct.class);
				startActivity(conIntent);
				break;
			case 3:
				Intent introIntent = new Intent(instance,
						EnterpriseIntroduceAct.class);
				startActivity(introIntent);
				break;
			case 4:
				Intent sortIntent = new Intent(instance,
						EnterpriseCategoryAct.class);
				startActivity(sortIntent);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Created as a field, so it uses the looper of the thread that builds the activity; the
	 * network callbacks post here so followsList and newsLayout are only touched on that thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 10062) {
				String result = (String) msg.obj;
				followsList = JsonUtils.parseFollows(result);
				initFollowsList();
			} else if (what == 10061) {
				Toast.makeText(instance, "获取关注信息失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterpriseinfo);
		instance = EnterpriseInfoAct.this;
		initMainViews();
		initGridAdapter();
		requestGuanzhuList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		requestGuanzhuList();
	}

	public void initMainViews() {
		gridView = (GridView) findViewById(R.id.enterpriseInfoGrid);
		imgView = (ImageView) findViewById(R.id.listTop);
		titleView = (TextView) findViewById(R.id.title_text_tv);
		newsLayout = (LinearLayout) findViewById(R.id.newsLayout);
		titleView.setText(R.string.enterprise_title);
		gridView.setOnItemClickListener(itemListener);
		// The activity passes itself as the callback target, so request results arrive in
		// onCallbackSuccessed and onCallbackFailed.
		netWorkUtils = new NetWorkUtils(EnterpriseInfoAct.this, this);
		preference = getSharedPreferences("preference",
				Context.MODE_PRIVATE);
	}

	public void initGridAdapter() {
		gridAdapter = new EnterpriseAdapter(this);
		gridView.setAdapter(gridAdapter);
	}

	private void initFollowsList() {
		// Clearing first keeps repeated responses, one per resume, from stacking rows; an empty
		// list leaves the section blank.
		newsLayout.removeAllViews();
		if (!followsList.isEmpty()) {
			LayoutInflater layoutInflater = this.getLayoutInflater();
			// Shows at most three followers: with five followers, rows 0 to 2 are added; with two,
			// the loop breaks at i = 2.
			for (int i = 0; i < 3; i++) {
				if (i < followsList.size()) {
					View itemView = layoutInflater.inflate(
							R.layout.follows_item, null);
					TextView titleView = (TextView) (itemView
							.findViewById(R.id.advisory_title));
					BusinessItem item = followsList.get(i);
					titleView.setText(item.getBusinessName() + "关注了您的企业");
					itemView.setTag(item.getBusinessId());
					itemView.setOnClickListener(listener);
					newsLayout.addView(itemView);
				} else {
					break;
				}
			}
		}
	}

	public void requestGuanzhuList() {
		// When offline, nothing is requested and only a toast is shown, so the rows already
		// displayed stay as they are.
		if (Utils.isNetWrokAvaible(this)) {
			// A missing code still sends the request, with an empty code parameter.
			String code = preference.getString("code", "");
			String follows_url = "http://203.0.113.10/api/app/business/followers?app_id=36"
					+ "&code=" + code;
			netWorkUtils.requestDoGet(follows_url, 10060);
		} else {
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		// Only responses to the follower request id are forwarded; other ids are ignored here and
		// in onCallbackFailed.
		if (callBackId == 10060) {
			Message msg = handler.obtainMessage(10062, result);
			handler.sendMessage(msg);
		}

	}

	@Override
	public void onCallbackFailed(int callBackId) {
		if (callBackId == 10060) {
			handler.sendEmptyMessage(10061);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
