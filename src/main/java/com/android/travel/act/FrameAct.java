/*
 * Hosts the app's four main screens as tabs and keeps a bottom bar in step with the current tab.
 * At creation it builds the bar and the tabs, fetches the product category tree into the local
 * database with request id 10014, and starts an update check. Network and update callbacks post to
 * the handler, which either stores the categories or shows the update dialog. Tapping the info,
 * friends or settings button first checks login state; without a login it starts LoginAct for a
 * result, whose code onActivityResult turns into a tab switch. Back presses are intercepted so the
 * user confirms before the process exits.
 */
package com.android.travel.act;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.category.ProductAllCategoryItem;
import com.android.travel.db.BuyiDB;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.interfaces.UpdateCallBack;
import com.android.travel.update.BuyiUpdate;
import com.android.travel.utils.DialogTools;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class FrameAct extends TabActivity implements OnDataCallBack,
		UpdateCallBack {
	String TAG = "MainActivity";
	FrameAct instance;
	BuyiDB database;
	DialogTools dialogTools;
	NetWorkUtils netWorkUtils;
	SharedPreferences preference;

	RelativeLayout homeLayout;
	RelativeLayout infoLayout;
	RelativeLayout friendsLayout;
	RelativeLayout settingLayout;
	ImageView homeImgView;
	ImageView infoImgView;
	ImageView friendsImgView;
	ImageView settingImgView;
	TabHost mTabHost;

	/**
	 * Counts failed category requests for the one-retry rule in onCallbackFailed.
	 */
	int faileCount = 0;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 10016) {
				String result = (String) msg.obj;
				ArrayList<ProductAllCategoryItem> itemList = JsonUtils
						.parseProductAllCategory(result);
				// Rows are replaced only when the parse produced items, so an empty or unparsable
				// response keeps the cached categories; deleting before inserting keeps old and
				// new rows from mixing.
				if (!itemList.isEmpty()) {
					database.deleteCategory();
					database.addCategory(itemList);
				}
			}else if (what == 11121) {
				String result = (String) msg.obj;
				dialogTools.showUpdateDialog(instance, result, this);
			}else if (what == 11122) {
				Toast.makeText(instance, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = FrameAct.this;
		initMainViews();
		initTabWeidght();
		initProductCategory();
		checkUpdate();
		/*程序异常退出监听*/
		MobclickAgent.onError(this);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics agent can track each visit to this
		// activity.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initMainViews() {
		homeImgView = (ImageView) findViewById(R.id.homePressIv);
		infoImgView = (ImageView) findViewById(R.id.infoPressIv);
		friendsImgView = (ImageView) findViewById(R.id.friendsPressIv);
		settingImgView = (ImageView) findViewById(R.id.settingsPressIv);
		
		homeLayout = (RelativeLayout) findViewById(R.id.home_layout);
		infoLayout = (RelativeLayout) findViewById(R.id.info_layout);
		friendsLayout = (RelativeLayout) findViewById(R.id.friends_layout);
		settingLayout = (RelativeLayout) findViewById(R.id.settings_layout);
		
		// Home starts selected to match setCurrentTab(0) in initTabWeidght.
		homeImgView.setVisibility(View.VISIBLE);
		homeLayout.setSelected(true);
		database = new BuyiDB(instance);
		dialogTools = new DialogTools();
		netWorkUtils = new NetWorkUtils(instance, this);
		preference = getSharedPreferences("preference",
				Context.MODE_PRIVATE);
	}

	
	/**
	 * Tab indices follow the addTab order: home 0, info 1, friend 2, setting 3; the state methods
	 * below rely on these numbers.
	 */
	private void initTabWeidght() {
		mTabHost = this.getTabHost();

		Intent homeIntent = new Intent(this, HomePageAct.class);
		mTabHost.addTab(mTabHost.newTabSpec("home")
				.setContent(homeIntent).setIndicator("home"));
		Intent infoIntent = new Intent(this, EnterpriseInfoAct.class);
		mTabHost.addTab(mTabHost.newTabSpec("info")
				.setContent(infoIntent).setIndicator("info"));
		Intent friendIntent = new Intent(this, FriendsAct.class);
		mTabHost.addTab(mTabHost.newTabSpec("friend")
				.setContent(friendIntent).setIndicator("friend"));
		Intent settingIntent = new Intent(this, SettingsAct.class);
		mTabHost.addTab(mTabHost.newTabSpec("setting")
				.setContent(settingIntent).setIndicator("setting"));
		mTabHost.setCurrentTab(0);
	}

	
	public void home$Click(View view) {
		initBtmState();
		homeLayout.setSelected(true);
		homeImgView.setVisibility(View.VISIBLE);
		mTabHost.setCurrentTab(0);
	}

	public void info$Click(View view) {
		// Without a login the tab is not switched here; LoginAct is started with a type extra and
		// a request code instead.
		if (Utils.checkLogin(preference)) {
			initInfoState();
		} else {
			Intent infoIntent = new Intent(instance, LoginAct.class);
			infoIntent.putExtra("type", "info");
			startActivityForResult(infoIntent, 9992);
		}
	}

	public void friends$Click(View view) {
		if (Utils.checkLogin(preference)) {
			initFriendsState();
		} else {
			Intent friendIntent = new Intent(instance, LoginAct.class);
			friendIntent.putExtra("type", "friend");
			startActivityForResult(friendIntent, 9998);
		}
	}

	public void settings$Click(View view) {
		if (!Utils.checkLogin(preference)) {
			Intent settingIntent = new Intent(instance, LoginAct.class);
			settingIntent.putExtra("type", "settings");
			startActivityForResult(settingIntent, 9997);
		} else {
			initSettingsState();
		}
	}

	private void initInfoState() {
		initBtmState();
		infoLayout.setSelected(true);
		infoImgView.setVisibility(View.VISIBLE);
		mTabHost.setCurrentTab(1);
	}

	private void initFriendsState() {
		// Checked before initBtmState clears the flag, so a second tap on an already selected
		// friends button sends the refresh broadcast; moving this check below initBtmState would
		// stop it from ever firing.
		if(friendsLayout.isSelected()){
			Intent intent=new Intent();
			intent.setAction("com.android.travel36.Refresh");
			sendBroadcast(intent);
		}
		initBtmState();
		friendsLayout.setSelected(true);
		friendsImgView.setVisibility(View.VISIBLE);
		mTabHost.setCurrentTab(2);
	}

	private void initSettingsState() {
		initBtmState();
		settingLayout.setSelected(true);
		settingImgView.setVisibility(View.VISIBLE);
		mTabHost.setCurrentTab(3);
	}

	/**
	 * Clears every button and marker so that each state method can then select exactly one,
	 * keeping a single highlighted item.
	 */
	private void initBtmState() {
		homeImgView.setVisibility(View.GONE);
		infoImgView.setVisibility(View.GONE);
		friendsImgView.setVisibility(View.GONE);
		settingImgView.setVisibility(View.GONE);
		homeLayout.setSelected(false);
		infoLayout.setSelected(false);
		friendsLayout.setSelected(false);
		settingLayout.setSelected(false);
	}

	
	private void initProductCategory() {
		if (Utils.isNetWrokAvaible(this)) {
			String category_url = "http://203.0.113.10/api/app/product/category_relation?&app_id=36";
			netWorkUtils.requestDoGet(category_url, 10014);
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The tab switch depends on the resultCode the started screen sets; any other resultCode,
		// such as when login is left without one, leaves the bar unchanged.
		if (resultCode == 9998) {
			initInfoState();
		} else if (resultCode == 9997) {
			initSettingsState();
		} else if (resultCode == 9992) {
			initFriendsState();
		}
	}

	
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Consumes the back key-down and returns true, so the default back handling does not
		// finish the tab host; other keys and actions go to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			exitApp();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	
	private void exitApp() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.system_tip);
		String msg = this.getString(R.string.exit_message);
		String appName = this.getString(R.string.app_name);
		// The exit text is the localized message formatted with the app name, with a question mark
		// appended.
		String exit_message = String.format(msg, appName) + "?";
		alert.setMessage(exit_message);
		alert.setPositiveButton(R.string.sure_btn,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						instance.finish();
						// After finishing, the process is ended outright, so nothing else in it
						// keeps running.
						System.exit(0);
					}
				});
		// A null listener means cancel only dismisses the dialog.
		alert.setNegativeButton(R.string.cancel_btn, null);
		alert.create().show();
	}

	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		if (callBackId == 10014) {
			Message msg = handler.obtainMessage(10016, result);
			handler.sendMessage(msg);
		}

	}

	@Override
	public void onCallbackFailed(int callBackId) {
		if (callBackId == 10014) {
			faileCount++;
			// First failure: the count becomes 1 and the request is retried; second failure: the
			// count becomes 2 and retries stop. When offline, initProductCategory also skips the
			// retry.
			if (faileCount < 2) {
				initProductCategory();
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);    
	}
	/**
	 * 检查应用更新
	 */
	public void checkUpdate() {
		// Without a network, no update check is made at all.
		if(Utils.isNetWrokAvaible(this)){
			PackageManager packageManager = this.getPackageManager();
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(this
						.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				// The installed versionCode is handed to BuyiUpdate with this activity as the
				// callback; its result comes back through updateSuccess.
				int versionCode = packageInfo.versionCode;
				BuyiUpdate.isUpdate(versionCode, this);
			} catch (PackageManager.NameNotFoundException e) {
			}
			
		}
		
	}

	@Override
	public void updateSuccess(String result) {
		// Posted rather than shown directly, so the dialog is built on the handler's thread
		// whatever thread the update check calls back on.
		Message msg=handler.obtainMessage(11121, result);
		handler.sendMessage(msg);
		
	}

}
