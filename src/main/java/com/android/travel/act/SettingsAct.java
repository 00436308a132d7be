/*
 * Runs the settings screen that shows and changes the user's Sina Weibo and QQ bindings and
 * whether the app's Weibo account is followed. onCreate asks the server for the binding state
 * using the stored "code". The reply is parsed into a BindItem, saved to BuyiDB and used to set
 * the labels; if no follow flag is cached, a follow-state request is also sent. Network results
 * arrive through onCallbackSuccessed and onCallbackFailed by request id and are re-posted to the
 * handler under new ids, so the UI work runs in handleMessage. QQ binding is a chain: Tencent
 * login, then a nickname request, then a create_binding POST, then the returned code is stored and
 * the binding state is requested again.
 */
package com.android.travel.act;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.bean.BindItem;
import com.android.travel.db.BuyiDB;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.JsonUtils;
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

public class SettingsAct extends Activity implements OnDataCallBack{
	
	
	
	/**
	 * Set in onCreate so the handler and the anonymous listeners have a Context for toasts and
	 * dialogs.
	 */
	SettingsAct instance;
	SharedPreferences preference;
	NetWorkUtils netWorkUtils;
	ProgressDialog dialog;

	String TAG="SettingsAct";
	Tencent mTencent;
	/**
	 * token and openId are filled by the QQ login callback and later sent joined as
	 * "token#openId".
	 */
	String token;
	String openId;
	BuyiDB database;
	/**
	 * Null until a get_binding reply parses. It is passed to AccountSetAct and changed in
	 * onActivityResult.
	 */
	BindItem bindItem;
	
	TextView guanzhuSinaTv;
	TextView sinaStateTv;		//新浪绑定状态
	TextView qzoneStateTv;		//QQ空间绑定状态
	TextView bindQzoneTv;		//QQ空间绑定文本
	TextView guanzhuState;    	//是否关注了微博
	
	/**
	 * These flags choose which activity the click handlers open, and whether a follow request is
	 * sent.
	 */
	boolean sinaBindState=false;
	boolean qqBindState=false;
	/**
	 * Kept in step with the "guanzhuSina" preference, which initDatas reads back.
	 */
	boolean guanzhuSina=false;		//是否已经关注

	
	/**
	 * Created as a field of the activity, so it is bound to the main looper and handleMessage runs
	 * on the UI thread.
	 */
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			int what=msg.what;
			
