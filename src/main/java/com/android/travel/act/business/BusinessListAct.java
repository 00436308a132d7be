/*
 * Shows a paged list of businesses with a sliding category panel driven by `AnimationTools`.
 * Requests go through `NetWorkUtils` with numeric ids. `onCallbackSuccessed`/`onCallbackFailed`
 * turn those ids into `Handler` messages, and `handleMessage` parses the JSON and updates the
 * adapters. Choosing a category resets `page` to 1, stores `categoryId` and reloads. Reaching the
 * list end raises `page` and fetches more, and a failure rolls `page` back. `isLoadMoreing` blocks
 * overlapping loads, and after an empty page it stays true to stop further loading until a
 * category is chosen.
 */
package com.android.travel.act.business;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
 * 
 * @see 商家列表界面
 * 
 */
public class BusinessListAct extends Activity implements OnDataCallBack {
	String TAG = "BusinessListAct";
	BusinessListAct instance;

	NetWorkUtils netWorkUtils;
	LeftListAdapter leftAdapter;
	BusinessAdapter adapter;

	Button btnCategory, btnGoHome;
	TextView tvTitle;
	LinearLayout contentLayout;
	ListView leftView;
	ListViewEx contentView;

	/**
	 * Counts failed category requests, so the panel data is retried at most once.
	 */
	int leftFaileCount;

	/**
	 * The same list instance is handed to `BusinessAdapter`, so clearing or appending here changes
	 * the adapter's data directly.
	 */
	ArrayList<BusinessItem> businessList;
	String categoryId;
	/**
	 * The page sent with each list request. It is reset to 1 on a category click, raised before a
	 * load more, and lowered again if that load fails.
	 */
	int page = 1;

