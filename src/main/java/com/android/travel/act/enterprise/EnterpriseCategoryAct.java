/*
 * Shows every business category as a checklist and lets the user save which ones their business
 * belongs to. Loading chains two GET requests under one progress dialog. The full list (id 10023)
 * builds the adapter, and only then are the user's own categories (id 10054) fetched and marked as
 * checked. Submitting posts the selected ids, joined by commas, with id 10057. Each callback id
 * becomes a handler message, with separate codes for success and failure, and the handler updates
 * the UI.
 */
package com.android.travel.act.enterprise;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.category.CategoryItem;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EnterpriseCategoryAct extends Activity implements
		OnDataCallBack {
	String TAG = "EnterpriseCategoryAct";
	EnterpriseCategoryAct instance;
	
	Button leftBtn,rightBtn;
	TextView titleTv;
	
    ListView mListView;

	/**
	 * Built once, from the first non-empty full list; it stays null until then, which
	 * btnSubmit$Click checks for.
	 */
	EnterpriseCategoryAdapter categoryAdapter;
	ArrayList<CategoryItem> totalCategoryList;

	SharedPreferences preference;

	ProgressDialog dialog;

	NetWorkUtils netWorkUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_category);
		instance = this;
		initMainViews();
		initMainDatas();
	}
	
	public void initMainViews(){
		leftBtn = (Button)findViewById(R.id.title_submit_btn);
		rightBtn = (Button)findViewById(R.id.title_out_btn);
		titleTv = (TextView)findViewById(R.id.title_text_tv);
		mListView = (ListView) findViewById(R.id.enterprise_sort);
		
		leftBtn.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.VISIBLE);
		titleTv.setText(R.string.category_cn);
		
		netWorkUtils = new NetWorkUtils(instance, this);
		
		preference = getSharedPreferences("preference", Context.MODE_PRIVATE);
	}
	
	public void initMainDatas(){
		if(Utils.isNetWrokAvaible(instance)){
			// Cancelable dialog that stays open across both loading requests; it is dismissed when
			// the first request fails or when the second returns any result.
			dialog = ProgressDialog.show(instance, "", "正在读取分类信息", true,true);
			
			String totalSortUrl = "http://203.0.113.10/api/app/business/category?app_id=36";
			netWorkUtils.requestDoGet(totalSortUrl,10023);
		}
		else Toast.makeText(instance, R.string.no_net
				, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Called only from the handler after the full list has loaded, so the adapter exists by the
	 * time this reply is applied.
	 */
	public void initCurrentData(){
		String code = preference.getString("code", "");
		String privateSortUrl = "http://203.0.113.10/api/app/business/private_category?app_id=36&code="+code;
		netWorkUtils.requestDoGet(privateSortUrl, 10054);
	}
	
	public void btnSubmit$Click(View view){
		if(Utils.isNetWrokAvaible(instance)){
			// A missing adapter counts as an empty selection, so the user is asked to pick at
			// least one category.
			ArrayList<String> cateIds = categoryAdapter == null ? new ArrayList<String>() : categoryAdapter.getSelectedIds();
			if(cateIds.size()<1){
				Toast.makeText(instance, "至少选中一个分类", Toast.LENGTH_SHORT).show();
				return;
			}
			
			dialog = ProgressDialog.show(instance, "", "正在更新分类信息",true,true);
			String code = preference.getString("code", "");
			// For example, selected ids 3 and 7 become "3,7" in business_cats.
			String categoryIds = TextUtils.join(",", cateIds);
			ArrayList<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_id", "36"));
			paramsList.add(new BasicNameValuePair("code", code));
			paramsList.add(new BasicNameValuePair("business_cats", categoryIds));
	
			String sendUrl = "http://203.0.113.10/api/app/business/update";
			netWorkUtils.requestDoPost(sendUrl, 10057, paramsList);
		}
		else Toast.makeText(instance, R.string.no_net
				, Toast.LENGTH_SHORT).show();
	}
	
	public void btnOut$Click(View view){
		finish();
	}
	
	Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 10024:
				String result = (String) msg.obj;
				// An empty parse result is treated as a load failure and ends the chain without
				// asking for the user's categories.
				totalCategoryList = JsonUtils.parseProductCategory(result);
				if (!totalCategoryList.isEmpty()) {
					if(categoryAdapter==null){
						categoryAdapter = new EnterpriseCategoryAdapter(instance, totalCategoryList);
						mListView.setAdapter(categoryAdapter);
					}
					initCurrentData();
				} else {
					dialog.dismiss();
					Toast.makeText(instance, "读取分类信息失败，稍后获取",
							Toast.LENGTH_SHORT).show();
				}

				break;
			case 10025:
				dialog.dismiss();
				Toast.makeText(instance, "读取分类信息失败，稍后获取",
						Toast.LENGTH_SHORT).show();
				break;
			case 10056:
				dialog.dismiss();
				String callBack = (String) msg.obj;
				final ArrayList<CategoryItem> privateCategoryList = JsonUtils
						.parseProductCategory(callBack);
				
				// Marks the user's current categories and stores their counts in the adapter,
				// which then redraws the checkboxes.
				categoryAdapter.updateAdapter(privateCategoryList);
				break;
			case 10055:
				dialog.dismiss();
				Toast.makeText(instance, "读取当前用户分类信息失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 10058:
				dialog.dismiss();
				Toast.makeText(instance, "更新分类失败", Toast.LENGTH_SHORT).show();
				break;
			case 10059:
				String restr = (String)msg.obj;
				dialog.dismiss();
				// On success the screen closes; the toast is still created with the finishing
				// activity as its context.
				if(!JsonUtils.checkError(restr)){
					instance.finish();
					Toast.makeText(instance, "更新分类成功",
							Toast.LENGTH_SHORT).show();
				}
				else Toast.makeText(instance, "更新分类失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCallbackSuccessed(int callBackId, String object) {
		// Each request id maps to its own success message, and ids not listed here are ignored.
		if (callBackId == 10023) {
			Message msg = handler.obtainMessage(10024, object);
			handler.sendMessage(msg);
		}
		else if (callBackId == 10054) {
			Message msg = handler.obtainMessage(10056, object);
			handler.sendMessage(msg);
		}
		else if(callBackId == 10057){
			Message msg = handler.obtainMessage(10059, object);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onCallbackFailed(int callBackId) {
		// Failures carry no body, so an empty message with the matching failure code is all that
		// is sent.
		if (callBackId == 10023) {
			handler.sendEmptyMessage(10025);
		}
		else if (callBackId == 10054) {
			handler.sendEmptyMessage(10055);
		}
		else if(callBackId == 10057){
			handler.sendEmptyMessage(10058);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
