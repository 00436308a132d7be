/*
 * Shows one business's detail screen. The business id from the launching intent drives a GET for
 * the business detail, and a slide-out left menu switches the main area between the introduction
 * text, a paged product list and a paged information list. Every network call goes through
 * netWorkUtils with a numeric callback id. onCallbackSuccessed and onCallbackFailed translate that
 * id into a handler message code, and the handler then updates the views on the main thread. The
 * fields page, isProduct, isLoadMoreing and the two item lists tie the list requests, the
 * load-more listener and the handler together, while follow, call, share and QQ binding reuse the
 * same callback-to-handler route.
 */
package com.android.travel.act.business;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.AccountAct;
import com.android.travel.act.ListViewEx;
import com.android.travel.act.LoginAct;
import com.android.travel.act.category.CategoryItem;
import com.android.travel.act.product.ProductAdapter;
import com.android.travel.act.product.ProductDetailAct;
import com.android.travel.act.product.ProductItem;
import com.android.travel.act.zixun.ZiXunAdapter;
import com.android.travel.act.zixun.ZiXunDetailAct;
import com.android.travel.act.zixun.ZiXunItem;
import com.android.travel.adapter.LeftListAdapter;
import com.android.travel.db.BuyiDB;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.AnimationTools;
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

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own OnDataCallBack, so the netWorkUtils built in initObject reports every
 * response back into onCallbackSuccessed or onCallbackFailed.
 */