	boolean isLoadMoreing = false;

	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager wm = getWindowManager();
		// Read before the views are set up, because `AnimationTools` uses it for the panel slide
		// distance.
		screenWidth = wm.getDefaultDisplay().getWidth();
		setContentView(R.layout.activity_businesslist);
		instance = this;
		initMainViews();
		// Views must exist before `initObject`, and `netWorkUtils` must exist before any request
		// below.
		initObject();
		// 判断网络连接状态
		if (Utils.isNetWrokAvaible(this)) {
			initLeftListData();
			// An empty id means no category filter, so the first page of all businesses is
			// requested.
			initMainListData("");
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

	public void initMainViews() {
		this.btnCategory = (Button) this.findViewById(R.id.title_category_btn);
		this.btnGoHome = (Button) this.findViewById(R.id.title_home_btn);
		this.tvTitle = (TextView) this.findViewById(R.id.title_text_tv);
		this.leftView = (ListView) this
				.findViewById(R.id.left_business_category_list);
		this.contentView = (ListViewEx) this.findViewById(R.id.business_listview);
		this.contentLayout = (LinearLayout) this
				.findViewById(R.id.business_content_layout);
		this.tvTitle.setText(R.string.business_list);
		this.leftView.setOnItemClickListener(leftListener);
		this.contentView.setOnItemClickListener(itemListener);
		this.contentLayout.setOnTouchListener(touchListener);
		contentView.setonLoadListener(loadListener);

		btnCategory.setVisibility(View.VISIBLE);
		btnGoHome.setVisibility(View.VISIBLE);
	}

	private void initObject() {
		businessList = new ArrayList<BusinessItem>();
		this.netWorkUtils = new NetWorkUtils(instance, this);
	}

	public void initLeftListData() {
		String url = "http://203.0.113.10/api/app/business/category?app_id=YOUR_APP_ID";
		this.netWorkUtils.requestDoGet(url, 10023);
	}

	public void initMainListData(final String cid) {
		// Dismissed by the handler on either the 10027 or the 10028 message.
		dialog = ProgressDialog.show(instance, "", "正在加载商家信息", true, true);
		String url = "";
		// For example, `page`=1 with no category appends `&page=1`, and `cid` "5" appends
		// `&category_id=5&page=1`.
		if (TextUtils.isEmpty(cid)) {
			url = "http://203.0.113.10/api/app/business/public_list?app_id=YOUR_APP_ID"
					+ "&page=" + page;
		} else {
			url = "http://203.0.113.10/api/app/business/public_list?app_id=YOUR_APP_ID"
					+ "&category_id=" + cid + "&page=" + page;
		}
		// Only the initial and category loads call this; `loadMoreListData` goes through
		// `requestMoreDoGet` instead.
		this.netWorkUtils.startNewList();
		this.netWorkUtils.requestDoGet(url, 10026);
	}

	public void loadMoreListData(final String cid) {
		String url = "";
		if (TextUtils.isEmpty(cid)) {
			url = "http://203.0.113.10/api/app/business/public_list?app_id=YOUR_APP_ID"
					+ "&page=" + page;
		} else {
			url = "http://203.0.113.10/api/app/business/public_list?app_id=YOUR_APP_ID"
					+ "&category_id=" + cid + "&page=" + page;
		}
		// The id 10093 marks this response as a further page, which the handler appends instead of
		// replacing the list.
		this.netWorkUtils.requestMoreDoGet(url, 10093);
	}

	/**
	 * 分类按钮的点击事件
	 * 
	 * @param view
	 */
	public void btnCategory$Click(View view) {
		AnimationTools.startAnimation(screenWidth, contentLayout);
	}

	/**
	 * 回到首页按钮的点击事件
	 * 
	 * @param view
	 */
	public void btnHome$Click(View view) {
		// `left_isShow` is a static flag, so it is cleared before leaving so that it does not stay
		// true.
		if (AnimationTools.left_isShow) {
			AnimationTools.left_isShow = false;
		}
		finish();
	}

	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		// Maps request ids to handler messages: 10026 to 10027, 10023 to 10024 and 10093 to 10095.
		// Parsing and view updates then happen in `handleMessage`.
		if (callBackId == 10026) {
			Message msg = handler.obtainMessage(10027,
					result);
			handler.sendMessage(msg);
		} else if (callBackId == 10023) {
			Message msg = handler.obtainMessage(10024,
					result);
			handler.sendMessage(msg);
		} else if (callBackId == 10093) {
			// Cleared before the message is handled, so a second load can
			// start before this page's rows are appended.
			isLoadMoreing = false;
			Message msg = handler.obtainMessage(10095, result);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onCallbackFailed(int callBackId) {
		if (callBackId == 10026) {
			this.handler.sendEmptyMessage(10028);
		} else if (callBackId == 10023) {
			leftFaileCount++;
			// Starting from 0, the first failure makes it 1 and triggers a retry, and the second
			// makes it 2 and stops. That gives two attempts in all, and the count is never reset.
			if (leftFaileCount < 2) {
				initLeftListData();
			}
		} else if (callBackId == 10093) {
			isLoadMoreing = false;
			// Undoes the increment made in `onLoad`, so the next attempt asks for the same page
			// again.
			page--;
			this.handler.sendEmptyMessage(10094);
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			if (what == 10027) { // 主界面的数据
				dialog.dismiss();
				String result = (String) msg.obj;
				ArrayList<BusinessItem> tempList = JsonUtils
						.parseBusinessList(result);
				// A first-page result replaces the whole list. A non-empty result gets a new
				// adapter and scrolls back to the top.
				businessList.clear();
				if (tempList != null && !tempList.isEmpty()) {
					businessList.addAll(tempList);
				}
				if (businessList != null && !businessList.isEmpty()) {
					adapter = new BusinessAdapter(instance, businessList,
							contentView);
					contentView.setAdapter(adapter);
					contentView.setSelection(0);
				} else {
					if (adapter != null)
						adapter.updateData(businessList);
					// `page` is 1 for both the initial and the category loads, so an empty result
					// shows the toast there.
					if (page == 1)
						Toast.makeText(instance, "暂无数据", Toast.LENGTH_SHORT).show();
				}
			} else if (what == 10028) {
				dialog.dismiss();
				Toast.makeText(instance, "获取数据失败", Toast.LENGTH_SHORT).show();
			} else if (what == 10024) {
				String result = (String) msg.obj;
				ArrayList<CategoryItem> tempList = JsonUtils
						.parseProductCategory(result);
				// Only the first non-empty category response builds the panel; later ones are
				// ignored once `leftAdapter` exists.
				if (!tempList.isEmpty() && leftAdapter == null) {
					leftAdapter = new LeftListAdapter(instance, tempList);
					leftView.setAdapter(leftAdapter);
				}
			} else if (what == 11113) {
				// Posted by `leftListener`; the open panel is slid shut before the filtered list
				// loads.
				if (AnimationTools.left_isShow) {
					AnimationTools.hideAnimation(screenWidth, contentLayout);
				}
				CategoryItem item = (CategoryItem) msg.obj;
				// Stored so that later load-more requests keep the same category filter.
				categoryId = item.getCatId();
				initMainListData(item.getCatId());
				tvTitle.setText(item.getCatName());
			} else if (what == 10095) {
				dialog.dismiss();
				String result = (String) msg.obj;
				ArrayList<BusinessItem> tempList = JsonUtils
						.parseBusinessList(result);
				if (tempList != null && !tempList.isEmpty()) {
					// Appends to the shared list and refreshes the existing adapter, which holds
					// that same list.
					businessList.addAll(tempList);
					adapter.updateData(businessList);
				} else {
					// Setting the flag makes `onLoad` ignore further end-of-list triggers until a
					// category click clears it.
					isLoadMoreing = true;
					Toast.makeText(instance, "暂无更多数据", Toast.LENGTH_SHORT).show();
					contentView.getFootView().setVisibility(View.GONE);
				}
			} else if (what == 10094) {
				Toast.makeText(instance, "加载更多数据失败", Toast.LENGTH_SHORT).show();
				contentView.getFootView().setVisibility(View.GONE);
			}
		}
	};

	// 控制滑动
	int screenWidth;

	// 触碰空白区域
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (AnimationTools.left_isShow) {
					AnimationTools.hideAnimation(screenWidth, contentLayout);
				}
			}
			// Returning false lets the touch go on to the list inside, so a tap both closes the
			// panel and reaches the rows.
			return false;
		}
	};

	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (businessList == null || businessList.isEmpty())
				return;
			// The click position is used directly as an index into `businessList`.
			BusinessItem item = businessList.get(position);
			if (item == null)
				return;
			String bId = item.getBusinessId();
			if (TextUtils.isEmpty(bId))
				return;
			Intent intent = new Intent(instance, BusinessDetailAct.class);
			intent.putExtra("bId", bId);
			// `onActivityResult` closes this screen whenever the detail screen returns result code
			// 9999, whatever the request code.
			startActivityForResult(intent, 111);
		}
	};

	/**
	 * 左边Item的监听事件
	 */
	AdapterView.OnItemClickListener leftListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Category clicks do nothing while the panel is hidden.
			if (AnimationTools.left_isShow) { // 如果侧栏是显示的，则能点击
				CategoryItem item = (CategoryItem) parent
						.getItemAtPosition(position);
				if (item != null) {
					// Reset before posting 11113, so `initMainListData` requests page 1 of the new
					// category and loading more is allowed again.
					page = 1;
					isLoadMoreing = false;
					Message msg = handler.obtainMessage(
							11113, item);
					handler.sendMessage(msg);
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 9999) {
			finish();
		}
	}

	ListViewEx.OnLoadListener loadListener = new ListViewEx.OnLoadListener() {

		@Override
		public void onLoad() {
			// Ignored while a load is running or after an empty page has been received.
			if (!isLoadMoreing) { // 当前没有正在加载
				// 判断网络连接状态
				if (!Utils.isNetWrokAvaible(instance)) {
					Toast.makeText(instance, R.string.no_net,
							Toast.LENGTH_SHORT).show();
				} else {
					isLoadMoreing = true;
					// Raised before the URL is built, so after page 1 the first load more asks for
					// page 2.
					page++;
					if (contentView.getFootView().getVisibility() != View.VISIBLE) {
						contentView.getFootView().setVisibility(View.VISIBLE);
					}
					loadMoreListData(categoryId); // 其它分页请求
				}
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
