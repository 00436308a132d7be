/*
 * Shows a paged list of friend activity entries fetched over HTTP and opens a detail screen when
 * an entry is tapped. initMainDatas requests the current page behind a progress dialog with id
 * 10063, while the list's load listener increments page and calls loadMoreMainDatas with id 10102.
 * Both kinds of success are re-posted to the handler as message 10065, which parses the JSON and
 * either replaces the list (page 1) or appends to it. The two ids differ only in failure handling:
 * a first-page failure shows toasts, and a load-more failure rolls page back and hides the footer.
 * A broadcast receiver, registered only between onResume and onPause, resets page to 1 and
 * reloads.
 */
package com.android.travel.act;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.business.BusinessDetailAct;
import com.android.travel.act.friend.FriendAdapter;
import com.android.travel.act.friend.FriendItem;
import com.android.travel.act.product.ProductDetailAct;
import com.android.travel.act.zixun.ZiXunDetailAct;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;

import java.util.ArrayList;

public class FriendsAct extends Activity implements OnDataCallBack{
	String TAG = "FriendsAct";
	NetWorkUtils netWorkUtils;
	
	ListViewEx listView;
	FriendAdapter adapter;
	
	ArrayList<FriendItem> friendsList;
	SharedPreferences preference;
	ProgressDialog dialog;
	FriendsAct instance;
	TextView emptyTv;
	/**
	 * One-based page number; it is incremented before a load-more request and decremented again if
	 * that request fails.
	 */
	int page = 1;
	/**
	 * Guards onLoad: true while a load-more request is in flight, so scroll events arriving
	 * meanwhile start no second request.
	 */
	boolean isLoadMoreing = false;
	RefershReceiver refreshReceiver;
	IntentFilter filter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendslist);
		instance = this;
		initMainViews();
		initMainDatas();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		try{
			// Registration here and unregistration in onPause keep the receiver active only while
			// the screen is in front; the catch blocks swallow any exception from either call.
			registerReceiver(refreshReceiver,filter);
		}catch(Exception ex){
			
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		try{
			unregisterReceiver(refreshReceiver);
		}catch(Exception ex){
			
		}
	}
		
	public void initMainViews(){
		emptyTv = (TextView)(findViewById(R.id.emptyTips));
		listView = (ListViewEx)findViewById(R.id.friendsLv);
		listView.setOnItemClickListener(itemListener);
		listView.setonLoadListener(loadListener);
		netWorkUtils = new NetWorkUtils(this,this);
		friendsList = new ArrayList<FriendItem>();
		// The stored "code" value is read fresh for each request and falls back to an empty string
		// when absent.
		preference = getSharedPreferences("preference",Activity.MODE_PRIVATE);
		refreshReceiver = new RefershReceiver();
		filter = new IntentFilter();
		filter.addAction("com.android.travel36.Refresh");
	}
	
	 public void initMainDatas(){
		if(Utils.isNetWrokAvaible(this)){
			// Cleared so that a refresh, which sets page to 1, re-enables load-more after an empty
			// later page had left the flag set.
			isLoadMoreing = false;
			// The dialog is cancelable and is dismissed by the handler on message 10065 or 10064.
			dialog = ProgressDialog.show(instance,"", "正在获取消息...", true,true);
			String code = preference.getString("code", "");
			String requestUrl = "http://203.0.113.10/api/app/business/friend_action?app_id=36&code="+code+"&page="+page;
			netWorkUtils.requestDoGet(requestUrl,10063);
		}else{
			Toast.makeText(this,R.string.no_net,Toast.LENGTH_SHORT).show();
		}		
	}
	 
	 /**
	  * No progress dialog here; the list footer made visible in onLoad acts as the indicator, and
	  * id 10102 lets failures roll page back.
	  */
	 public void loadMoreMainDatas(){
			if(Utils.isNetWrokAvaible(this)){
				String code = preference.getString("code", "");
				String requestUrl = "http://203.0.113.10/api/app/business/friend_action?app_id=36&code="+code+"&page="+page;
				netWorkUtils.requestDoGet(requestUrl,10102);
			}else{
				Toast.makeText(this,R.string.no_net,Toast.LENGTH_SHORT).show();
			}		
		}
	
	

	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		// Results go through the handler so the list and views are changed in its message loop on
		// the thread that created the activity.
		if(callBackId == 10063){
			Message msgFriendsList = handler.obtainMessage(10065,result);
			handler.sendMessage(msgFriendsList);
		}else if(callBackId == 10102){
			// Clearing the flag allows the next scroll to the end to request another page.
			isLoadMoreing = false;
			Message msgFriendsList = handler.obtainMessage(10065,result);
			handler.sendMessage(msgFriendsList);
		}
	}

	@Override
	public void onCallbackFailed(int callBackId) {
		if(callBackId == 10063){
			handler.sendEmptyMessage(10064);
		}else if(callBackId == 10102){
			isLoadMoreing = false;
			// Steps back so the next onLoad retries the same page: page 3 fails, page becomes 2,
			// and the next onLoad increments it to 3 again.
			page--;
			handler.sendEmptyMessage(10103);
		}
	}
	
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			int mWhat = msg.what;
			if(mWhat == 10065){
				dialog.dismiss();
				String result = (String)msg.obj;
				ArrayList<FriendItem> tempList = JsonUtils.parseFriends(result);
				if(!tempList.isEmpty()){
					// Page 1 replaces the contents, so after a refresh old entries are dropped;
					// later pages are appended.
					if(page == 1){
						friendsList.clear();
					}
					friendsList.addAll(tempList);
					if(!friendsList.isEmpty()){
						emptyTv.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						// The adapter is created once; later results are pushed into it with
						// updateDatas.
						if(adapter == null){
							adapter = new FriendAdapter(instance,friendsList,listView);
							listView.setAdapter(adapter);
							listView.setSelection(0);
						}else{
							adapter.updateDatas(friendsList);
						}
					}
				}else{
					// An empty result for a later page means there is no more data.
					if(page != 1){
						listView.getFootView().setVisibility(View.GONE);
						// no further pages: keep the flag set so no more loads start
						isLoadMoreing = true;
						Toast.makeText(instance, "暂无更多信息", Toast.LENGTH_SHORT).show();
					}else{
						// An empty first page swaps the list for the empty-tip text.
						emptyTv.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				}
			}else if(mWhat == 10064){
				dialog.dismiss();
				Toast.makeText(instance, "获取商友圈信息失败", Toast.LENGTH_LONG).show();
				Toast.makeText(instance, "点击商友圈刷新数据", Toast.LENGTH_LONG).show();
			}else if(mWhat == 10103){
				listView.getFootView().setVisibility(View.GONE);
				Toast.makeText(instance, "获取更多信息失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	ListViewEx.OnLoadListener loadListener = new ListViewEx.OnLoadListener() {
		
		@Override
		public void onLoad() {
			// Load-more only runs once the list holds at least 10 entries; with, say, 7 entries
			// the footer is removed instead.
			if(friendsList.size() >= 10){
			if(!isLoadMoreing){
				if(Utils.isNetWrokAvaible(instance)){
					isLoadMoreing = true;
					page ++;			
					if(listView.getFootView().getVisibility() != View.VISIBLE){
						listView.getFootView().setVisibility(View.VISIBLE);
					}					
					loadMoreMainDatas();
				}else{
					Toast.makeText(instance, R.string.no_net, Toast.LENGTH_SHORT).show();
				}							
			}}else{
				if(listView.getFootView() != null){
					listView.removeFooterView(listView.getFootView());
				}
			}
			
		}
	};
	
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The click position is used directly as an index into friendsList.
			FriendItem fitem = friendsList.get(position);
			String action = fitem.getAction();
			Intent intent = null;
			// Action "1" opens a business, "2" a product and "4" an info article, each with the
			// item id under its own extra key; any other action starts nothing.
			if ("1".equals(action)) {
				intent = new Intent(instance,
						BusinessDetailAct.class);
				intent.putExtra("bId", fitem.getId());

			} else if ("2".equals(action)) {
				intent = new Intent(instance,
						ProductDetailAct.class);
				intent.putExtra("pId", fitem.getId());
			} else if ("4".equals(action)) {
				intent = new Intent(instance,
						ZiXunDetailAct.class);
				intent.putExtra("infoId", fitem.getId());
			}
			if (intent != null) {
				instance.startActivity(intent);
			}
		}
	};
	
	class RefershReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.android.travel36.Refresh")){
				// Resetting to page 1 makes the handler clear the list before adding the fresh
				// results.
				page = 1;
				initMainDatas();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