public class BusinessDetailAct extends Activity implements OnDataCallBack
{
	int screenWidth;
	/**
	 * One-based page number shared by the product and information requests. onLoad increments it
	 * before a load-more call and a failed load-more decrements it again, so a retry asks for the
	 * same page; for example, page 2 fails, page drops back to 1, and the next scroll asks for 2
	 * again.
	 */
	int page = 1;
	/**
	 * Read once in initObject and used as business_id in the detail, list and share URLs.
	 */
	String bId;
	String TAG = "BusinessDetailAct";
	/**
	 * Last share target chosen in shareWeibo ("sina", "qq" or "qzone"). The handler's 10110 branch
	 * reads it to decide which re-authorization to start when the server reports an invalid token.
	 */
	String type;
	/**
	 * Filled by the QQ login callback in startQqOauth together with openId; the handler's 11115
	 * branch joins them as token#openId for bindWeibo.
	 */
	String token;
	String openId;
	Button categoryBtn;
	Button homeBtn;
	LinearLayout callPhoneBtn;
	LinearLayout attentionBtn;
	LinearLayout contentLayout;
	LinearLayout shareBtn;
	TextView titleTv;
	TextView linkmanTv;
	TextView phoneTv;
	TextView introduceTv;
	TextView companyTv;
	TextView attentionTv;
	ListViewEx listView;
	ListView leftView;
	/**
	 * A single progress dialog field reused by every request; each new request overwrites it, and
	 * the handler branches dismiss whichever dialog is current.
	 */
	ProgressDialog dialog;
	ZiXunAdapter ziXunAdapter;
	ProductAdapter adapter;
	ImageView thumbailIv;
	NetWorkUtils netWorkUtils;
	BusinessItem businessItem;
	BuyiDB database;
	Tencent mTencent;
	/**
	 * Holds this activity for use inside anonymous listeners and the handler, where this would
	 * refer to the inner object.
	 */
	BusinessDetailAct instance;
	ArrayList<ProductItem> productList;
	ArrayList<ZiXunItem> informationList;
	/**
	 * Chooses which list item clicks and load-more calls use: true after menu entry 0 (products),
	 * false after entry 1 (information).
	 */
	boolean isProduct = false;//标识是否产品列表
	/**
	 * Guard so onLoad starts only one load-more at a time. It is cleared when a load-more callback
	 * arrives and set to true again by the handler when a later page comes back empty, which stops
	 * further paging until a menu choice resets it.
	 */
	boolean isLoadMoreing = false;
	/**
	 * The "preference" file, read for the stored "code" and checked by Utils.checkLogin, and
	 * written after a successful QQ binding.
	 */
	SharedPreferences preference;
	ListenerEx listenerEx;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WindowManager wm = this.getWindowManager();
		// The screen width is later passed to AnimationTools as the distance for sliding the
		// content layout to open or close the menu.
		screenWidth = wm.getDefaultDisplay().getWidth();
		setContentView(R.layout.activity_business_detail);
		instance = this;
		// initObject and initMainViews must both run before requestMainDatas, which needs
		// netWorkUtils from the first and preference from the second.
		initObject();
		initMainViews();
		if (Utils.isNetWrokAvaible(this))
		{
			requestMainDatas();
		} else
		{
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
		}
		// The left menu is built from local data, so it is filled even when the detail request was
		// skipped for lack of a network.
		requestLeftDatas();
	}

	public void initMainViews()
	{
		callPhoneBtn = (LinearLayout) findViewById(R.id.bdetail_callPhone);
		categoryBtn = (Button) findViewById(R.id.title_category_btn);
		attentionBtn = (LinearLayout) findViewById(R.id.bdetail_attention);
		shareBtn = (LinearLayout) findViewById(R.id.business_share);
		homeBtn = (Button) findViewById(R.id.title_home_btn);
		titleTv = (TextView) findViewById(R.id.title_text_tv);
		companyTv = (TextView) findViewById(R.id.bdetail_company);
		linkmanTv = (TextView) findViewById(R.id.bdetail_linkman);
		phoneTv = (TextView) findViewById(R.id.bdetail_phone);
		introduceTv = (TextView) findViewById(R.id.bdetail_introduce);
		attentionTv = (TextView) findViewById(R.id.business_detail_attention);
		thumbailIv = (ImageView) findViewById(R.id.bdetail_thumbail);
		listView = (ListViewEx) findViewById(R.id.bdetail_listview);
		leftView = (ListView) findViewById(R.id.left_bdetail_category_list);
		contentLayout = (LinearLayout) findViewById(R.id.bdetail_content_layout);

		categoryBtn.setVisibility(View.VISIBLE);
		homeBtn.setVisibility(View.VISIBLE);
		titleTv.setText(R.string.business_detail);
		// Item clicks open product or information details depending on isProduct; scrolling to the
		// footer calls loadListener.
		listView.setOnItemClickListener(itemListener);
		leftView.setOnItemClickListener(leftListener);
		listView.setonLoadListener(loadListener);
		database = new BuyiDB(this);
		listenerEx = new ListenerEx(this);
		// The preference field is created here rather than in initObject, so nothing that reads
		// "code" can run before this method.
		preference = getSharedPreferences("preference", MODE_PRIVATE);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		// Share clicks are bound through ListenerEx with this activity's handler; the handler's
		// 11118 branch is the one that takes an Integer position and calls shareWeibo.
		shareBtn.setOnClickListener(listenerEx.createListener(handler));
	}

	public void initObject()
	{
		informationList = new ArrayList<ZiXunItem>();
		productList = new ArrayList<ProductItem>();
		netWorkUtils = new NetWorkUtils(this, this);
		bId = getIntent().getStringExtra("bId");
	}

	public void requestLeftDatas()
	{
		// There are three fixed entries, and their order is what leftListener relies on: position
		// 0 is products, 1 is information and 2 is the business introduction.
		ArrayList<CategoryItem> list = new ArrayList<CategoryItem>();
		CategoryItem item1 = new CategoryItem();
		item1.setCatName("产品");
		CategoryItem item2 = new CategoryItem();
		item2.setCatName("资讯");
		CategoryItem item3 = new CategoryItem();
		item3.setCatName("企业介绍");
		list.add(item1);
		list.add(item2);
		list.add(item3);
		leftView.setAdapter(new LeftListAdapter(this, list));
	}

	/**
	 * 请求商家详情
	 */
	public void requestMainDatas()
	{
		dialog = ProgressDialog.show(this, "", "正在加载商家详情信息...", true, true);
		// The "code" value is empty when nothing is stored; in that case the URL is built without
		// the code parameter.
		String code = preference.getString("code", "");
		String url = "";
		if (!TextUtils.isEmpty(code))
		{
			url = "http://203.0.113.67/api/app/business/detail?business_id=" + bId + "&code=" + code + "&app_id=36";
		} else
		{
			url = "http://203.0.113.67/api/app/business/detail?business_id=" + bId + "&app_id=36";
		}
		// The result comes back as callback 10029, which the handler handles as 10030 on success
		// or 10031 on failure.
		netWorkUtils.requestDoGet(url, 10029);
	}

	/**
	 * 请求首次产品列表
	 */
	public void requestProductData()
	{
		// Used only for a first page; load-more requests go through requestMoreDoGet without this
		// call.
		netWorkUtils.startNewList();
		String url = "http://203.0.113.67/api/app/product/public_list?app_id=36&business_id=" + bId + "&page=" + page;
		// Callback 10017 becomes handler message 10018 with arg1 set to 1, so the product list is
		// replaced rather than appended to.
		netWorkUtils.requestDoGet(url, 10017);
	}

	/**
	 * 加载更多产品列表
	 */
	public void loadMoreProductData()
	{
		String url = "http://203.0.113.67/api/app/product/public_list?app_id=36&business_id=" + bId + "&page=" + page;
		// Callback 10090 becomes message 10018 with arg1 set to 0, so the results are appended; a
		// failure becomes 10091.
		netWorkUtils.requestMoreDoGet(url, 10090);
	}

	/**
	 * 请求首次资讯列表
	 */
	public void requestZixunData()
	{
		netWorkUtils.startNewList();
		String url = "http://203.0.113.67/api/app/information/public_list?app_id=36&business_id=" + bId + "&page=" + page;
		// Callback 10000 becomes handler message 10001 with arg1 set to 1, replacing the
		// information list.
		netWorkUtils.requestDoGet(url, 10000);
	}

	/**
	 * 加载更多资讯列表 
	 */
	public void loadMoreZixunData()
	{
		String url = "http://203.0.113.67/api/app/information/public_list?app_id=36&business_id=" + bId + "&page=" + page;
		// Callback 10087 becomes 10001 with arg1 set to 0 for appending; a failure becomes 10088.
		netWorkUtils.requestMoreDoGet(url, 10087);
	}

	/**
	 * 设置展示图片尺寸
	 * @param originalWidth
	 * @param originalHeight
	 * @param img
	 */
	public void setParams(int originalWidth, int originalHeight, ImageView img)
	{
		// The width is fixed at 80dp converted to pixels, and the height keeps the original aspect
		// ratio. For example, setParams(100, 100, img) gives a ratio of 1.0, so the image is a
		// square dip2px(80) on each side.
		int dipWidth = Utils.dip2px(instance, 80);
		float ratio = (float) originalHeight / (float) originalWidth;
		float dipHeight = (dipWidth * ratio);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dipWidth, (int) dipHeight);
		params.gravity = Gravity.CENTER;
		img.setLayoutParams(params);
	}

	public void initData()
	{
		// businessItem is null until the detail response has been parsed, and in that case no view
		// changes.
		if (businessItem != null)
		{
			if (!TextUtils.isEmpty(businessItem.getBusinessName()))
			{
				companyTv.setText(businessItem.getBusinessName().trim());
			}
			linkmanTv.setText("联系人：" + businessItem.getBusinessContact());
			// An empty phone number disables the call button, but the phone line is still set with
			// the empty value.
			if (TextUtils.isEmpty(businessItem.getBusinessPhone()))
			{
				callPhoneBtn.setEnabled(false);
			}
			phoneTv.setText("电    话：" + businessItem.getBusinessPhone());
			introduceTv.setText(businessItem.getBusinessIntro());
			// This resets the main area to the introduction view, hiding any list shown before.
			introduceTv.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			// The follow state is a string; only "true" shows the cancel-follow label, and any
			// other value, including null, shows the follow label.
			if ("true".equals(businessItem.getFollow()))
			{
				attentionTv.setText(R.string.cancelAttention);
			} else
			{
				attentionTv.setText(R.string.attention);
			}
			String logoUrl = businessItem.getBusinessLogo();
			if (!TextUtils.isEmpty(logoUrl))
			{
				logoUrl += "!120x120";
				setParams(100, 100, thumbailIv);
				// A non-null return from loadDrawable is shown at once; otherwise the default
				// image stays until the callback delivers a drawable.
				Drawable drawable = new AsyncImageLoader().loadDrawable(this, logoUrl, new AsyncImageLoader.ImageCallback()
				{
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl)
					{
						if (imageDrawable != null)
						{
							thumbailIv.setImageDrawable(imageDrawable);
						}
					}
				});
				if (drawable != null)
				{
					thumbailIv.setImageDrawable(drawable);
				} else
				{
					thumbailIv.setImageResource(R.drawable.photo_default);
				}
			} else
			{
				thumbailIv.setImageResource(R.drawable.photo_default);
			}
		}
	}

	@Override
	public void onCallbackSuccessed(int callBackId, String message)
	{
		// Request ids are mapped to handler codes so that all view updates run on the handler's
		// thread; the share ids 10108, 10111 and 10114 all map to 10110.
		if (callBackId == 10029)
		{
			Message msg = handler.obtainMessage(10030, message);
			handler.sendMessage(msg);
		} else if (callBackId == 10017)
		{
			// arg1 set to 1 marks a first-page result; load-more results are sent with arg1 left
			// at 0.
			Message msg = handler.obtainMessage(10018, 1, 0, message);
			handler.sendMessage(msg);
		} else if (callBackId == 10066)
		{
			Message msg = handler.obtainMessage(10062, message);
			handler.sendMessage(msg);
		} else if (callBackId == 10069)
		{
			Message msg = handler.obtainMessage(10071, message);
			handler.sendMessage(msg);
		} else if (callBackId == 10000)
		{
			Message msg = handler.obtainMessage(10001, 1, 0, message);
			handler.sendMessage(msg);
		} else if (callBackId == 10090)
		{
			// The flag is cleared before posting so that the next scroll to the footer can start
			// another load.
			isLoadMoreing = false;
			Message msg = handler.obtainMessage(10018, message);
			handler.sendMessage(msg);
		} else if (callBackId == 10087)
		{
			isLoadMoreing = false;
			Message msg = handler.obtainMessage(10001, message);
			handler.sendMessage(msg);
		} else if (callBackId == 10108)
		{
			Message msg = handler.obtainMessage(10110, message);
			handler.sendMessage(msg);
		} else if (callBackId == 10111)
		{
			Message msg = handler.obtainMessage(10110, message);
			handler.sendMessage(msg);
		} else if (callBackId == 10114)
		{
			Message msg = handler.obtainMessage(10110, message);
			handler.sendMessage(msg);
		} else if (callBackId == 10042)
		{
			// The bind response is parsed here only to choose between 10044 and 10043; the handler
			// parses it again in 10044 to store the returned code.
			Message msg = handler.obtainMessage(JsonUtils.parseRegistResult(message) == null ? 10043 : 10044, message);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onCallbackFailed(int callBackId)
	{
		if (callBackId == 10029)
		{
			handler.sendEmptyMessage(10031);
		} else if (callBackId == 10017)
		{
			handler.sendEmptyMessage(10019);
		} else if (callBackId == 10066)
		{
			handler.sendEmptyMessage(10061);
		} else if (callBackId == 10069)
		{
			// A cancel-follow failure reuses 10069 as the handler message code, and the handler
			// shows the cancel-follow failure toast for it.
			handler.sendEmptyMessage(10069);
		} else if (callBackId == 10000)
		{
			handler.sendEmptyMessage(10002);
		} else if (callBackId == 10090)
		{
			isLoadMoreing = false;
			// This undoes the page++ done in onLoad, so the failed page is requested again on the
			// next scroll.
			page--;
			handler.sendEmptyMessage(10091);
		} else if (callBackId == 10087)
		{
			isLoadMoreing = false;
			page--;
			handler.sendEmptyMessage(10088);
		} else if (callBackId == 10108)
		{
			handler.sendEmptyMessage(10109);
		} else if (callBackId == 10081)
		{
			handler.sendEmptyMessage(10082);
		} else if (callBackId == 10111)
		{
			handler.sendEmptyMessage(10109);
		} else if (callBackId == 10114)
		{
			handler.sendEmptyMessage(10109);
		} else if (callBackId == 10042)
		{
			handler.sendEmptyMessage(10043);
		}
	}

	/**
	 * 商家分类按钮
	 * @param view
	 */
	public void btnCategory$Click(View view)
	{
		// AnimationTools slides the content layout by the screen width to show or hide the left
		// menu.
		AnimationTools.startAnimation(screenWidth, contentLayout);
	}

	/**
	 * 返回首页按钮
	 * @param view
	 */
	public void btnHome$Click(View view)
	{
		// The static left_isShow flag is cleared so the menu state does not carry over once this
		// screen closes.
		if (AnimationTools.left_isShow)
		{
			AnimationTools.left_isShow = false;
		}
		// Result code 9999 is returned to the caller before finishing.
		setResult(9999);
		finish();
	}

	/**
	 * 关注商家按钮
	 * @param view
	 */
	public void btnAttention$Click(View view)
	{
		if (Utils.isNetWrokAvaible(this))
		{
			// Without a login, the login screen is opened instead of sending a request.
			boolean isLogined = Utils.checkLogin(preference);
			if (isLogined)
			{
				// The detail has not loaded yet, so there is no follow state to toggle and the
				// click is ignored.
				if (businessItem == null) // 商家详情未加载
				{
					return;
				}
				dialog = ProgressDialog.show(this, "", "正在加载...", true, true);
				String code = preference.getString("code", "");
				//已关注则取消关注，否则关注
				if ("true".equals(businessItem.getFollow()))
				{
					String url = "http://203.0.113.67/api/app/business/cancel_friend?app_id=36&code=" + code + "&business_id=" + businessItem.getBusinessId();
					// A successful cancel comes back as 10071, and a failure as 10069.
					netWorkUtils.requestDoGet(url, 10069);
				} else
				{
					String url = "http://203.0.113.67/api/app/business/friend?app_id=36&code=" + code + "&business_id=" + businessItem.getBusinessId();
					// A successful follow comes back as 10062, and a failure as 10061.
					netWorkUtils.requestDoGet(url, 10066);
				}
			} else
			{
				Intent intent = new Intent(this, LoginAct.class);
				intent.putExtra("type", "businessDetail");
				startActivityForResult(intent, 9990);
			}
		} else
		{
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 拨打电话按钮
	 * @param view
	 */
	public void btnCallPhone$Click(View view)
	{
		if (businessItem == null) // 商家详情未加载
		{
			return;
		}
		// ACTION_CALL places the call directly rather than opening the dialer, which needs the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + businessItem.getBusinessPhone()));
		startActivity(intent);
	}

	/**
	 * 选择分类项
	 */
	AdapterView.OnItemClickListener leftListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Menu clicks are acted on only while the menu is shown.
			if (AnimationTools.left_isShow)
			{
				if (position == 0)
				{
					// Resetting page and isLoadMoreing restarts paging from the first page, even
					// after an empty later page had stopped it.
					page = 1;
					isProduct = true;
					isLoadMoreing = false;
					dialog = ProgressDialog.show(instance, "", "正在获取产品列表...", true, true);
					requestProductData();
				}  else if (position == 1)
				{
					page = 1;
					isProduct = false;
					isLoadMoreing = false;
					dialog = ProgressDialog.show(instance, "", "正在获取资讯列表...", true, true);
					requestZixunData();
				} else if (position == 2)
				{
					// The introduction entry sends no request; it only switches the views back to
					// the introduction text.
					netWorkUtils.startNewList();
					titleTv.setText(R.string.business_detail);
					introduceTv.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				// The menu is closed after any handled choice.
				if (AnimationTools.left_isShow)
				{
					AnimationTools.hideAnimation(screenWidth, contentLayout);
				}
			}
		}
	};

	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (isProduct)
			{
				if (productList != null && !productList.isEmpty())
				{
					// position indexes straight into the list that matches the current mode, so
					// the list and the adapter's rows must stay in the same order.
					ProductItem item = productList.get(position);
					if (item != null)
					{
						String pId = item.getProductId();
						if(!TextUtils.isEmpty(pId))
						{
							Intent intent = new Intent(instance, ProductDetailAct.class);
							intent.putExtra("pId", pId);
							startActivityForResult(intent, 111);
						}
					}
				}
			} else
			{
				if (informationList != null && !informationList.isEmpty())
				{
					ZiXunItem item = informationList.get(position);
					if (item != null)
					{
						String infoId = item.getZiXunId();
						if(!TextUtils.isEmpty(infoId))
						{
							Intent intent = new Intent(instance, ZiXunDetailAct.class);
							intent.putExtra("infoId", infoId);
							startActivityForResult(intent, 111);
						}
					}
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The first branch covers result code 9993; every other code except 9990 is passed on to
		// the QQ SDK so its login listener can complete.
		if (resultCode == 9993) // 新浪微博授权成功
		{
			Toast.makeText(this, "新浪微博授权成功！", Toast.LENGTH_SHORT).show();
		} else if (resultCode != 9990)
		{
			//QQ授权回调
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 加载更多监听
	 */
	ListViewEx.OnLoadListener loadListener = new ListViewEx.OnLoadListener()
	{
		@Override
		public void onLoad()
		{
			if (Utils.isNetWrokAvaible(instance))
			{
				if (!isLoadMoreing)
				{
					isLoadMoreing = true;
					// page is incremented before the request, and onCallbackFailed undoes this on
					// failure.
					page++;
					if (isProduct)
					{
						loadMoreProductData();
					} else
					{
						loadMoreZixunData();
					}
				}
			} else
			{
				Toast.makeText(instance, R.string.no_net, Toast.LENGTH_SHORT).show();
			}
		}
	};

	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			int what = msg.what;
			if (what == 10030)
			{
				// This dismisses the dialog opened in requestMainDatas.
				dialog.dismiss();
				String result = (String) msg.obj;
				// An invalid-authorization reply sends the user to the login screen instead of
				// showing the detail.
				if (JsonUtils.checkInvalid(result))
				{
					Intent intent = new Intent(instance, LoginAct.class);
					intent.putExtra("type", "businessDetail");
					startActivityForResult(intent, 9990);
					Toast.makeText(instance, "授权已过期，请重新授权！", Toast.LENGTH_SHORT).show();
				} else
				{
					businessItem = JsonUtils.parseBusinessDetail(result);
					initData();
				}
			} else if (what == 10031)
			{
				dialog.dismiss();
				Toast.makeText(instance, "获取商家详情失败", Toast.LENGTH_SHORT).show();
			} else if (what == 10018)
			{
				dialog.dismiss();
				titleTv.setText(R.string.bus_product_list);
				String result = (String) msg.obj;
				ArrayList<ProductItem> tempList = JsonUtils.parseProductList(result);
				if (tempList != null && !tempList.isEmpty())
				{
					// For a first page the old items are dropped; for a load-more page the new
					// items are added after the existing ones.
					if (msg.arg1 == 1)
					{
						productList.clear();
					}
					productList.addAll(tempList);
					if (productList != null && !productList.isEmpty())
					{
						introduceTv.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						// A first page builds a new adapter and scrolls to the top, while later
						// pages only refresh the existing adapter.
						if (adapter == null || msg.arg1 == 1)
						{
							adapter = new ProductAdapter(instance, productList, listView);
							listView.setAdapter(adapter);
							listView.setSelection(0);
						} else
						{
							adapter.updateData(productList);
						}
					}
				}else
				{
					// An empty later page locks paging: isLoadMoreing stays true and the footer is
					// hidden. For example, pages 1 and 2 have items and page 3 is empty, so page
					// stays at 3 and no further loads start until the menu resets the state.
					if(msg.arg1 != 1)
					{
						isLoadMoreing = true;
						listView.getFootView().setVisibility(View.GONE);
						Toast.makeText(instance, "暂无更多产品", Toast.LENGTH_SHORT).show();
					} else
					{
						listView.setVisibility(View.GONE);
						Toast.makeText(instance, "暂无产品数据", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (what == 10019)
			{
				dialog.dismiss();
				Toast.makeText(instance, "获取产品列表失败", Toast.LENGTH_SHORT).show();
			} else if (what == 10062)
			{
				dialog.dismiss();
				String result = (String) msg.obj;
				if ("true".equals(result))
				{
					// The local item is updated so that the next attention click sends a
					// cancel-follow request instead.
					businessItem.setFollow("true");
					attentionTv.setText(R.string.cancelAttention);
				} else
				{
					if (JsonUtils.checkInvalid(result))
					{
						Intent intent = new Intent(instance, LoginAct.class);
						intent.putExtra("type", "businessDetail");
						startActivityForResult(intent, 9990);
						Toast.makeText(instance, "授权已过期，请重新授权！", Toast.LENGTH_SHORT).show();
					} else
					{
						Toast.makeText(instance, "关注失败", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (what == 10061)
			{
				dialog.dismiss();
				Toast.makeText(instance, "关注失败", Toast.LENGTH_SHORT).show();
			} else if (what == 10069)
			{
				dialog.dismiss();
				Toast.makeText(instance, "取消关注失败", Toast.LENGTH_SHORT).show();
			} else if (what == 10071)
			{
				dialog.dismiss();
				String result = (String) msg.obj;
				if ("true".equals(result))
				{
					// Mirrors the follow case, so the next click sends a follow request again.
					businessItem.setFollow("false");
					attentionTv.setText(R.string.attention);
				} else
				{
					Toast.makeText(instance, "取消关注失败", Toast.LENGTH_SHORT).show();
				}
			} else if (what == 10001)
			{
				dialog.dismiss();
				titleTv.setText(R.string.bus_infomation_list);
				String result = (String) msg.obj;
				ArrayList<ZiXunItem> tempList = JsonUtils.parseInfoMationList(result);
				if (tempList != null && !tempList.isEmpty())
				{
					if (msg.arg1 == 1)
					{
						informationList.clear();
					}
					informationList.addAll(tempList);
					if (informationList != null && !informationList.isEmpty())
					{
						introduceTv.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						if (ziXunAdapter == null || msg.arg1 == 1)
						{
							ziXunAdapter = new ZiXunAdapter(instance, informationList, listView);
							listView.setAdapter(ziXunAdapter);
							listView.setSelection(0);
						} else
						{
							ziXunAdapter.updateData(informationList);
						}
					}
				}else
				{
					if(msg.arg1 != 1)
					{
						// Same paging lock as the product branch, applied to the information list.
						isLoadMoreing = true;
						listView.getFootView().setVisibility(View.GONE);
						Toast.makeText(instance, "暂无更多资讯", Toast.LENGTH_SHORT).show();
					} else
					{
						listView.setVisibility(View.GONE);
						Toast.makeText(instance, "暂无资讯数据", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (what == 10002)
			{
				dialog.dismiss();
				Toast.makeText(instance, "获取资讯列表失败", Toast.LENGTH_SHORT).show();
			} else if (what == 10091)
			{
				listView.getFootView().setVisibility(View.GONE);
				Toast.makeText(instance, "获取更多产品失败", Toast.LENGTH_SHORT).show();
			} else if (what == 10088)
			{
				listView.getFootView().setVisibility(View.GONE);
				Toast.makeText(instance, "获取更多资讯失败", Toast.LENGTH_SHORT).show();
			} else if(what == 11118)  //分享
			{
				// msg.obj must be an Integer; shareWeibo acts only on positions 1, 2 and 6.
				int position = (Integer) msg.obj;
				shareWeibo(position);
			} else if(what == 10110)  //分享回调
			{
				dialog.dismiss();
				String result = (String) msg.obj;
				if("true".equals(result))
				{
					Toast.makeText(instance, "分享成功！", Toast.LENGTH_SHORT).show();
				} else
				{
					if(JsonUtils.checkInvalid(result))
					{
						// An invalid token re-authorizes with the service named in the type field;
						// the qq and qzone shares both go through QQ login.
						if("sina".equals(type))
						{
							Toast.makeText(instance, "新浪微博Token失效，请重新授权", Toast.LENGTH_SHORT).show();
							startSinaOauth();
						} else if("qq".equals(type))
						{
							Toast.makeText(instance, "QQ Token失效，请重新授权", Toast.LENGTH_SHORT).show();
							startQqOauth();
						} else if("qzone".equals(type))
						{
							Toast.makeText(instance, "QQ Token失效，请重新授权", Toast.LENGTH_SHORT).show();
							startQqOauth();
						}
					} else 
					{
						Toast.makeText(instance, "分享失败！", Toast.LENGTH_SHORT).show();
					}
				}
			} else if(what == 10109)  //分享回调
			{
				dialog.dismiss();
				Toast.makeText(instance, "分享失败！", Toast.LENGTH_SHORT).show();
			} else if(what == 11114)  //获取qq信息
			{
				// Runs after QQ login; BaseApiListener posts 11115 with the nickname once the
				// profile arrives.
				mTencent.requestAsync("user/get_simple_userinfo", null, "GET", new BaseApiListener("get_simple_userinfo", false), null);
			} else if(what == 11115) //绑定
			{
				String nickName = (String) msg.obj;
				// The server receives the token and the open id joined with "#" as a single token
				// value.
				bindWeibo(token + "#" + openId, nickName);
			} else if(what == 10044) //绑定回调
			{
				dialog.dismiss();
				String result = (String) msg.obj;
				String code = JsonUtils.parseRegistResult(result);
				// After a successful bind, the returned code is stored and login is marked true,
				// so later requests carry the new code.
				preference.edit().putBoolean("login", true).putString("code", code).commit();
			} else if(what == 10043) //绑定回调
			{
				dialog.dismiss();
				Toast.makeText(instance, "绑定QQ失败", Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * 开启新浪微博授权
	 */
	public void startSinaOauth()
	{
		Intent intent = new Intent(this, AccountAct.class);
		intent.putExtra("weibo", "sina");
		startActivityForResult(intent, 9993);
	}

	/**
	 *腾讯授权
	 */
	public void startQqOauth()
	{
		IUiListener listener = new BaseUiListener()
		{
			@Override
			protected void doComplete(JSONObject values)
			{
				// This dialog stays up until the bind result posts 10044 or 10043.
				dialog = ProgressDialog.show(instance, "", "正在绑定用户信息...", true, true);
				if (values != null)
				{
					try
					{
						// If either key is missing, the JSONException is only printed, and 11114
						// is still sent with whatever token and openId were set before.
						openId = values.getString("openid");
						token = values.getString("access_token");
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				handler.sendEmptyMessage(11114);
			}
		};
		// The comma-separated list names the QQ permissions requested at login.
		mTencent.login(this, "get_simple_userinfo,add_share,add_t,add_pic_t", listener);
	}

	/**
	 * 绑定QQ账号
	 * @param token
	 * @param account
	 */
	public void bindWeibo(String token, String account)
	{
		String url = "http://203.0.113.67/api/app/user/create_binding";
		String code = preference.getString("code", "");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "qq"));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("account", account));
		params.add(new BasicNameValuePair("sync", "product#information"));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("app_id", "36"));
		// Sent as a POST with form parameters; the result comes back as callback 10042.
		netWorkUtils.requestDoPost(url, 10042, params);
	}

	/**
	 * 分享到微博按钮
	 */
	public void shareWeibo(int position)
	{
		// Each branch shares only when logged in; otherwise it starts that service's authorization
		// instead.
		if(position == 1) //新浪微博
		{
			boolean isLogin = Utils.checkLogin(preference);
			if(isLogin)
			{
				String code = preference.getString("code", "");
				type = "sina";
				String url = "http://203.0.113.67/api/app/business/share?app_id=36&code=" + code + "&type=" + type + "&business_id=" + bId;
				netWorkUtils.requestDoGet(url, 10108);
				// The dialog is created after the request starts. Because the response reaches the
				// handler as a posted message, it is handled only after this method returns, so
				// the dialog exists by then.
				dialog = ProgressDialog.show(this, "", "正在分享到新浪微博...", true, true);
			} else
			{
				startSinaOauth();
			}
		} else if(position == 2)
		{
			boolean isLogin = Utils.checkLogin(preference);
			if(isLogin)
			{
				String code = preference.getString("code", "");
				type = "qq";
				String url = "http://203.0.113.67/api/app/business/share?app_id=36&code=" + code + "&type=" + type + "&business_id=" + bId;
				netWorkUtils.requestDoGet(url, 10111);
				dialog = ProgressDialog.show(this, "", "正在分享到腾讯微博...", true, true);
			} else
			{
				startQqOauth();
			}
		} else if(position == 6)
		{
			boolean isLogin = Utils.checkLogin(preference);
			if(isLogin)
			{
				String code = preference.getString("code", "");
				type = "qzone";
				String url = "http://203.0.113.67/api/app/business/share?app_id=36&code=" + code + "&type=" + type + "&business_id=" + bId;
				netWorkUtils.requestDoGet(url, 10114);
				dialog = ProgressDialog.show(this, "", "正在分享到QQ空间...", true, true);
			} else
			{
				startQqOauth();
			}
		}
	}

	private class BaseApiListener implements IRequestListener
	{
		private String mScope = "all";
		private Boolean mNeedReAuth = false;

		public BaseApiListener(String scope, boolean needReAuth)
		{
			mScope = scope;
			mNeedReAuth = needReAuth;
		}
		@Override
		public void onComplete(JSONObject response, Object state)
		{
			doComplete(response, state);
		}

		/**
		 * Posts the nickname as 11115 for binding; a response without "nickname" is reported as a
		 * bind failure through 10043.
		 */
		protected void doComplete(JSONObject response, Object state)
		{
			if(response != null)
			{
				try
				{
					String nickName = response.getString("nickname");
					Message msg = handler.obtainMessage(11115, nickName);
					handler.sendMessage(msg);
				} catch (JSONException e)
				{
					e.printStackTrace();
					handler.sendEmptyMessage(10043);
				}
			}
		}
		@Override
		public void onIOException(IOException e, Object state)
		{
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state)
		{
		}

		@Override
		public void onJSONException(JSONException e, Object state)
		{
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e, Object state)
		{
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e, Object state)
		{
		}

		@Override
		public void onUnknowException(Exception e, Object state)
		{
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state)
		{
		}

		@Override
		public void onNetworkUnavailableException(NetworkUnavailableException e, Object state)
		{
		}

	}

	/**
	 * Base QQ UI listener: onComplete forwards to doComplete, which startQqOauth overrides, while
	 * errors and cancels do nothing.
	 */
	private class BaseUiListener implements IUiListener
	{

		@Override
		public void onComplete(JSONObject response)
		{
			doComplete(response);
		}

		protected void doComplete(JSONObject values)
		{

		}

		@Override
		public void onError(UiError e)
		{
		}

		@Override
		public void onCancel()
		{
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}
