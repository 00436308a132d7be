/*
 * Searches information articles for the "q" extra and lists them in a ListViewEx with paging.
 * onCreate requests page 1. The callbacks turn request ids 10000 (first page) and 10087 (later
 * pages) into handler messages that fill or extend ziXunList. The list's onLoad hook asks for the
 * next page, and isLoadMoreing blocks overlapping requests. An empty page leaves that flag set,
 * which stops further loading. Tapping a row opens ZiXunDetailAct, and a 9999 result from it
 * closes this screen too.
 */
package com.android.travel.act;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.zixun.ZiXunAdapter;
import com.android.travel.act.zixun.ZiXunDetailAct;
import com.android.travel.act.zixun.ZiXunItem;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 资讯搜索结果
 */
public class SearchAct extends Activity implements OnDataCallBack {

	SearchAct instance;
	ListViewEx contentView;
	ZiXunAdapter adapter;
	/**
	 * Every page is appended here, and the whole list is handed to the adapter again after each
	 * append.
	 */
	ArrayList<ZiXunItem> ziXunList = new ArrayList<ZiXunItem>();
	NetWorkUtils netWorkUtils;
	ProgressDialog dialog;
	String q;
	/**
	 * Page number used by listUrl. It is raised before a load-more request and lowered again if
	 * that request fails.
	 */
	int page = 1;
	/**
	 * True while a load-more request is in flight. It is also left true after an empty page, so
	 * onLoad stops requesting.
	 */
	boolean isLoadMoreing = false;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 10001) {
				dialog.dismiss();
				ziXunList.addAll(JsonUtils.parseInfoMationList((String) msg.obj));
				// The adapter is created only when the first page has rows. On an empty result it
				// stays null, so onLoad never fires a request.
				if (ziXunList.isEmpty()) {
					contentView.getFootView().setVisibility(View.GONE);
					Toast.makeText(instance, "没有找到相关资讯", Toast.LENGTH_SHORT).show();
				} else {
					adapter = new ZiXunAdapter(instance, ziXunList, contentView);
					contentView.setAdapter(adapter);
				}
			} else if (what == 10002) {
				dialog.dismiss();
				Toast.makeText(instance, "获取数据失败", Toast.LENGTH_SHORT).show();
			} else if (what == 10089) {
				// Message 10089 appends a later page. An empty page means there are no more
				// results.
				ArrayList<ZiXunItem> tempList = JsonUtils.parseInfoMationList((String) msg.obj);
				if (!tempList.isEmpty()) {
					ziXunList.addAll(tempList);
					adapter.updateData(ziXunList);
				} else {
					// onCallbackSuccessed cleared the flag. Setting it again here turns off any
					// further loads.
					isLoadMoreing = true;
					Toast.makeText(instance, "暂无更多数据", Toast.LENGTH_SHORT).show();
					contentView.getFootView().setVisibility(View.GONE);
				}
			} else if (what == 10088) {
				// The rows already shown are kept. page was already stepped back, so the next
				// scroll to the end retries the same page.
				Toast.makeText(instance, "加载更多数据失败", Toast.LENGTH_SHORT).show();
				contentView.getFootView().setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		instance = this;
		q = getIntent().getStringExtra("q");
		((TextView) findViewById(R.id.title_text_tv)).setText(q);
		((Button) findViewById(R.id.title_back_btn)).setVisibility(View.VISIBLE);
		contentView = (ListViewEx) findViewById(R.id.search_listview);
		contentView.setOnItemClickListener(itemListener);
		contentView.setonLoadListener(loadListener);
		netWorkUtils = new NetWorkUtils(this, this);
		if (Utils.isNetWrokAvaible(this)) {
			dialog = ProgressDialog.show(this, "", "正在搜索资讯", true, true);
			// With no network nothing is loaded, and the adapter stays null.
			netWorkUtils.requestDoGet(listUrl(), 10000);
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

	String listUrl() {
		// q is URL-encoded. For example, q "a b" at page 2 gives ...&q=a%20b&page=2.
		return "http://203.0.113.10/api/app/information/public_list?app_id=36&q=" + Uri.encode(q) + "&page=" + page;
	}

	public void btnBack$Click(View view) {
		finish();
	}

	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		if (callBackId == 10000) {
			handler.sendMessage(handler.obtainMessage(10001, result));
		} else if (callBackId == 10087) {
			// Cleared before the message is sent, so the handler's empty-page branch can set it
			// again.
			isLoadMoreing = false;
			handler.sendMessage(handler.obtainMessage(10089, result));
		}
	}

	@Override
	public void onCallbackFailed(int callBackId) {
		if (callBackId == 10000) {
			handler.sendEmptyMessage(10002);
		} else if (callBackId == 10087) {
			// Undoes the page++ from onLoad so the failed page is requested again.
			page--;
			isLoadMoreing = false;
			handler.sendEmptyMessage(10088);
		}
	}

	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A position at or past the list size is the footer, which has no item behind it.
			if (position < ziXunList.size()) {
				Intent intent = new Intent(instance, ZiXunDetailAct.class);
				intent.putExtra("infoId", ziXunList.get(position).getZiXunId());
				startActivityForResult(intent, 111);
			}
		}
	};

	ListViewEx.OnLoadListener loadListener = new ListViewEx.OnLoadListener() {
		@Override
		public void onLoad() {
			// adapter is non-null only after a non-empty first page, so no load-more request runs
			// before results exist.
			if (!isLoadMoreing && adapter != null) {
				if (!Utils.isNetWrokAvaible(instance)) {
					Toast.makeText(instance, R.string.no_net, Toast.LENGTH_SHORT).show();
				} else {
					isLoadMoreing = true;
					page++;
					contentView.getFootView().setVisibility(View.VISIBLE);
					netWorkUtils.requestDoGet(listUrl(), 10087);
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A 9999 result from the detail screen closes this screen as well.
		if (resultCode == 9999) {
			finish();
		}
	}
}
