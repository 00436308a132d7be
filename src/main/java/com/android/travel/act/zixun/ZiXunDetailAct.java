/*
 * Shows one news item's detail screen and lets the user share it to Sina Weibo, Tencent Weibo or
 * QQ Zone, logging in with QQ and binding that account when needed. Network replies arrive through
 * onCallbackSuccessed and onCallbackFailed as request ids, which are turned into messages for the
 * handler, so views, dialogs and toasts are updated from the handler's thread. The handler routes
 * each message id to a step: filling the views, running a share, handling an expired token, or
 * continuing the QQ login and binding chain. The dialog field is shared by every request and holds
 * whichever progress dialog was opened last, which the matching handler branch dismisses.
 */
package com.android.travel.act.zixun;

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
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.AccountAct;
import com.android.travel.bean.BindItem;
import com.android.travel.db.BuyiDB;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.AsyncImageLoader;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.ListenerEx;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯详情界面
 */
public class ZiXunDetailAct extends Activity implements OnDataCallBack {

	String TAG = "ZiXunDetailAct";  //调试用

	//UI
	Button backBtn;  //返回按钮
	Button homeBtn;  //主页按钮
	TextView titleTv;  //标题文本框
	TextView timeTv;  //时间文本框
	TextView ziXunTitleTv;  //资讯标题文本框
	TextView contentTv;  //资讯内容文本框
	ImageView pictureIv;  //资讯图片
	ProgressDialog dialog;  //进度条对话框
	LinearLayout shareBtn;  //分享按钮


