/*
 * Shows a list of information items with a slide-out category list on the left, both fetched over
 * HTTP through NetWorkUtils. Request ids 10000 (first page), 10003 (categories) and 10087 (next
 * page) come back through the callbacks, which forward each result to a Handler that parses the
 * JSON and updates the adapters. The fields page, categoryId and isLoadMoreing tie category
 * choice, full reloads and load-more together. The "private" intent extra switches every URL to
 * the private endpoints, which carry the stored code, and it also shows the publish button.
 */
package com.android.travel.act.zixun;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.ListViewEx;
import com.android.travel.act.category.CategoryItem;
import com.android.travel.adapter.LeftListAdapter;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.AnimationTools;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 资讯
 * */
public class ZiXunListAct extends Activity implements OnDataCallBack {

	String TAG = "ZiXunListAct";
	Button btnGoHome, btnCategory, btnPublish;
	TextView tvTitle;
	ListView leftView;
	ListViewEx contentView;
	LinearLayout contentLayout;

	LeftListAdapter leftAdapter;

	/**
	 * Lets the anonymous listeners and the handler reach the activity, since `this` inside them is
	 * the inner object.
	 */
	ZiXunListAct instance;

	ArrayList<ZiXunItem> ziXunList;

	/**
	 * page is 1-based and is sent with every list request; screenWidth is the slide distance
	 * handed to AnimationTools.
	 */
	int screenWidth, page = 1;

	ProgressDialog dialog;
	NetWorkUtils netWorkUtils;

	ZiXunAdapter adapter;
	String categoryId;

	SharedPreferences pre;
	/**
	 * Set once in initObject from the "private" extra; it picks the private or public endpoint in
	 * every URL builder.
	 */
	boolean privates = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager wm = getWindowManager();
		screenWidth = wm.getDefaultDisplay().getWidth();

		setContentView(R.layout.activity_zixunlist);
		instance = this;

		// initMainViews must run before initObject, because initObject changes the visibility of
		// btnPublish.
		initMainViews();

		initObject();

