/*
 * Shows a paged product list fetched over HTTP, filtered by a category. In private mode the
 * categories come from a side list loaded from the server; in public mode they come from an
 * expandable list built from the local database. Network callbacks map request ids 10017, 10014
 * and 10090 to handler codes 10018/10019, 10016 and 10092/10091, so that list and widget changes
 * happen inside handleMessage. Category taps reset page to 1 and post 11113 or 11119, which
 * reloads the first page; reaching the list end runs onLoad, which raises page and appends the
 * next page. The listeners, the callbacks and the handler all share page, isLoadMoreing,
 * categoryId and productList, while the side menu's visible state is the static
 * AnimationTools.left_isShow.
 */
package com.android.travel.act.product;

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
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.ListViewEx;
import com.android.travel.act.category.CategoryItem;
import com.android.travel.act.category.ProductCategoryItem;
import com.android.travel.act.category.ProductSubCategory;
import com.android.travel.adapter.ExpandAbleAdapterEx;
import com.android.travel.adapter.LeftListAdapter;
import com.android.travel.db.BuyiDB;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.AnimationTools;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ProductListAct extends Activity implements OnDataCallBack {

	/**
	 * Set to this in onCreate; the anonymous listeners and the handler use it as their Context.
	 */
	ProductListAct instance;
	String TAG = "ProductListAct";

	NetWorkUtils netWorkUtils;
	ProgressDialog dialog;
	SharedPreferences pre;
	LinearLayout contentLayout;

	/**
	 * Read from the "private" intent extra; when true, requests go to the private endpoints with
	 * the stored "code", and the server-loaded side list is shown instead of the expandable list.
	 */
	boolean privates = false;
	/**
	 * Counts failed category requests so that a failure is retried once and then abandoned.
	 */
	int leftFaileCount;
	/**
	 * One-based page number sent in every list URL: raised by onLoad, lowered again when a
	 * load-more fails, and reset to 1 on a category change or after publishing.
	 */
	int page = 1;
	int screenWidth;
	/**
	 * Blocks overlapping load-more requests while one is in flight. It is also left true after an
	 * empty page, so paging stops until a category change clears it.
	 */
	boolean isLoadMoreing = false;

	/**
	 * 分类按钮
	 */
	Button btnCategory;
	/**
	 * 主页按钮
	 */
	Button btnGoHome;

	TextView tvTitle;

	BuyiDB database;

	Button btnPublish;

	LeftListAdapter leftAdapter;

	ExpandableListView exListView;

	ArrayList<ProductCategoryItem> childList;
	ArrayList<String> parentList;
	ArrayList<ProductItem> productList;

	ProductAdapter adapter;

	ExpandAbleAdapterEx categoryAdapter;

	ListView leftView;

	/**
	 * Null or empty means all categories, because the URL builders test it with TextUtils.isEmpty.
	 */
	String categoryId;

	/**
	 * 主内容view
	 */
	ListViewEx contentView;

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			int what = msg.what;
			// First-page result: productList is cleared before the new items are added, so results
			// from the previous category never mix in. A non-empty list gets a fresh adapter and
			// scrolls to the top.
			if (what == 10018) {
				String result = (String) msg.obj;
				dialog.dismiss();
				ArrayList<ProductItem> tempList = JsonUtils
						.parseProductList(result);
				productList.clear();
				if (tempList != null && !tempList.isEmpty()) {
					productList.addAll(tempList);
				}
				if (productList != null && !productList.isEmpty()) {
					adapter = new ProductAdapter(instance, productList,
							contentView);
					contentView.setAdapter(adapter);
					contentView.setSelection(0);
				} else {
					if (adapter != null)
						adapter.updateData(productList);
					if (page == 1) {
						Toast.makeText(instance, "暂无数据", Toast.LENGTH_SHORT)
								.show();
					}

				}
			} else if (what == 10019) {
				dialog.dismiss();
				Toast.makeText(instance, "获取数据失败", Toast.LENGTH_SHORT).show();
			} else if (what == 10016) {
				String result = (String) msg.obj;
				ArrayList<CategoryItem> tempList = JsonUtils
						.parseProductCategory(result);
				if (!tempList.isEmpty()) {
					leftAdapter = new LeftListAdapter(instance, tempList);
					leftView.setAdapter(leftAdapter);
				}
			} else if (what == 11113) {
				if (AnimationTools.left_isShow) {
					AnimationTools.hideAnimation(screenWidth, contentLayout);
				}
				CategoryItem item = (CategoryItem) msg.obj;
				categoryId = item.getCatId();
				initMainListData(item.getCatId());
				tvTitle.setText(item.getCatName());
			} else if (what == 10092) {
				String result = (String) msg.obj;
				ArrayList<ProductItem> tempList = JsonUtils
						.parseProductList(result);
				if (tempList != null && !tempList.isEmpty()) {
					productList.addAll(tempList);
					adapter.updateData(productList);
				} else {
					isLoadMoreing = true;
					Toast.makeText(instance, "暂无更多数据", Toast.LENGTH_SHORT).show();
					contentView.getFootView().setVisibility(View.GONE);
				}
			} else if (what == 10091) {
				Toast.makeText(instance, "加载更多数据失败", Toast.LENGTH_SHORT).show();
				contentView.getFootView().setVisibility(View.GONE);
			} else if (what == 11119) {
				if (AnimationTools.left_isShow) {
					AnimationTools.hideAnimation(screenWidth, contentLayout);
				}
				ProductSubCategory item = (ProductSubCategory) msg.obj;
				categoryId = item.getProductCatId();
				initMainListData(categoryId);
				tvTitle.setText(item.getProductCatName());
			}

		}
	};

	ListViewEx.OnLoadListener loadListener = new ListViewEx.OnLoadListener() {

		@Override
		public void onLoad() {
			// For example, with page 1 shown and the list end reached, page becomes 2 and page=2
			// is requested; if that fails, onCallbackFailed brings page back to 1, so the next
			// attempt asks for page 2 again.
			if (!isLoadMoreing) {
				if (!Utils.isNetWrokAvaible(instance)) {
					Toast.makeText(instance, R.string.no_net,
							Toast.LENGTH_SHORT).show();
				} else {
					isLoadMoreing = true;
					page++;
					if (contentView.getFootView().getVisibility() != View.VISIBLE) {
						contentView.getFootView().setVisibility(View.VISIBLE);
					}
					loadMoreListData(categoryId);
				}
			}
		}
	};

	/**
	 * The groupPosition and childPosition index childList exactly as the database returned it.
	 * Returning false leaves the default expand handling in place.
	 */
	ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			final ProductSubCategory item = childList
					.get(groupPosition).getChildCategory().get(childPosition);
			if (item != null) {
				// page is reset before posting, because the handler calls initMainListData, which
				// reads page when building the URL.
				page = 1;
				isLoadMoreing = false;
				Message msg = handler.obtainMessage(11119, item);
				handler.sendMessage(msg);
			}
			return false;
		}
	};

	AdapterView.OnItemClickListener leftListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Taps are ignored unless the side menu is currently shown.
			if (AnimationTools.left_isShow) {
				CategoryItem item = (CategoryItem) parent
						.getItemAtPosition(position);
				if (item != null) {
					page = 1;
					isLoadMoreing = false;
					Message msg = handler.obtainMessage(11113, item);
					handler.sendMessage(msg);
				}

			}
		}
	};

	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The click position is used directly as the index into productList; the product id
			// goes to the detail screen under "pId", with request code 111.
			if (productList != null && !productList.isEmpty()) {
				ProductItem item = productList.get(position);
				if (item != null) {
					String pId = item.getProductId();
					if (!TextUtils.isEmpty(pId)) {
						Intent intent = new Intent(instance,
								ProductDetailAct.class);
						intent.putExtra("pId", pId);
						startActivityForResult(intent, 111);
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager wm = this.getWindowManager();
		// Width passed to every AnimationTools call that slides contentLayout.
		screenWidth = wm.getDefaultDisplay().getWidth();
		setContentView(R.layout.activity_productlist);
		instance = this;
		// initMainViews must run first, because initObject changes the visibility of views it
		// looks up and initExpandableAdapter queries the database it creates.
		initMainViews();
		initObject();

		if (Utils.isNetWrokAvaible(this)) {
			// The first load uses an empty category, so it requests all products at page 1.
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
		btnCategory = (Button) findViewById(R.id.title_category_btn);
		btnGoHome = (Button) findViewById(R.id.title_home_btn);
		tvTitle = (TextView) findViewById(R.id.title_text_tv);
		btnPublish = (Button) findViewById(R.id.title_publish_btn);

		exListView = (ExpandableListView) findViewById(R.id.product_expandLv);
		leftView = (ListView) findViewById(R.id.left_product_category_list);
		contentView = (ListViewEx) findViewById(R.id.product_listview);
		contentLayout = (LinearLayout) findViewById(R.id.product_content_layout);

		tvTitle.setText(R.string.product_list);

		leftView.setOnItemClickListener(leftListener);
		contentView.setOnItemClickListener(itemListener);
		contentLayout.setOnTouchListener(touchListener);
		contentView.setonLoadListener(loadListener);

		btnCategory.setVisibility(View.VISIBLE);
		btnGoHome.setVisibility(View.VISIBLE);

		database = new BuyiDB(this);

	}

	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch-down on the content area closes an open side menu. Returning false lets
			// the touch carry on to the list.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (AnimationTools.left_isShow) {
					AnimationTools.hideAnimation(screenWidth, contentLayout);
				}
			}
			return false;
		}
	};

	private void initObject() {
		productList = new ArrayList<ProductItem>();
		netWorkUtils = new NetWorkUtils(this, this);
		pre = getSharedPreferences("preference", Context.MODE_PRIVATE);
		privates = getIntent().getBooleanExtra("private", false);
		// The category request is only sent in private mode; public mode reads categories from the
		// database synchronously.
		if (privates) {// 私有
			leftView.setVisibility(View.VISIBLE);
			btnPublish.setVisibility(View.VISIBLE);
			initLeftListData();
		} else {// 公有
			exListView.setVisibility(View.VISIBLE);
			initExpandableAdapter();
		}

	}

	/**
	 * Sends request 10014; the private URL appends the "code" saved in preferences, or nothing if
	 * none was saved.
	 */
	public void initLeftListData() {
		String url = null;
		if (privates) {
			String code = pre.getString("code", "");
			url = "http://203.0.113.10/api/app/product/private_category?app_id=36&code="
					+ code;
		} else {
			url = "http://203.0.113.10/api/app/product/category?app_id=36";
		}
		netWorkUtils.requestDoGet(url, 10014);
	}

	public void initExpandableAdapter() {
		parentList = database.queryParentCategoryByExpandable();
		childList = database.queryChildCategoryByExpandable();
		categoryAdapter = new ExpandAbleAdapterEx(this, parentList, childList);
		exListView.setAdapter(categoryAdapter);
		exListView.setOnChildClickListener(onChildClickListener);
	}

	/**
	 * Shows a cancelable progress dialog, which the handler dismisses on 10018 or 10019. Example:
	 * public mode, cid "5", page 1 gives public_list?app_id=36&category_id=5&page=1.
	 */
	public void initMainListData(String cid) {
		dialog = ProgressDialog.show(this, "", "正在加载产品信息", true, true);
		String url = null;
		if (privates) {
			String code = pre.getString("code", "");
			if (TextUtils.isEmpty(cid)) {
				url = "http://203.0.113.10/api/app/product/private_list?app_id=36"
						+ "&page=" + page + "&code=" + code;
			} else {
				url = "http://203.0.113.10/api/app/product/private_list?app_id=36"
						+ "&category_id=" + cid + "&page=" + page + "&code="
						+ code;
			}
		} else {
			if (TextUtils.isEmpty(cid)) {
				url = "http://203.0.113.10/api/app/product/public_list?app_id=36"
						+ "&page=" + page;
			} else {
				url = "http://203.0.113.10/api/app/product/public_list?app_id=36"
						+ "&category_id=" + cid + "&page=" + page;
			}
		}

		netWorkUtils.startNewList();
		netWorkUtils.requestDoGet(url, 10017);
	}

	/**
	 * Builds the same URLs as initMainListData but without a dialog, and sends them with
	 * requestMoreDoGet under id 10090 so the results are appended, not replaced.
	 */
	public void loadMoreListData(String cid) {
		String url = null;
		if (privates) {
			String code = pre.getString("code", "");
			if (TextUtils.isEmpty(cid)) {
				url = "http://203.0.113.10/api/app/product/private_list?app_id=36"
						+ "&page=" + page + "&code=" + code;
			} else {
				url = "http://203.0.113.10/api/app/product/private_list?app_id=36"
						+ "&category_id=" + cid + "&page=" + page + "&code="
						+ code;
			}
		} else {
			if (TextUtils.isEmpty(cid)) {
				url = "http://203.0.113.10/api/app/product/public_list?app_id=36"
						+ "&page=" + page;
			} else {
				url = "http://203.0.113.10/api/app/product/public_list?app_id=36"
						+ "&category_id=" + cid + "&page=" + page;
			}
		}

		netWorkUtils.requestMoreDoGet(url, 10090);
	}

	public void btnCategory$Click(View view) {
		// Slides contentLayout by the screen width to show the side menu.
		AnimationTools.startAnimation(screenWidth, contentLayout);
	}

	public void btnHome$Click(View view) {
		// Clears the static flag before finishing, so it does not stay true once this screen is
		// gone.
		if (AnimationTools.left_isShow) {
			AnimationTools.left_isShow = !AnimationTools.left_isShow;
		}
		finish();
	}

	public void btnPublish$Click(View view) {
		if (Utils.isNetWrokAvaible(this)) {
			Intent intent = new Intent(this, PublishProductAct.class);
			// Request code 9988; a result code of 9988 later triggers a full reload in
			// onActivityResult.
			startActivityForResult(intent, 9988);
		} else {
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		// Each success is forwarded as a handler message, so parsing the results and updating
		// views happen in handleMessage.
		if (callBackId == 10017) {
			Message msg = handler.obtainMessage(10018, result);
			handler.sendMessage(msg);
		} else if (callBackId == 10014) {
			Message msg = handler.obtainMessage(10016, result);
			handler.sendMessage(msg);
		} else if (callBackId == 10090) {
			// Cleared before the message is handled; the handler sets it again if the page came
			// back empty.
			isLoadMoreing = false;
			Message msg = handler.obtainMessage(10092, result);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onCallbackFailed(int callBackId) {
		if (callBackId == 10017) {
			handler.sendEmptyMessage(10019);
		} else if (callBackId == 10014) {
			// The first failure retries once; the second reaches 2 and stops.
			leftFaileCount++;
			if (leftFaileCount < 2) {
				initLeftListData();
			}

		} else if (callBackId == 10090) {
			isLoadMoreing = false;
			// Undoes the increment made in onLoad, so the failed page is requested again next
			// time.
			--page;
			handler.sendEmptyMessage(10091);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 9999 closes this screen too; 9988 resets paging and the title, then reloads the
		// categories and all products from page 1.
		if (resultCode == 9999) {
			finish();
		} else if (resultCode == 9988) {
			page = 1;
			isLoadMoreing = false;
			categoryId = null; // 重新加载的是全部分类
			tvTitle.setText(R.string.product_list);
			initLeftListData();
			initMainListData("");
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back closes an open side menu and consumes the key instead of leaving the screen.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (AnimationTools.left_isShow) {
				AnimationTools.hideAnimation(screenWidth, contentLayout);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
}