	//Data
	NetWorkUtils netWorkUtils;  //联网工具类
	ZiXunItem ziXunItem;  //资讯对象
	BuyiDB database;  //数据库
	ListenerEx listenerEx;  //监听工具
	/**
	 * Screen width in pixels, read once in onCreate and used in initData to size the picture.
	 */
	int width;
	String infoId;  //资讯ID
	Tencent mTencent;  //腾讯SDK
	SharedPreferences preference;
	BindItem item;
	ZiXunDetailAct instance;
	/**
	 * type remembers the target of the last share request, so the 10110 branch knows which login
	 * to restart when the server reports an invalid token; token and openId are filled by the QQ
	 * login and later sent as "token#openId" when binding.
	 */
	String token,openId,type;  //QQ令牌、openid、分享类别

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager wm = this.getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		setContentView(R.layout.activity_zixun_detail);
		instance = this;
		// Views must be bound and netWorkUtils must not yet be needed before requestMainDatas
		// runs; requestMainDatas creates netWorkUtils itself, and later requests reuse it.
		initMainViews();
		requestMainDatas();
	}

	/**
	 * 初始化UI
	 */
	public void initMainViews(){
		backBtn = (Button) findViewById(R.id.title_back_btn);  //返回按钮
		homeBtn = (Button) findViewById(R.id.title_home_btn);  //主页按钮
		titleTv = (TextView) findViewById(R.id.title_text_tv);  //标题文本框
		timeTv = (TextView) findViewById(R.id.zixun_time);  //时间文本框
		ziXunTitleTv = (TextView) findViewById(R.id.zixun_title);  //资讯标题文本框
		contentTv = (TextView) findViewById(R.id.zixun_content);  //资讯内容文本框
		pictureIv = (ImageView) findViewById(R.id.zixun_img);  //资讯图片
		shareBtn = (LinearLayout) findViewById(R.id.zixun_shareBtn);  //分享按钮
		backBtn.setVisibility(View.VISIBLE);
		homeBtn.setVisibility(View.VISIBLE);
		titleTv.setText(R.string.zixun_detail);
		database = new BuyiDB(this);
		item = database.queryState();
		listenerEx = new ListenerEx(ZiXunDetailAct.this);
		// Tencent instance that runs the QQ login and profile request and receives forwarded
		// activity results in onActivityResult.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		preference = getSharedPreferences("preference", MODE_PRIVATE);
		// handler is an instance field initializer, so it already exists here even though it is
		// declared further down; share clicks end up in the 11118 branch with the chosen position.
		shareBtn.setOnClickListener(listenerEx.createListener(handler));
	}

	/**
	 * 请求数据
	 */
	public void requestMainDatas(){
		netWorkUtils = new NetWorkUtils( this, this);
		// infoId comes from the launching Intent and is reused by every share URL.
		infoId = getIntent().getStringExtra("infoId");
		if(Utils.isNetWrokAvaible(this)){
			// Indeterminate, cancelable dialog; the 10012 or 10013 branch dismisses it. With no
			// network no dialog is opened and no request is sent.
			dialog=ProgressDialog.show(this,"","正在加载数据",true,true);
			String url = "http://203.0.113.1/api/app/information/detail?information_id="+infoId;
			netWorkUtils.requestDoGet(url, 10011);
		}else{
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 请求绑定状态
	 */
	public void requestBindSate(){
		// Fetches the user's binding state with the stored login code; the reply comes back as
		// request id 10081 and is handled in the 10083 or 10082 branch.
		dialog=ProgressDialog.show(ZiXunDetailAct.this,"","正在更新数据信息...",true,true);
		String code = preference.getString("code", "");  //令牌
		String url = "http://203.0.113.1/api/app/user/get_binding?app_id=36&code="+code;
		netWorkUtils.requestDoGet(url, 10081);
	}

	/**
	 * Handler() without a Looper binds to the thread that builds the Activity, so every branch
	 * below may touch views.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==10012){
				dialog.dismiss();
				String result = (String)msg.obj;
				// The parsed item may be null; initData then leaves the views unchanged.
				ziXunItem = JsonUtils.parseInfoDetail(result);
				initData();
			}else if(msg.what==10013){
				dialog.dismiss();
				Toast.makeText(instance, "获取数据失败", Toast.LENGTH_SHORT).show();
			}else if(msg.what==11118){
				// 11118 carries the Integer position of the chosen share target; shareWeibo maps
				// 1, 2 and 6 to targets and ignores other values.
				int position = (Integer) msg.obj;
				shareWeibo(position);
			}else if(msg.what==10110){
				dialog.dismiss();
				String result = (String)msg.obj;
				// All three share requests report here; only the exact string "true" counts as
				// success. Otherwise JsonUtils.checkInvalid decides whether it is an expired
				// token, and type picks Sina login for "sina" or QQ login for "qq" and "qzone".
				if("true".equals(result)){
					Toast.makeText(instance,"分享成功！", Toast.LENGTH_SHORT).show();
				}else{
					//Token失效
					if(JsonUtils.checkInvalid(result)){
						if("sina".equals(type)){
							Toast.makeText(instance, "新浪微博Token失效，请重新授权", Toast.LENGTH_SHORT).show();
							startSinaOauth();
						}else if("qq".equals(type)){
							Toast.makeText(instance, "QQ Token失效，请重新授权", Toast.LENGTH_SHORT).show();
							startQqOauth();
						}else if("qzone".equals(type)){
							Toast.makeText(instance, "QQ Token失效，请重新授权", Toast.LENGTH_SHORT).show();
							startQqOauth();
						}
					}else{
						Toast.makeText(instance,"分享失败！", Toast.LENGTH_SHORT).show();
					}


				}

			}else if(msg.what==10109){
				dialog.dismiss();
				Toast.makeText(instance, "分享失败！", Toast.LENGTH_SHORT).show();
			}else if(msg.what==10082){
				dialog.dismiss();
				Toast.makeText(instance, "更新信息失败", Toast.LENGTH_SHORT).show();
			}else if(msg.what==10083){
				dialog.dismiss();
				String result = (String)msg.obj;
				// The local bind state is replaced only when parsing succeeds; delState runs
				// before addState so one row stays stored. The success toast shows either way.
				item = JsonUtils.parseBindState(result);
				if(item!=null){
					database.delState();
					database.addState(item);
				}
				Toast.makeText(instance, "更新信息成功", Toast.LENGTH_SHORT).show();
			}else if(msg.what==11114){
				// Second step of QQ binding: after login, requests the simple user profile;
				// BaseApiListener sends its nickname back as 11115.
				mTencent.requestAsync("user/get_simple_userinfo", null,
						"GET", new BaseApiListener("get_simple_userinfo", false), null);
			}else if(msg.what==11115){
				String nickName = (String) msg.obj;
				// Third step: posts the binding with the login token and openid joined by "#", and
				// the nickname as account.
				bindWeibo(token+"#"+openId,nickName);
			}else if(msg.what==10044){
				dialog.dismiss();
				String result = (String)msg.obj;
				String code = JsonUtils.parseRegistResult(result);
				// Binding succeeded: the code returned by the server replaces the stored one and
				// marks the user logged in, so later shares pass Utils.checkLogin.
				preference.edit().putBoolean("login", true).putString("code", code).commit();
			}else if(msg.what==10043){
				dialog.dismiss();
				Toast.makeText(instance, "绑定QQ失败", Toast.LENGTH_SHORT).show();
			}

		}

	};

	/**
	 * 主数据初始化
	 */
	public void initData(){
		if(ziXunItem!=null){
			ziXunTitleTv.setText(ziXunItem.getZiXunTitle());
			timeTv.setText(ziXunItem.getZiXunTime());
			contentTv.setText(ziXunItem.getZiXunContent());
			ArrayList<String> urlList = ziXunItem.getZiXunPicture();
			ArrayList<HashMap<String, String>> infoList = ziXunItem.getPicInfo();
			// Only the first picture is shown. Its size comes from the first picInfo map; a
			// missing, empty or "null" width or height keeps 1, so a picture with no size info is
			// drawn as a square.
			if(urlList!=null&&!urlList.isEmpty()){
				String url = urlList.get(0);
				int iw=1,ih=1;
				if(!infoList.isEmpty()){
					HashMap<String, String> map = infoList.get(0);
					if(!TextUtils.isEmpty(map.get("width"))&&!"null".equals(map.get("width"))){
						iw = Integer.parseInt(map.get("width"));
					}
					if(!TextUtils.isEmpty(map.get("height"))&&!"null".equals(map.get("height"))){
						ih = Integer.parseInt(map.get("height"));
					}
				}
				int w = width-20;
				// Keeps the picture's aspect ratio at nearly full screen width. Example: screen
				// 720, picture 400x300 gives w = 700 and h = 300/400 × 700 = 525.
				float h = ((float)ih/iw)*w;
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(w,(int)h);
				params.gravity = Gravity.CENTER;
				pictureIv.setLayoutParams(params);   //按原图比例缩放
				AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
				// loadDrawable may return a drawable at once; otherwise the callback sets the
				// image later, and the default picture shows in the meantime.
				Drawable drawable = asyncImageLoader.loadDrawable(ZiXunDetailAct.this,url, new AsyncImageLoader.ImageCallback() {
					//请求图片返回后的回调函数
					@Override
					public void imageLoaded(Drawable drawable, String imageUrl) {
						if(drawable!=null){
							pictureIv.setImageDrawable(drawable);
						}
					}
				});
				if(drawable!=null){
					pictureIv.setImageDrawable(drawable);
				}else{
					pictureIv.setImageResource(R.drawable.photo_default);  //默认图片
				}

			}
		}
	}

	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		// Maps each finished request id to a handler message: 10011 detail to 10012; the three
		// shares 10108, 10111 and 10114 all to 10110; bind state 10081 to 10083. For binding
		// 10042, a null code from parseRegistResult counts as failure (10043), otherwise success
		// (10044).
		if(callBackId==10011){
			Message msg = handler.obtainMessage(10012, result);
			handler.sendMessage(msg);
		}else if(callBackId==10108){
			Message msg = handler.obtainMessage(10110, result);
			handler.sendMessage(msg);
		}else if(callBackId==10111){
			Message msg = handler.obtainMessage(10110, result);
			handler.sendMessage(msg);
		}else if(callBackId==10114){
			Message msg = handler.obtainMessage(10110, result);
			handler.sendMessage(msg);
		}else if(callBackId==10081){
			Message msg = handler.obtainMessage(10083, result);
			handler.sendMessage(msg);
		}else if(callBackId==10042){
			Message msg = handler.obtainMessage(JsonUtils.parseRegistResult(result) == null ? 10043 : 10044, result);
			handler.sendMessage(msg);
		}


	}

	@Override
	public void onCallbackFailed(int callBackId) {
		// Failure ids map to the handler's error branches; all three share requests share 10109.
		if(callBackId==10011){
			handler.sendEmptyMessage(10013);
		}else if(callBackId==10108){
			handler.sendEmptyMessage(10109);
		}else if(callBackId==10081){
			handler.sendEmptyMessage(10082);
		}else if(callBackId==10042){
			handler.sendEmptyMessage(10043);
		}else if(callBackId==10111){
			handler.sendEmptyMessage(10109);
		}else if(callBackId==10114){
			handler.sendEmptyMessage(10109);
		}
	}

	/**
	 * 返回按钮点击
	 * @param v
	 */
	public void btnBack$Click(View v){
		finish();
	}

	/**
	 * 返回主页按钮点击
	 * @param v
	 */
	public void btnHome$Click(View v){
		// Result 9999 tells the caller to return to the home screen.
		setResult(9999);  //到主页
		finish();
	}

	//返回结果
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A Sina authorization result (resultCode 9993) only shows a toast; any other result is
		// passed to the Tencent SDK, whose login listener then runs.
		if(resultCode==9993){
			Toast.makeText(this, "新浪微博授权成功！", Toast.LENGTH_SHORT).show();
		}else{
			//使用腾讯登录
			mTencent.onActivityResult(requestCode, resultCode, data);
		}

	}

	public  void startSinaOauth(){
		Intent intent = new Intent(ZiXunDetailAct.this, AccountAct.class);
		//授权类别
		intent.putExtra("weibo", "sina");
		// Opens AccountAct for Sina authorization, with "weibo" set to "sina".
		startActivityForResult(intent, 9993);
	}

	/**
	 * 腾讯QQ第三方授权登陆
	 */
	public void startQqOauth(){
		IUiListener listener = new BaseUiListener() {
            @Override
            protected void doComplete(JSONObject values) {
        		// Runs when QQ login completes: opens the binding dialog, saves openid and
        		// access_token, then starts the profile step through message 11114. A JSON error
        		// leaves the old token and openId in place.
        		dialog=ProgressDialog.show(instance,"","正在绑定用户信息...",true,true);
            	if(values!=null){
            		try {
						openId = values.getString("openid");
						token = values.getString("access_token");
					} catch (JSONException e) {
						e.printStackTrace();
					}
            	}
            	handler.sendEmptyMessage(11114);
            }
        };
        // Requested permission scopes, including the profile read used for the nickname and the
        // share scopes.
        mTencent.login(this, "get_simple_userinfo,add_share,add_t,add_pic_t", listener);
	}

	/**
	 * 绑定微博账号
	 */
	public void bindWeibo(String token,String account){
		String url = "http://203.0.113.1/api/app/user/create_binding";
		String code = preference.getString("code", "");  //令牌
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type","qq"));
		params.add(new BasicNameValuePair("token",token));
		params.add(new BasicNameValuePair("account",account));
		// sync and app_id are fixed values sent with every binding; the reply is handled as
		// request id 10042.
		params.add(new BasicNameValuePair("sync", "product#information"));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("app_id", "36"));
		netWorkUtils.requestDoPost(url, 10042, params);
	}

	/**
	 * 分享到新浪微博、腾讯微博或QQ空间
	 * @param position
	 */
	public void shareWeibo(int position){
		// Each target works the same way: if logged in, send the share request with the stored
		// code and its own request id, and show a dialog; if not, start the login for that target
		// (Sina for 1, QQ for 2 and 6).
		if(position==1){  //新浪微博分享
			boolean loging = Utils.checkLogin(preference);
			if(loging){
				String code = preference.getString("code", "");
				type = "sina";   //新浪微博
				String url = "http://203.0.113.1/api/app/information/share?app_id=36&code="+code+"&type="+type+"&information_id="+infoId;
				netWorkUtils.requestDoGet(url, 10108);
				dialog=ProgressDialog.show(this,"","正在分享到新浪微博...",true,true);
			}else{  //没有授权
				startSinaOauth();
			}
		}else if(position==2){  //腾讯微博分享
			boolean loging = Utils.checkLogin(preference);
			if(loging){
				String code = preference.getString("code", "");
				type = "qq";   //腾讯微博
				String url = "http://203.0.113.1/api/app/information/share?app_id=36&code="+code+"&type="+type+"&information_id="+infoId;
				netWorkUtils.requestDoGet(url, 10111);
				dialog=ProgressDialog.show(this,"","正在分享到腾讯微博...",true,true);
			}else{  //没有授权
				startQqOauth();
			}
		}else if(position==6){ //QQ空间分享
			boolean loging = Utils.checkLogin(preference);
			if(loging){
				String code = preference.getString("code", "");
				type = "qzone";   //QQ空间
				String url = "http://203.0.113.1/api/app/information/share?app_id=36&code="+code+"&type="+type+"&information_id="+infoId;
				netWorkUtils.requestDoGet(url, 10114);
				dialog=ProgressDialog.show(this,"","正在分享到QQ空间...",true,true);
			}else{  //没有授权
				startQqOauth();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 自定义监听器
	 *
	 */
	private class BaseApiListener implements IRequestListener {
		private String mScope = "all";
		private Boolean mNeedReAuth = false;

		/**
		 * scope and needReAuth are stored as given.
		 */
		public BaseApiListener(String scope, boolean needReAuth) {
			mScope = scope;
			mNeedReAuth = needReAuth;
		}

		@Override
		public void onComplete(final JSONObject response, Object state) {
			doComplete(response, state);
		}

		/**
		 * A null response does nothing; a response without "nickname" sends 10043, so the
		 * binding-failed toast shows and the dialog is dismissed.
		 */
		protected void doComplete(JSONObject response, Object state) {
			if(response!=null){
				try {
					String nickName = response.getString("nickname");
					Message msg = handler.obtainMessage(11115, nickName);
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(10043);
				}
			}

		}

		@Override
		public void onIOException(final IOException e, final Object state) {

		}

		@Override
		public void onMalformedURLException(final MalformedURLException e,
				final Object state) {

		}

		@Override
		public void onJSONException(final JSONException e, final Object state) {

		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException arg0,
				Object arg1) {

		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException arg0,
				Object arg1) {

		}

		@Override
		public void onUnknowException(Exception arg0, Object arg1) {

		}

		@Override
		public void onHttpStatusException(HttpStatusException arg0, Object arg1) {

		}

		@Override
		public void onNetworkUnavailableException(
				NetworkUnavailableException arg0, Object arg1) {

		}
	}

	/**
	 * 授权自定义监听器
	 *
	 */
	private class BaseUiListener implements IUiListener {
		@Override
        public void onComplete(JSONObject response) {
            doComplete(response);
        }

        /**
         * Hook that startQqOauth overrides to receive the login result; errors and cancels are
         * ignored, so the flow stops there.
         */
        protected void doComplete(JSONObject values) {

        }

		@Override
		public void onError(UiError e) {

		}

		@Override
		public void onCancel() {

		}
	}

}