			if(what==10079){
				dialog.dismiss();
				Toast.makeText(instance, "关注失败", Toast.LENGTH_SHORT).show();
			}else if(what==10080){
				dialog.dismiss();
				String result=(String)msg.obj;
				// Only the literal reply "true" counts as followed. Otherwise, if
				// JsonUtils.checkInvalid accepts the reply, the user is told to bind Weibo first;
				// any other reply is a plain failure.
				if("true".equals(result)){
					guanzhuSina=true;
					preference.edit().putBoolean("guanzhuSina", true).commit();
					guanzhuState.setText(R.string.already_guanzhu);
				}else if(JsonUtils.checkInvalid(result)){
					Toast.makeText(instance, "请去绑定微博，然后在关注", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(instance, "关注失败", Toast.LENGTH_SHORT).show();
				}
			}else if(what==10082){
				dialog.dismiss();
				Toast.makeText(instance, "初始化信息失败", Toast.LENGTH_SHORT).show();
			}else if(what==10083){
				dialog.dismiss();
				String result=(String)msg.obj;
				// If parseBindState returns null, nothing is stored and the labels keep their old
				// text.
				bindItem=JsonUtils.parseBindState(result);
				if(bindItem!=null){
					// The old stored state is deleted before the new BindItem is added.
					database.delState();
					database.addState(bindItem);					//数据库存储
					initDatas(bindItem);
				}
			}else if(what==10086){		//请求关注状态成功
				// The follow-state request shows no dialog, so nothing is dismissed here. Only
				// "true" changes the state.
				String result=(String)msg.obj;
			
				if("true".equals(result)){
					guanzhuSina=true;
					preference.edit().putBoolean("guanzhuSina", true).commit();
					guanzhuState.setText(R.string.already_guanzhu);
				}
			}else if(what==11114){			//qq绑定请求
				// Posted after a QQ login. The nickname comes back asynchronously through
				// BaseApiListener as message 11115.
				mTencent.requestAsync("user/get_simple_userinfo", null, "GET", new BaseApiListener("get_simple_userinfo", false), null);
			}else if(what==11115){			//获取QQ昵称成功
				String nickName=(String)msg.obj;
				// The two values are joined with '#'; for example token "abc" and openId "xyz"
				// give "abc#xyz".
				bindWeibo(token+"#"+openId, nickName);
			}else if(what==10043){
				dialog.dismiss();
				Toast.makeText(instance, "绑定QQ失败", Toast.LENGTH_SHORT).show();
			}else if(what==10044){
				dialog.dismiss();
				String result=(String)msg.obj;
				// The code from the binding reply replaces the stored one and login is set true;
				// the screen is then re-initialised from the server.
				String code=JsonUtils.parseRegistResult(result);
				preference.edit().putBoolean("login", true).putString("code", code).commit();
				requestBindSate();
			}
		}
	
		
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        instance=this;
        initMainViews();
        // This must follow initMainViews, which creates netWorkUtils and preference.
        requestBindSate();
    }


   public void initMainViews(){
	   guanzhuSinaTv=(TextView) findViewById(R.id.guanzhuSinaTv);
	   // guanzhuState shows the follow state through the view sinaStateTv; sinaStateTv shows the
	   // Sina binding through bindSinaStateTv.
	   guanzhuState=(TextView) findViewById(R.id.sinaStateTv);
	   sinaStateTv=(TextView) findViewById(R.id.bindSinaStateTv);
	   bindQzoneTv=(TextView) findViewById(R.id.qzoneTxt);
	   qzoneStateTv=(TextView) findViewById(R.id.bindQqStateTv);
	   
	   guanzhuSinaTv.setText(getString(R.string.guanzhu_sinaweibo)+getString(R.string.app_name)+" 点击关注");
	   
	   database=new BuyiDB(this);
	   netWorkUtils=new NetWorkUtils(this, this);
	   mTencent=Tencent.createInstance("YOUR_TENCENT_APP_ID", this);
	   preference=this.getSharedPreferences("preference", MODE_PRIVATE);
   }
   //根据绑定信息进行初始化
   public void initDatas(BindItem item){
	   		// A token counts as bound only if it is non-empty and not the text "null".
	   		if(!TextUtils.isEmpty(item.getSinaToken())&&!"null".equals(item.getSinaToken())){
	   			sinaBindState=true;
	   			sinaStateTv.setText(R.string.already_bind);
	   		}else{
	   			sinaBindState=false;
	   			sinaStateTv.setText(R.string.un_bind);
	   		}
	   		if(!TextUtils.isEmpty(item.getQqToken())&&!"null".equals(item.getQqToken())){
	   			qqBindState=true;
	   			qzoneStateTv.setText(R.string.already_bind);
	   		}else{
	   			qqBindState=false;
	   			qzoneStateTv.setText(R.string.un_bind);
	   		}
	   		
	   		// A cached follow flag skips the network; otherwise the server is asked.
	   		guanzhuSina=preference.getBoolean("guanzhuSina", false);
	   		if(guanzhuSina){			//如果已经关注了新浪微博
	   			
	   			guanzhuSinaTv.setText(getString(R.string.guanzhu_sinaweibo)+getString(R.string.app_name));
	   			guanzhuState.setText(R.string.already_guanzhu);
	   		}else{
	   			requestGuanzhuState();
	   		}
	   
   }
   
   
   //请求绑定状态
   public void requestBindSate(){
	   // The dialog can be cancelled by the user. The handler dismisses it on 10082 or 10083.
	   dialog=ProgressDialog.show(this, "", "正在初始化信息...", true, true);
	   // When no code is stored, an empty code is sent.
	   String code=preference.getString("code", ""); 
	   String url="http://203.0.113.10/api/app/user/get_binding?app_id=36&code="+code;
	   // 10081 comes back through onCallbackSuccessed or onCallbackFailed.
	   netWorkUtils.requestDoGet(url, 10081);
   }
   
