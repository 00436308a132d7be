/*
 * Builds the home screen: onCreate sends two GET requests, one for the poster banner (id 10005)
 * and one for up to 10 recent info articles (id 10000). Successful results are re-posted to the
 * handler as 10006 and 10001. Message 10006 builds a pager adapter from the screen width and the
 * indicator group, and 10001 fills the advisory layout with one clickable title row per article.
 * Selecting a pager page marks the indicator child with the same index. The buttons open the info,
 * product and business lists, and a search from the button or the Enter key opens SearchAct with
 * the text as extra "q".
 */
package com.android.travel.act;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.business.BusinessListAct;
import com.android.travel.act.product.ProductListAct;
import com.android.travel.act.zixun.ZiXunDetailAct;
import com.android.travel.act.zixun.ZiXunItem;
import com.android.travel.act.zixun.ZiXunListAct;
import com.android.travel.adapter.ViewPagerAdapterEx;
import com.android.travel.bean.TuiGuangItem;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;

import java.util.ArrayList;

public class HomePageAct extends Activity implements OnDataCallBack {
	ViewPager mViewPager;
	LinearLayout circleGroup;
	EditText editSearch;
	String TAG = "HomePageAct";
	ArrayList<ZiXunItem> adList;
	ViewPagerAdapterEx pageAdapter;
	HomePageAct instance;
	NetWorkUtils netWorkUtils;
	/**
	 * The display width is captured in onCreate and handed to the pager adapter.
	 */
	int width;
	LinearLayout zixunLayout;
	Button moreBtn;

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int mWhat = msg.what;
			if (mWhat == 10006) {
				String result = (String) msg.obj;
				ArrayList<TuiGuangItem> list = JsonUtils.parseTuiGuangData(result);
				// Each poster response builds a fresh adapter; circleGroup is the same group whose
				// children onPageSelected toggles.
				pageAdapter = new ViewPagerAdapterEx(instance, width, list, circleGroup);				
				mViewPager.setAdapter(pageAdapter);
			}else if(mWhat == 10001){
				String result = (String)msg.obj;
				// adList is replaced as a whole and initAdvisory reads it straight afterwards.
				adList = JsonUtils.parseInfoMationList(result);
				initAdvisory();
			}
		}
	};
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is set in initAdvisory; a clicked view without a tag does nothing.
			ZiXunItem item = (ZiXunItem) v.getTag();
			if (item != null) {
				Intent intent = new Intent(instance, ZiXunDetailAct.class);
				intent.putExtra("infoId", item.getZiXunId());
				instance.startActivity(intent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager wm = getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		setContentView(R.layout.activity_homepage);
		instance = this;
		// Views and netWorkUtils must exist before the two requests start, because their results
		// write into mViewPager, circleGroup and zixunLayout.
		initMainViews();
		initSpreadData();
		initZixunData();
	}

	private void initMainViews() {
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		editSearch = (EditText)findViewById(R.id.searchEdit);
		zixunLayout = (LinearLayout) findViewById(R.id.advisoryLayout);
		circleGroup = (LinearLayout) findViewById(R.id.circleImagesGroup);
		moreBtn = (Button)findViewById(R.id.advisory_more_btn);
		// Removes focus from the search field, which was just looked up from the layout.
		editSearch.clearFocus();
		editSearch.setOnKeyListener(keyListener);
		mViewPager.setOnPageChangeListener(new PageChangeListener());
		netWorkUtils = new NetWorkUtils(this, this);
	}

	private void initSpreadData() {
		String requestUrl = "http://203.0.113.10/api/app/poster/index?app_id=36";
		netWorkUtils.requestDoGet(requestUrl,
				10005);
	}

	private void initZixunData() {
		String requetUrl = "http://203.0.113.10/api/app/information/public_list?app_id=36&count=10";
		netWorkUtils.requestDoGet(requetUrl, 10000);
	}

	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		if (callBackId == 10005) {
			Message mMessage = handler.obtainMessage(
					10006, result);
			handler.sendMessage(mMessage);
		}else if(callBackId == 10000){
			Message mMessage = handler.obtainMessage(
					10001, result);
			handler.sendMessage(mMessage);
		}
	}

	@Override
	public void onCallbackFailed(int callBackId) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int index) {
			// The page index is matched to the child index: selecting page 2 selects the third
			// indicator and deselects the rest.
			for (int i = 0; i < circleGroup.getChildCount(); i++) {
				ImageView raido = (ImageView) circleGroup.getChildAt(i);
				if (i == index) {
					raido.setSelected(true);
				} else {
					raido.setSelected(false);
				}
			}
		}
	}

	private void initAdvisory() {
		// An empty result leaves the existing rows and the more button untouched; otherwise old
		// rows are removed before the new ones are added.
		if(!adList.isEmpty()){
			zixunLayout.removeAllViews();
			LayoutInflater layoutInflater = getLayoutInflater();
			for(int i=0;i<adList.size();i++){
				View itemView = layoutInflater.inflate(R.layout.homepage_advisory_item, null);
				TextView titleView = (TextView)itemView.findViewById(R.id.advisory_title);
				ZiXunItem item = adList.get(i);
				titleView.setText(item.getZiXunTitle());
				zixunLayout.addView(itemView);
				// The tag carries the article to the shared click listener, which reads its id.
				itemView.setTag(item);
				itemView.setOnClickListener(listener);				
			}
			moreBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the info list, the same screen moreBtn$Click opens.
	 */
	public void travelBtn$Click(View view) {
		Intent intent = new Intent(this, ZiXunListAct.class);
		startActivity(intent);
	}

	public void productBtn$Click(View view) {
		Intent intent = new Intent(this, ProductListAct.class);
		startActivity(intent);
	}

	public void memberBtn$Click(View view) {
		Intent intent = new Intent(this, BusinessListAct.class);
		startActivity(intent);
	}
	
	public void searchBtn$Click(View view){
		handleSeach();
	}
	
	public void moreBtn$Click(View view){
		Intent intent = new Intent(this, ZiXunListAct.class);
		startActivity(intent);
	}
	
	View.OnKeyListener keyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Acting only on ACTION_DOWN starts one search per Enter press; returning false leaves
			// the key event unconsumed.
			if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
				Utils.hideInputMethod(instance);
				handleSeach();
			}
			return false;
		}
	};
	
	private void handleSeach(){
		// Only completely empty text is rejected; whitespace-only text is still sent as the query.
		if(!TextUtils.isEmpty(editSearch.getText())){
			String searchTxt = editSearch.getText().toString();
			Intent intent = new Intent(this,SearchAct.class);
			intent.putExtra("q", searchTxt);
			startActivity(intent);
		}else{
			Toast.makeText(this, R.string.search_txt_empty, Toast.LENGTH_SHORT).show();
		}
	}
}
