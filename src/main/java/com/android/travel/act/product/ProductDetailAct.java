/*
 * Shows one product's detail screen. Creation reads the product id from the launching intent and
 * requests the detail over the network. Network results arrive through the OnDataCallBack methods,
 * which turn callback ids into message codes for the handler. The handler parses the result and
 * binds it to the text views and to either one image or a one-row grid of thumbnails. Tapping an
 * image opens it full width in a dialog. The share button posts a position that shareWeibo turns
 * into a share request, or into an authorization flow when not logged in. The single dialog field
 * is reassigned for each request and dismissed by the handler branch that receives its result.
 */
package com.android.travel.act.product;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.AccountAct;
import com.android.travel.act.business.BusinessItem;
import com.android.travel.db.BuyiDB;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.AsyncImageLoader;
import com.android.travel.utils.AsyncImageLoader.ImageCallback;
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

public class ProductDetailAct extends Activity implements OnDataCallBack {
	String TAG = "ProductDetailAct";
	
	/**
	 * Set in onCreate before anything else runs, so inner and anonymous classes can use the
	 * activity as a Context and layout inflater.
	 */
	ProductDetailAct instance;
	NetWorkUtils netWorkUtils;
	ProgressDialog dialog;
	Button backBtn, homeBtn;
	TextView titleTv;
	TextView timeTv;
	TextView productTv;
	TextView contentTv;
	TextView priceTv;
	LinearLayout callPhoneBtn;
	TextView companyTv, linkmanTv, phoneTv;
	GridView gridView;
	LinearLayout gridLayout;
	AsyncImageLoader imgLoader;
	//picinfo
	ArrayList<HashMap<String, String>> picinfoList;
	//product project
	ProductItem productItem;
	//business
	BusinessItem bus;
	
	/**
	 * Starts as an empty list, then initData replaces it with the product's picture list. The
	 * adapter and showBigImg index it by the same position as picinfoList.
	 */
	ArrayList<String> urlList;
	
	LinearLayout shareBtn;
	BuyiDB database;
	String productId;
	/**
	 * Pixel width of the display, read in onCreate. showBigImg uses it as the width of the
	 * enlarged image.
	 */
	int screenWidth;
	SharedPreferences preference;
	Tencent mTencent;
	//微博
	String token;
	/**
	 * Share target of the latest share request. When a share result reports an invalid token, the
	 * handler reads it to pick the authorization flow.
	 */
	String type;
	String openId;
	
	ListenerEx listenerEx;
	
	ImageView singleImg;
	LinearLayout singleLayout;
	