//请求关注状态
   public void requestGuanzhuState(){
	   String code=preference.getString("code", "");
	  String url= "http://203.0.113.10/api/app/app/is_follow?app_id=36&code="+code+"&type=sina";
	   // No dialog is shown for this request. Success maps to 10086 and failure to 10085.
	   netWorkUtils.requestDoGet(url, 10084);
   }
   
   //绑定QQ账号
   public void bindWeibo(String token,String nickName){
	   String url="http://203.0.113.10/api/app/user/create_binding";
	   String code=preference.getString("code", "");
		ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
		// Posts a QQ binding. token must be the "token#openId" pair and nickName becomes the
		// account.
		params.add(new BasicNameValuePair("type", "qq"));
		params.add(new BasicNameValuePair("token",token));
		params.add(new BasicNameValuePair("account", nickName));
		params.add(new BasicNameValuePair("sync", "product#information"));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("app_id", "36"));
		// The reply is handled under id 10042. onCallbackSuccessed treats it as success only if
		// parseRegistResult returns non-null.
		netWorkUtils.requestDoPost(url, 10042, params);
   }
   
   
   //关注新浪微博
    public void guanzhuSina$Click(View view){
    	// The flag stops a second follow request. Network availability is checked before the
    	// dialog is shown.
    	if(!guanzhuSina){
    		if(Utils.isNetWrokAvaible(this)){
    			dialog=ProgressDialog.show(this, "", "正在提交关注信息...", true, true);
    			String code=preference.getString("code", "");
    			String url="http://203.0.113.10/api/app/app/follow?app_id=36&code="+code+"&type=sina"; 
    			 netWorkUtils.requestDoGet(url, 10078);
    		}else{
    			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
    		}

    	}else{
    		Toast.makeText(this, "已关注", Toast.LENGTH_SHORT).show();
    	}
    }
    
    //新浪绑定
    public void sinaBind$Click(View view){
    	// Unbound opens AccountAct with request 9993. Bound opens AccountSetAct with the current
    	// bindItem and request 9987.
    	if(!sinaBindState){
    		Intent intent=new Intent(this,AccountAct.class);
    		intent.putExtra("weibo", "sina");
    		startActivityForResult(intent, 9993);
    	}else{
    		Intent intent=new Intent(this,AccountSetAct.class);
    		intent.putExtra("item", bindItem);
    		intent.putExtra("type", "sina");
    		startActivityForResult(intent, 9987);
    	}
    }
    
    //QQ绑定
    public void qzoneBind$Click(View view){
    	if(!qqBindState){
    		// Only doComplete is overridden; the empty onError and onCancel in BaseUiListener
    		// apply.
    		IUiListener listener=new BaseUiListener(){

				@Override
				protected void doComplete(JSONObject values) {
					// If values is null or lacks a key, token and openId keep their earlier values
					// and 11114 is still posted.
					dialog=ProgressDialog.show(instance, "", "正在绑定用户信息...", true, true);
					if (null != values){
						try {
							openId=values.getString("openid");
							token=values.getString("access_token");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					handler.sendEmptyMessage(11114);
				}
    			
    		};
    		
    		// The comma-separated scope lists the permissions asked for at login.
    		mTencent.login(this, "get_simple_userinfo,add_share,add_t,add_pic_t", listener);
    	}else{
    		Intent intent=new Intent(this,AccountSetAct.class);
    		intent.putExtra("item", bindItem);
    		intent.putExtra("type", "qq");
    		startActivityForResult(intent, 9987);
    	}
    }
    
    //退出登录
    public void exitBtn$Click(View view){
    	// Login, code and the follow flag are cleared before returning to FrameAct. finish()
    	// removes this screen from the back stack.
    	preference.edit().putBoolean("login", false).putString("code", "").putBoolean("guanzhuSina", false).commit();
    	Intent intent=new Intent(this,FrameAct.class);
    	startActivity(intent);
    	finish();
    }
    
    /**
     * Only onComplete acts on the reply; every exception callback has an empty body.
     */
    private class BaseApiListener implements IRequestListener {
        private String mScope = "all";
        private Boolean mNeedReAuth = false;

        public BaseApiListener(String scope, boolean needReAuth) {
        	mScope = scope;
        	mNeedReAuth = needReAuth;
		}

		@Override
		public void onComplete(JSONObject response, Object state) {
			doComplete(response, state);
		}

		protected void doComplete(JSONObject response, Object state) {
			if (null != response) {
			    try {
			      // A reply without "nickname" throws JSONException and posts 10043, which
			      // dismisses the dialog with a failure toast.
			      String nickName=response.getString("nickname");
			      Message msg=handler.obtainMessage(11115, nickName);
			      handler.sendMessage(msg);
			      
			    } catch (JSONException e) {
			    	e.printStackTrace();
			    	handler.sendEmptyMessage(10043);
		        }
			}
	    }

		@Override
		public void onIOException(IOException e, Object state) {}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {}

		@Override
		public void onJSONException(JSONException e, Object state) {}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException exception,
				Object state) {}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException exception,
				Object state) {}

		@Override
		public void onUnknowException(Exception exception, Object state) {}

		@Override
		public void onHttpStatusException(HttpStatusException exception, Object state) {}

		@Override
		public void onNetworkUnavailableException(NetworkUnavailableException exception,
				Object state) {}

    }
    
    /**
     * This base gives empty callbacks; callers override doComplete to use the login result.
     */
    private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}
		
		protected void doComplete(JSONObject values) {}
		@Override
		public void onError(UiError e) {}
		@Override
		public void onCancel() {}
    	
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// The branches test resultCode, the value the child activity returned. 9993 marks Sina as
    	// bound at once, then refreshes from the server.
    	if(resultCode==9993){
    		sinaBindState=true;
    		sinaStateTv.setText(R.string.already_bind);
    		requestBindSate();
    	}else if(resultCode==9987){
    		// 9987 carries the bound type and its sync setting. The matching field of bindItem is
    		// updated and the stored row is rewritten.
    		String type=data.getStringExtra("type");
    		String sync=data.getStringExtra("sync");
    		if("sina".equals(type)){		//新浪微博绑定信息
    			bindItem.setSinaSync(sync);
    		}else if("qq".equals(type)){
    			bindItem.setQqSync(sync);
    		}
    		database.delState();
    		database.addState(bindItem);
    	}else{
    		 // Other results go to Tencent so the login listener passed to mTencent.login gets its
    		 // callback.
    		 mTencent.onActivityResult(requestCode, resultCode, data);	
    	}
    } 


	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		// Request ids map to handler ids: 10078 to 10080, 10081 to 10083 and 10084 to 10086. The
		// raw reply goes in msg.obj.
		if(callBackId==10078){
			Message msg=handler.obtainMessage(10080, result);
			handler.sendMessage(msg);
		}else if(callBackId==10081){
			Message msg=handler.obtainMessage(10083,result);
			handler.sendMessage(msg);
		}else if(callBackId==10084){
			Message msg=handler.obtainMessage(10086,result);
			handler.sendMessage(msg);
		}else if(callBackId==10042){
			// For 10042 the id is chosen here: a non-null parseRegistResult gives 10044 and null
			// gives 10043.
			Message msg=handler.obtainMessage(JsonUtils.parseRegistResult(result)==null?10043:10044,result);
			handler.sendMessage(msg);
		}
	
		
	}


	@Override
	public void onCallbackFailed(int callBackId) {
		// Failure ids: 10078 to 10079, 10081 to 10082, 10084 to 10085 and 10042 to 10043.
		if(callBackId==10078){
			handler.sendEmptyMessage(10079);
		}else if(callBackId==10081){
			handler.sendEmptyMessage(10082);
		}else if(callBackId==10084){
			handler.sendEmptyMessage(10085);
		}else if(callBackId==10042){
			handler.sendEmptyMessage(10043);
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
   
}