		// With no network neither request is sent, so the screen stays empty until the user
		// returns from publishing.
		if (Utils.isNetWrokAvaible(this)) {
			// 初始化左侧资讯分类导航数据
			initLeftListData();
			// 初始化资讯列表数据
			initMainListData("");
		} else {
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
		}

	}

	// 友盟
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

	// 初始化控件
	public void initMainViews() {

		btnPublish = (Button) findViewById(R.id.title_publish_btn);
		btnCategory = (Button) findViewById(R.id.title_category_btn);
		btnGoHome = (Button) findViewById(R.id.title_home_btn);
		tvTitle = (TextView) findViewById(R.id.title_text_tv);
		leftView = (ListView) findViewById(R.id.left_zixun_category_list);
		contentView = (ListViewEx) findViewById(R.id.zixun_listview);
		contentLayout = (LinearLayout) findViewById(R.id.zixun_content_layout);

		tvTitle.setText(R.string.travel_zixun);

		leftView.setOnItemClickListener(leftListener);
		contentView.setOnItemClickListener(itemListener);
		contentLayout.setOnTouchListener(touchListener);
		contentView.setonLoadListener(loadListener);

		btnCategory.setVisibility(View.VISIBLE);
		btnGoHome.setVisibility(View.VISIBLE);

	}

	// 初始化其他
	private void initObject() {
		ziXunList = new ArrayList<ZiXunItem>();
		netWorkUtils = new NetWorkUtils(this, this);

		// The "code" value read from here is appended to private URLs; a missing value becomes an
		// empty string.
		pre = getSharedPreferences("preference", Context.MODE_PRIVATE);

		privates = getIntent().getBooleanExtra("private", false);
		if (privates) {
			btnPublish.setVisibility(View.VISIBLE);
		}
	}

	public void initLeftListData() {
		String url;
		if (privates) {
			String code = pre.getString("code", "");
			url = "http://203.0.113.1/api/app/information/private_category?app_id=36"
					+ "&code=" + code;
		} else {
			url = "http://203.0.113.1/api/app/information/category?app_id=36";
		}
		netWorkUtils.requestDoGet(url, 10003);

	}

	/**
	 * Never reset, so across the activity's life only the first category failure triggers a retry:
	 * failure 1 gives count 1 and a retry; failure 2 gives count 2 and stops.
	 */
	int leftFaileCount;

	/**
	 * An empty cid means all categories. Callers set page to 1 first. The progress dialog is
	 * dismissed by the handler on message 10001 or 10002.
	 */
	public void initMainListData(String cid) {
		dialog = ProgressDialog.show(this, "", "正在加载资讯信息", true, true);
		String url;
		if (privates) {
			String code = pre.getString("code", "");
			if (TextUtils.isEmpty(cid)) {
				url = "http://203.0.113.1/api/app/information/private_list?app_id=36"
						+ "&code=" + code + "&page=" + page;
			} else {
				url = "http://203.0.113.1/api/app/information/private_list?app_id=36"
						+ "&code=" + code + "&category_id="
						+ cid + "&page=" + page;
			}

		} else {
			if (TextUtils.isEmpty(cid)) {
				url = "http://203.0.113.1/api/app/information/public_list?app_id=36"
						+ "&page=" + page;
			} else {
				url = "http://203.0.113.1/api/app/information/public_list?app_id=36"
						+ "&category_id=" + cid + "&page="
						+ page;
			}
		}

		// Called only before a first-page request; loadMoreListData uses requestMoreDoGet instead.
		netWorkUtils.startNewList();
		netWorkUtils.requestDoGet(url, 10000);
	}

	/**
	 * Builds the same URLs as initMainListData but shows no dialog; onLoad has already moved page
	 * to the page wanted.
	 */
	public void loadMoreListData(String cid) {
		String url;
		if (privates) {
			String code = pre.getString("code", "");
			if (TextUtils.isEmpty(cid)) {
				url = "http://203.0.113.1/api/app/information/private_list?app_id=36"
						+ "&code=" + code + "&page=" + page;
			} else {
				url = "http://203.0.113.1/api/app/information/private_list?app_id=36"
						+ "&code=" + code + "&category_id="
						+ cid + "&page=" + page;
			}

		} else {
			if (TextUtils.isEmpty(cid)) {
				url = "http://203.0.113.1/api/app/information/public_list?app_id=36"
						+ "&page=" + page;
			} else {
				url = "http://203.0.113.1/api/app/information/public_list?app_id=36"
						+ "&category_id=" + cid + "&page="
						+ page;
			}
		}
		netWorkUtils.requestMoreDoGet(url, 10087);
	}

	public void btnCategory$Click(View view) {
		AnimationTools.startAnimation(screenWidth, contentLayout);
	}

	public void btnHome$Click(View view) {
		// left_isShow is a static flag on AnimationTools, so it is cleared here so it doesn't stay
		// set after this screen closes.
		if (AnimationTools.left_isShow) {
			AnimationTools.left_isShow = false;
		}
		finish();
	}

	public void btnPublish$Click(View view) {

		if (Utils.isNetWrokAvaible(this)) {
			if (AnimationTools.left_isShow) {
				AnimationTools.hideAnimation(screenWidth, contentLayout);
			}
			Intent intent = new Intent(this, PublishZiXunAct.class);
			// onActivityResult tests the result code, not this request code, so a reload depends
			// on the publish screen returning 9989.
			startActivityForResult(intent, 9989);
		} else {
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * True while a load-more request is in flight. It also stays true after an empty page, which
	 * blocks further loads until a category click or a publish result clears it.
	 */
	boolean isLoadMoreing = false;

	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		// Each result is posted to the handler, so parsing and view changes run in handleMessage
		// on the thread that created the handler.
		if (callBackId == 10000) {
			Message msg = handler.obtainMessage(10001, result);
			handler.sendMessage(msg);
		} else if (callBackId == 10003) {
			Message msg = handler.obtainMessage(10004, result);
			handler.sendMessage(msg);
		} else if (callBackId == 10087) {
			// Cleared before posting so a later scroll can load again; the handler sets it back to
			// true if the page came back empty.
			isLoadMoreing = false;
			Message msg = handler.obtainMessage(10089, result);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onCallbackFailed(int callBackId) {
		if (callBackId == 10000) {
			handler.sendEmptyMessage(10002);
		} else if (callBackId == 10003) {
			leftFaileCount++;
			if (leftFaileCount < 2) {
				initLeftListData();
			}
		} else if (callBackId == 10087) {
			// Undoes the increment from onLoad so the same page is asked for again: a failed page
			// 3 sets page back to 2, and the next scroll requests 3.
			page--;
			isLoadMoreing = false;
			handler.sendEmptyMessage(10088);
		}

	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			if (what == 10001) {
				String result = (String) msg.obj;

				dialog.dismiss();

				ArrayList<ZiXunItem> tempList = JsonUtils
						.parseInfoMationList(result);
				// A first-page result replaces the whole list rather than appending to it.
				ziXunList.clear();
				if (tempList != null && !tempList.isEmpty()) {
					ziXunList.addAll(tempList);
				}
				// The list is never null here. An empty result pushes the empty list into any
				// existing adapter so the old items disappear.
				if (ziXunList == null || ziXunList.isEmpty()) {
					if (adapter != null)
						adapter.updateData(ziXunList);
					if (page == 1) {
						Toast.makeText(instance, "暂无数据", Toast.LENGTH_SHORT)
								.show();
						return;
					}
				} else {
					// A new adapter is built for each non-empty first page, and the selection is
					// set to 0 so the list jumps back to the top.
					adapter = new ZiXunAdapter(instance, ziXunList, contentView);
					contentView.setAdapter(adapter);
					contentView.setSelection(0);
				}

			} else if (what == 10002) {
				dialog.dismiss();
				Toast.makeText(instance, "获取数据失败", Toast.LENGTH_SHORT).show();
			} else if (what == 10004) {
				String result = (String) msg.obj;
				ArrayList<CategoryItem> tempList = JsonUtils
						.parseInfoMationCategory(result);

				// An empty category result leaves the previous category adapter in place.
				if (!tempList.isEmpty()) {
					leftAdapter = new LeftListAdapter(instance, tempList);
					leftView.setAdapter(leftAdapter);
				}
			} else if (what == 11112) {
				if (AnimationTools.left_isShow) {
					AnimationTools.hideAnimation(screenWidth, contentLayout);
				}
				CategoryItem item = (CategoryItem) msg.obj;
				// Stored so that later load-more requests stay in the chosen category.
				categoryId = item.getCatId();
				initMainListData(item.getCatId());
				tvTitle.setText(item.getCatName());

			} else if (what == 10089) {
				String result = (String) msg.obj;
				ArrayList<ZiXunItem> tempList = JsonUtils
						.parseInfoMationList(result);
				// Further pages are appended to the existing list and pushed into the existing
				// adapter.
				if (tempList != null && !tempList.isEmpty()) {
					ziXunList.addAll(tempList);
					adapter.updateData(ziXunList);
				} else {
					// Marks the end of the list: onLoad ignores scrolling until page is reset to
					// 1.
					isLoadMoreing = true;
					Toast.makeText(instance, "暂无更多数据", Toast.LENGTH_SHORT)
							.show();
					contentView.getFootView().setVisibility(View.GONE);
				}
			} else if (what == 10088) {
				Toast.makeText(instance, "加载更多数据失败", Toast.LENGTH_SHORT).show();
				contentView.getFootView().setVisibility(View.GONE);
			}
		};
	};

	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (AnimationTools.left_isShow) {
					AnimationTools
							.hideAnimation(screenWidth, contentLayout);
				}
			}
			// Returning false leaves the touch unconsumed, so a tap on the content closes the open
			// panel and still reaches the views below.
			return false;
		}

	};

	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (ziXunList != null && !ziXunList.isEmpty()) {
				// position indexes ziXunList directly, the same list the adapter was given.
				ZiXunItem item = ziXunList.get(position);
				if (item != null) {
					String infoId = item.getZiXunId();
					if (!TextUtils.isEmpty(infoId)) {
						Intent intent = new Intent(instance,
								ZiXunDetailAct.class);
						intent.putExtra("infoId", infoId);
						// The detail screen can return result 9999, which closes this screen as
						// well.
						startActivityForResult(intent, 111);
					}
				}
			}
		}

	};

	AdapterView.OnItemClickListener leftListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Category clicks count only while the panel is shown.
			if (AnimationTools.left_isShow) {
				CategoryItem item = (CategoryItem) parent.getItemAtPosition(position);
				if (item != null) {

					// page and the load-more flag are reset here, before message 11112 triggers
					// the reload.
					page = 1;
					isLoadMoreing = false;
					Message msg = handler.obtainMessage(11112, item);
					handler.sendMessage(msg);
				}
			}
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 9999) {
			finish();
		} else if (resultCode == 9989) {
			// A 9989 result resets to all categories and reloads both the categories and the first
			// page.
			page = 1;
			isLoadMoreing = false;
			categoryId = null; // 重新加载的是全部分类
			tvTitle.setText(R.string.travel_zixun);
			initLeftListData();
			initMainListData("");
		}
	};

	ListViewEx.OnLoadListener loadListener = new ListViewEx.OnLoadListener() {

		@Override
		public void onLoad() {

			// Skipped while a request is in flight or after the last page has been reached.
			if (!isLoadMoreing) {
				if (!Utils.isNetWrokAvaible(instance)) {
					Toast.makeText(instance, R.string.no_net,
							Toast.LENGTH_SHORT).show();
				} else {

					isLoadMoreing = true;
					// page is raised before the request, so page 1 leads to a request for page 2.
					page++;
					if (contentView.getFootView().getVisibility() != View.VISIBLE)
						contentView.getFootView()
								.setVisibility(View.VISIBLE);
					loadMoreListData(categoryId);
				}
			}

		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean consumed = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Back closes an open panel and is consumed; otherwise it goes to normal handling.
			if (AnimationTools.left_isShow) {
				consumed = true;
				AnimationTools.hideAnimation(screenWidth, contentLayout);
			}
		}

		if (!consumed) {
			consumed = super.dispatchKeyEvent(event);
		}
		return consumed;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}
}