	ProductImgAdapters adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager wm = this.getWindowManager();
        screenWidth = wm.getDefaultDisplay().getWidth();
		this.setContentView(R.layout.activity_product_detail);
		instance = this;
		// Views must be found before the request goes out, because the handler fills them when the
		// response arrives.
		initMainViews();
		requestMainDatas();
	}
	
	public void initMainViews(){
		backBtn = (Button)this.findViewById(R.id.title_back_btn);
		homeBtn = (Button)this.findViewById(R.id.title_home_btn);
		titleTv = (TextView)this.findViewById(R.id.title_text_tv);
		timeTv = (TextView)this.findViewById(R.id.product_time);
		productTv = (TextView)this.findViewById(R.id.product_title);
		contentTv = (TextView)this.findViewById(R.id.product_info);
		priceTv = (TextView)this.findViewById(R.id.product_price);
		
		callPhoneBtn = (LinearLayout)this.findViewById(R.id.product_callPhone);
		companyTv = (TextView)this.findViewById(R.id.product_company);
		linkmanTv = (TextView)this.findViewById(R.id.product_linkman);
		phoneTv = (TextView)this.findViewById(R.id.product_phone);
		shareBtn = (LinearLayout)this.findViewById(R.id.product_shareBtn);
		gridView = (GridView)this.findViewById(R.id.gridView);
		gridLayout = (LinearLayout)this.findViewById(R.id.galleryLayout);
		
		singleImg = (ImageView)this.findViewById(R.id.product_img);
		singleLayout = (LinearLayout)this.findViewById(R.id.productImgLayout);
		
		backBtn.setVisibility(View.VISIBLE);
		homeBtn.setVisibility(View.VISIBLE);
		titleTv.setText(R.string.product_detail);
		
		urlList = new ArrayList<String>();
		database = new BuyiDB(this);
		listenerEx = new ListenerEx(this);
		gridView.setOnItemClickListener(itemListener);
		imgLoader = new AsyncImageLoader();
		preference = getSharedPreferences("preference", Context.MODE_PRIVATE);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		// The share listener is built around this activity's handler, whose 11118 branch calls
		// shareWeibo with the Integer carried in msg.obj.
		shareBtn.setOnClickListener(listenerEx.createListener(handler));
	}
	
	public void requestMainDatas(){
		boolean netWorkOK = Utils.isNetWrokAvaible(this);
		// Created even without a network, because the share and binding requests made later reuse
		// this instance.
		netWorkUtils = new NetWorkUtils(this, this);
		productId = getIntent().getStringExtra("pId");
		if(netWorkOK){
			// This cancelable dialog is dismissed by the handler on 10021 (success) or 10031
			// (failure).
			dialog = ProgressDialog.show(this, "", "正在加载数据...", true, true);
			String url = "http://203.0.113.10/api/app/product/detail?product_id="+productId + "&app_id=36";
			// Callback id 10020 is mapped to message 10021 on success and 10031 on failure.
			netWorkUtils.requestDoGet(url, 10020);
		}else{
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Runs on the handler's thread after parsing. If the parse produced no item, the screen keeps
	 * its layout defaults.
	 */
	public void initData(){
		if(productItem==null){
			return;
		}
		if(!TextUtils.isEmpty(productItem.getProductTitle())){
			productTv.setText(productItem.getProductTitle().trim());
		}
		timeTv.setText(productItem.getProductTime());
		contentTv.setText(productItem.getProductContent());
		priceTv.setText("价格：￥"+productItem.getProductPrice());
		bus = productItem.getBusiness();
		if(bus!=null){
			if(!TextUtils.isEmpty(bus.getBusinessName())){
				companyTv.setText(bus.getBusinessName().trim());
			}
			if(TextUtils.isEmpty(bus.getBusinessContact())){
				linkmanTv.setText("联系人："+"无");
			}else{
				linkmanTv.setText("联系人："+bus.getBusinessContact().trim());
			}
			if(TextUtils.isEmpty(bus.getBusinessPhone())){
				phoneTv.setText("电    话："+"无");
			}else{
				phoneTv.setText("电    话："+bus.getBusinessPhone());
			}
			// An empty phone also disables the call button; btnCallPhone$Click repeats the same
			// check in case it is reached anyway.
			if(TextUtils.isEmpty(bus.getBusinessPhone())){
				callPhoneBtn.setEnabled(false);
			}
		}
		
		picinfoList = productItem.getPicInfo();
		urlList = productItem.getProductPicture();
		// One picture gets a fixed single image view, and two or more go into the grid; with no
		// pictures, neither container is shown.
		if(urlList!=null && !urlList.isEmpty()){
			int count = urlList.size();
			// Width is 150dp converted to pixels and height is width times 1.2, truncated. For
			// example, 300 px wide gives 360 px high, the same 150:180 shape the grid uses.
			if(count==1){
				int w =  Utils.dip2px(ProductDetailAct.this, 150);
				float r = 1.2f;
				int h = (int) (w*r);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
				params.gravity = Gravity.CENTER;
				singleImg.setLayoutParams(params);
				String url = urlList.get(0)+"!150x180";
				AsyncImageLoader loader = new AsyncImageLoader();
				// A non-null return is shown at once. Otherwise the view stays transparent until
				// the callback supplies the drawable.
				Drawable drawable = loader.loadDrawable(this, url, new ImageCallback() {
					
					@Override
					public void imageLoaded(Drawable drawable, String imageUrl) {
						if(drawable != null){
							singleImg.setImageDrawable(drawable);
						}
					}
				});
				if(drawable != null){
					singleImg.setImageDrawable(drawable);
				}else{
					singleImg.setImageResource(android.R.color.transparent);
				}
				singleImg.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Position 0, because the only picture is the first entry of both urlList
						// and picinfoList.
						Message msg = handler.obtainMessage(11120, 0);
						handler.sendMessage(msg);
					}
				});
				singleLayout.setVisibility(View.VISIBLE);
			}else{
				// Each column takes 150dp plus 9dp, so the layout is wide enough for all images in
				// one row. For example, 3 images at 300 px and 18 px each give 3*(300+18)=954 px.
				int width = count*(Utils.dip2px(this, 150)+Utils.dip2px(this, 9));
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity=Gravity.CENTER;
				gridLayout.setFocusable(false);
				gridLayout.setLayoutParams(params);
				adapter = new ProductImgAdapters();
				gridView.setAdapter(adapter);
				// One column per picture keeps the grid to a single row.
				gridView.setNumColumns(urlList.size());
				gridLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	OnItemClickListener itemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			Message msg = handler.obtainMessage(11120, position);
			handler.sendMessage(msg);
		}
	};
	/**
	 * Supplies grid thumbnails from urlList, sharing the activity's imgLoader. It is only attached
	 * once urlList has at least two entries.
	 */
	class ProductImgAdapters extends BaseAdapter{

		@Override
		public int getCount() {
			return urlList.isEmpty()?0:urlList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		/**
		 * Fixes the width at 150dp and scales the height by height/width. Called with 150 and 180,
		 * the ratio is 1.2, giving 360 px for a 300 px width. Margins are 1 px on each side.
		 */
		public void setParams(int width, int height, ImageView imageView){
			int w = Utils.dip2px(instance, 150);
			float r = (float)height/width;
			int h = (int) (w*r);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
			lp.leftMargin = 1;
			lp.topMargin = 1;
			lp.rightMargin = 1;
			lp.bottomMargin = 1;
			imageView.setLayoutParams(lp);
		}
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// Reuses the recycled row view when the grid passes one in, and only inflates
			// otherwise.
			if(view == null){
				view = instance.getLayoutInflater().inflate(R.layout.gallery_item, null);
			}
			
			ImageView imgView = (ImageView)view.findViewById(R.id.gallery_iv);
			String imageUrl = urlList.get(position) + "!150x180";
			// The URL tag lets the async callback find the view currently showing that URL. A
			// recycled view gets a new tag, so a late load for its old position finds no match and
			// is dropped.
			imgView.setTag(imageUrl);
			setParams(150, 180, imgView);
			Drawable drawable = imgLoader.loadDrawable(ProductDetailAct.this, imageUrl, new ImageCallback() {
				
				@Override
				public void imageLoaded(Drawable drawable, String imageUrl) {
					ImageView iv = (ImageView)gridView.findViewWithTag(imageUrl);
					if(iv != null && drawable!= null){
						iv.setImageDrawable(drawable);
					}
				}
			});
			if(drawable != null){
				imgView.setImageDrawable(drawable);
			}else{
				imgView.setImageResource(android.R.color.transparent);
			}
			return view;
		}
		
	}
	/**
	 * The position must be valid in both urlList and picinfoList. The height keeps the picture's
	 * aspect at full screen width, so an 800x600 picture on a 1080 px screen gets r=0.75 and
	 * h=810.
	 */
	public void showBigImg(int position){
		final String url = urlList.get(position);
		HashMap<String, String> picMap = picinfoList.get(position);
		int pWidth = Integer.parseInt(picMap.get("width"));
		int pHeight = Integer.parseInt(picMap.get("height"));
		float r = (float)pHeight / pWidth;
		int h = (int) (screenWidth*r);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, h);
		final Dialog dialog = new Dialog(instance, R.style.ProductDialog);
		View view = instance.getLayoutInflater().inflate(R.layout.product_detail_big_img, null);
		final ProgressBar pbar = (android.widget.ProgressBar)view.findViewById(R.id.product_detail_loading);
		final ImageView iv = (ImageView)view.findViewById(R.id.product_detail_img);
		iv.setLayoutParams(params);
		// Loads the plain URL without the thumbnail suffix, so this fetches a different image from
		// the grid.
		Drawable drawable = imgLoader.loadDrawable(instance, url, new ImageCallback() {
			
			@Override
			public void imageLoaded(Drawable drawable, String imageUrl) {
				if(drawable!= null){
					pbar.setVisibility(View.GONE);
					iv.setImageDrawable(drawable);
				}
			}
		});
		if(drawable != null){
			pbar.setVisibility(View.GONE);
			iv.setImageDrawable(drawable);
		}else{
			// The progress bar stays visible until the callback delivers the drawable and hides
			// it.
			pbar.setVisibility(View.VISIBLE);
			iv.setImageResource(android.R.color.transparent);
		}
		dialog.setContentView(view);
		dialog.show();
		// Tapping anywhere on the dialog's content closes it.
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}
	/**
	 * Every UI change after a network or SDK callback goes through here. Message codes: 10021 and
	 * 10031 for the detail, 10110 and 10109 for shares, 11114 and 11115 for QQ login, 10044 and
	 * 10043 for binding, 11118 for the share menu and 11120 for opening an image.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if(what==10021){
				dialog.dismiss();
				String result = (String)msg.obj;
				productItem = JsonUtils.parseProductDetail(result);
				initData();
			}else if(what==10031){
				dialog.dismiss();
				Toast.makeText(instance, "获取数据失败", Toast.LENGTH_SHORT).show();
			}else if(what == 11118){
				int pos = (Integer)msg.obj;
				shareWeibo(pos);
			}else if(what==10110){
				dialog.dismiss();
				String result = (String)msg.obj;
				// Only the exact string true counts as success. Otherwise JsonUtils.checkInvalid
				// decides whether the token expired and re-authorization is needed, based on the
				// stored type.
				if("true".equals(result)){
					Toast.makeText(instance, "分享成功！", Toast.LENGTH_SHORT).show();
				}else if(JsonUtils.checkInvalid(result)){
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
					Toast.makeText(instance, "分享失败！", Toast.LENGTH_SHORT).show();
				}
			}else if(what==10109){
				dialog.dismiss();
				Toast.makeText(instance, "分享失败！", Toast.LENGTH_SHORT).show();
			}else if(what==11114){
				// Second step of QQ binding: fetch the user's profile asynchronously.
				// BaseApiListener then posts 11115 with the nickname, or 10043 if the nickname is
				// missing.
				mTencent.requestAsync("user/get_simple_userinfo", null, "GET", new BaseApiListener("get_simple_userinfo", false), null);
			}else if(what==11115){
				//qq使用user/get_simple_userinfo返回的nickname
				String nickName = (String)msg.obj;
				// The binding token is the access token and openid joined by a hash sign, and the
				// nickname is sent as the account.
				bindWeibo(token+"#"+openId,nickName);
			}else if(what==10044){
				dialog.dismiss();
				String result = (String) msg.obj;
				String code = JsonUtils.parseRegistResult(result);
				// The stored code is read back by later share and binding requests.
				preference.edit().putBoolean("login", true).putString("code", code).commit();
			}else if(what==10043){
				dialog.dismiss();
				Toast.makeText(instance, "绑定QQ失败", Toast.LENGTH_SHORT).show();
			}else if(what==11120){
				int position = (Integer)msg.obj;
				showBigImg(position);
			}
		}
	};
	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		if(callBackId == 10020){
			Message msg = handler.obtainMessage(10021, result);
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
		}else if(callBackId==10042){
			// Binding counts as successful only when a registration code can be parsed from the
			// response, and that code is stored under 10044.
			Message msg = handler.obtainMessage(JsonUtils.parseRegistResult(result) == null ? 10043 : 10044, result);
			handler.sendMessage(msg);
		}
	}
	@Override
	public void onCallbackFailed(int callBackId) {
		if(callBackId == 10020){
			handler.sendEmptyMessage(10031);
		}else if(callBackId==10108){
			handler.sendEmptyMessage(10109);
		}else if(callBackId==10081){
			handler.sendEmptyMessage(10082);
		}else if(callBackId==10111){
			handler.sendEmptyMessage(10109);
		}else if(callBackId==10114){
			handler.sendEmptyMessage(10109);
		}else if(callBackId==10042){
			handler.sendEmptyMessage(10043);
		}
	}
	/**
	 * 返回
	 * @param view
	 */
	public void btnBack$Click(View view){
		finish();
	}
	/**回首页，销毁当前activity*/
	public void btnHome$Click(View view){
		// Result 9999 tells the caller to go back to its home screen.
		this.setResult(9999);
		finish();
	}
	
	/**
	 * 打电话
	 * @param view
	 */
	public void btnCallPhone$Click(View view){
		if(bus == null || TextUtils.isEmpty(bus.getBusinessPhone())){
			Toast.makeText(this, "电话号码为空！", Toast.LENGTH_SHORT).show();
		}else{
			// ACTION_CALL dials straight away instead of opening the dialer, so it needs the
			// CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+bus.getBusinessPhone()));
			startActivity(intent);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 9993 is the result code of the sina authorization screen. Every other result goes to the
		// Tencent SDK, which is how the QQ login listener receives its response.
		if(resultCode==9993){
			Toast.makeText(this, "新浪微博授权成功！", Toast.LENGTH_SHORT).show();
		}else{
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}
	public void startSinaOauth(){
		Intent intent = new Intent(this, AccountAct.class);
		intent.putExtra("weibo", "sina");
		startActivityForResult(intent, 9993);
	}
	public void startQqOauth(){
		// Three steps: login gives openid and access token, 11114 fetches the nickname, and 11115
		// posts the binding. This progress dialog is dismissed by the binding result, 10044 or
		// 10043.
		IUiListener loginUiListener = new BaseUiListener(){
			@Override
			protected void doComplete(JSONObject values) {
				dialog = ProgressDialog.show(instance, "", "正在绑定用户信息...", true, true);
				if(null != values) {
					try {
						openId = values.getString("openid");
						token = values.getString("access_token");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Posted even when values is null or lacks the keys; token and openId then keep
				// their earlier values.
				handler.sendEmptyMessage(11114);
			}			
		};
		mTencent.login(this, "get_simple_userinfo,add_share,add_t,add_pic_t", loginUiListener);
	}
	
	/**
	 * Error and cancel do nothing, so an unsuccessful login leaves no dialog and posts no message.
	 * Subclasses only override doComplete.
	 */
	private class BaseUiListener implements IUiListener {
		public void onComplete(JSONObject response) {
			doComplete(response);
		}
		
		protected void doComplete(JSONObject values) {
			
		}
		
		public void onError(UiError e) {
			
		}
		
		public void onCancel() {
			
		}
	};
	
	private class BaseApiListener implements IRequestListener {

		private String mScope = "all";
		private Boolean mNeedReAuth = false;

		public BaseApiListener(String scope, boolean needReAuth) {
			mScope = scope;
			mNeedReAuth = needReAuth;
		}
		
		public void onComplete(JSONObject response, Object state) {
			doComplete(response, state);
		}

		protected void doComplete(JSONObject response, Object state) {
			// A null response posts nothing, so the binding dialog stays open.
			if(null != response) {
				try {
					String nickName = response.getString("nickname");
					Message msg = handler.obtainMessage(11115, nickName);
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					// A response without a nickname reports binding failure through 10043.
					handler.sendEmptyMessage(10043);
				}
			}
		}

		public void onIOException(final IOException e, final Object state) {
			
		}

		public void onMalformedURLException(final MalformedURLException e, final Object state) {
			
		}

		public void onJSONException(final JSONException e, final Object state) {
			
		}

		public void onConnectTimeoutException(ConnectTimeoutException arg0, Object arg1) {
			
		}

		public void onSocketTimeoutException(SocketTimeoutException arg0, Object arg1) {
			
		}

		public void onUnknowException(Exception arg0, Object arg1) {
			
		}

		public void onHttpStatusException(HttpStatusException arg0, Object arg1) {
			
		}

		public void onNetworkUnavailableException(NetworkUnavailableException arg0, Object arg1) {
			
		}        
	}
	/**
	 * The binding type is fixed to qq whatever the share target was. The login code defaults to an
	 * empty string when none is stored.
	 */
	public void bindWeibo(String token, String account){
		String url = "http://203.0.113.10/api/app/user/create_binding";
		String code = preference.getString("code", "");
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("type", "qq"));
		nvps.add(new BasicNameValuePair("token", token));
		nvps.add(new BasicNameValuePair("account", account));
		nvps.add(new BasicNameValuePair("sync", "product#information"));
		nvps.add(new BasicNameValuePair("code", code));
		nvps.add(new BasicNameValuePair("app_id", "36"));
		netWorkUtils.requestDoPost(url, 10042, nvps);
	}
	
	/**
	 * Only positions 1, 2 and 6 do anything. When logged in, each sends the share request with the
	 * stored code and product id. The request goes out before the dialog is assigned, but the
	 * result reaches the handler as a queued message, so the dialog is set before it is dismissed.
	 */
	public void shareWeibo(int position){
		if(position==1){
			boolean loging = Utils.checkLogin(preference);
			if(loging){
				String code = preference.getString("code", "");
				type = "sina";
				String url = "http://203.0.113.10/api/app/product/share?app_id=36&code="+code+"&type="+type+"&product_id="+productId;
				netWorkUtils.requestDoGet(url, 10108);
				
				dialog = ProgressDialog.show(this, "", "正在分享到新浪微博...", true, true);
			}else{
				// Without a login, the first target authorizes through AccountAct, and positions 2
				// and 6 through QQ login.
				startSinaOauth();
			}
		}else if(position==2){
			boolean loging = Utils.checkLogin(preference);
			if(loging){
				String code = preference.getString("code", "");
				type = "qq";
				String url = "http://203.0.113.10/api/app/product/share?app_id=36&code="+code+"&type="+type+"&product_id="+productId;
				netWorkUtils.requestDoGet(url, 10111);
				dialog = ProgressDialog.show(this, "", "正在分享到腾讯微博...", true, true);
			}else{
				startQqOauth();
			}
		}
		else if(position==6){
			boolean loging = Utils.checkLogin(preference);
			if(loging){
				String code = preference.getString("code", "");
				type = "qzone";
				String url = "http://203.0.113.10/api/app/product/share?app_id=36&code="+code+"&type="+type+"&product_id="+productId;
				netWorkUtils.requestDoGet(url, 10114);
				dialog = ProgressDialog.show(this, "", "正在分享到QQ空间...", true, true);
			}else{
				startQqOauth();
			}
		}
		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
