/*
 * Lets the user enter a title, an optional price, content, a category and a picture, and posts
 * them as a multipart form to the create endpoint for kind. onCreate requests the category list
 * for the same kind. NetWorkUtils reports results on its worker thread, so the two callback
 * methods only relay them to handler, which runs on the main thread. There handler either fills
 * the spinner or closes the progress dialog and reports the publish outcome. btnSubmit$Click later
 * reads the categories that handler stored and the picture path that onActivityResult stored.
 */
package com.android.travel.act.zixun;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.category.CategoryItem;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 发布资讯；PublishProductAct 换上商品的接口、布局与结果码沿用此界面
 */
public class PublishZiXunAct extends Activity implements OnDataCallBack {

	PublishZiXunAct instance;
	SharedPreferences preference;
	NetWorkUtils netWorkUtils;
	ProgressDialog dialog;
	/**
	 * Subclasses override these four values before calling super.onCreate. kind is spliced into
	 * the category URL, the create URL and the picture's form key, for example "product_picture".
	 */
	protected String kind = "information";
	protected int resultCode = 9989;
	protected int layoutId = R.layout.activity_publish_zixun;
	protected int titleId = R.string.publish_zixun;
	EditText titleEdit, priceEdit, contentEdit;
	Spinner categorySp;
	ImageView pictureIv;
	ArrayList<CategoryItem> categoryList = new ArrayList<CategoryItem>();
	/**
	 * Local file path of the picked image. While it is null or empty, submit sends the form
	 * without a file part.
	 */
	String uploadFilePath;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			// Spinner position i shows categoryList entry i, and submit relies on that match to
			// look up the category id.
			if (what == 10005) {
				categoryList = JsonUtils.parseInfoMationCategory((String) msg.obj);
				ArrayList<String> names = new ArrayList<String>();
				for (CategoryItem item : categoryList) {
					names.add(item.getCatName());
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(instance,
						android.R.layout.simple_spinner_item, names);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				categorySp.setAdapter(adapter);
			} else if (what == 10061) {
				dialog.dismiss();
				// Any JSON object with an "error" key counts as failure. A body that is not a JSON
				// object passes checkError and is treated as success.
				if (JsonUtils.checkError((String) msg.obj)) {
					Toast.makeText(instance, "发布失败", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(instance, "发布成功", Toast.LENGTH_SHORT).show();
					// Hands resultCode back to the launching activity: 9989 here and 9988 in the
					// product subclass.
					setResult(resultCode);
					finish();
				}
			} else if (what == 10062) {
				dialog.dismiss();
				Toast.makeText(instance, "发布失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		instance = this;
		((TextView) findViewById(R.id.title_text_tv)).setText(titleId);
		((Button) findViewById(R.id.title_back_btn)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.title_submit_btn)).setVisibility(View.VISIBLE);
		titleEdit = (EditText) findViewById(R.id.publish_title);
		priceEdit = (EditText) findViewById(R.id.publish_price);
		contentEdit = (EditText) findViewById(R.id.publish_content);
		categorySp = (Spinner) findViewById(R.id.publish_category);
		pictureIv = (ImageView) findViewById(R.id.publish_picture);
		preference = getSharedPreferences("preference", MODE_PRIVATE);
		netWorkUtils = new NetWorkUtils(this, this);
		// The category request uses callback id 10004, which becomes message 10005. A failure for
		// it is not handled in onCallbackFailed, so the spinner simply stays empty.
		netWorkUtils.requestDoGet("http://203.0.113.10/api/app/" + kind + "/category?app_id=36", 10004);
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

	public void btnBack$Click(View view) {
		finish();
	}

	//从相册选择图片
	public void btnPicture$Click(View view) {
		// onActivityResult only accepts results that carry this request code 1.
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
	}

	public void btnSubmit$Click(View view) {
		String title = titleEdit.getText().toString().trim();
		if (TextUtils.isEmpty(title)) {
			Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!Utils.isNetWrokAvaible(this)) {
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
			return;
		}
		int pos = categorySp.getSelectedItemPosition();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sends the stored login code, or an empty string if none has been saved.
		params.add(new BasicNameValuePair("code", preference.getString("code", "")));
		params.add(new BasicNameValuePair("app_id", "36"));
		params.add(new BasicNameValuePair("title", title));
		// When the layout has no publish_price view, findViewById returned null and no price field
		// is sent.
		if (priceEdit != null) {
			params.add(new BasicNameValuePair("price", priceEdit.getText().toString().trim()));
		}
		params.add(new BasicNameValuePair("content", contentEdit.getText().toString().trim()));
		// getSelectedItemPosition returns -1 when nothing is selected, for example when no
		// categories arrived, and then an empty category_id is sent.
		params.add(new BasicNameValuePair("category_id", pos < 0 ? "" : categoryList.get(pos).getCatId()));
		dialog = ProgressDialog.show(this, "", "正在发布...", true, true);
		// The file part is attached only when a path was picked. Callback id 10060 becomes message
		// 10061 on success and 10062 on failure, and both paths dismiss the dialog.
		netWorkUtils.upload(instance, !TextUtils.isEmpty(uploadFilePath), "http://203.0.113.10/api/app/" + kind + "/create",
				uploadFilePath, kind + "_picture", "jpg", true, params, this, 10060);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			// file URIs already carry the path. content URIs are queried for the DATA column to
			// get a filesystem path that upload can open as a File.
			if ("file".equals(uri.getScheme())) {
				uploadFilePath = uri.getPath();
			} else {
				Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// If the cursor is null or empty, the previously stored path is kept.
					uploadFilePath = cursor.getString(0);
				}
				if (cursor != null) cursor.close();
			}
			pictureIv.setImageBitmap(BitmapFactory.decodeFile(uploadFilePath));
		}
	}

	@Override
	public void onCallbackSuccessed(int callBackId, String result) {
		// This runs on the NetWorkUtils worker thread, so views are touched only after the message
		// reaches the main-thread handler.
		if (callBackId == 10004) {
			handler.sendMessage(handler.obtainMessage(10005, result));
		} else if (callBackId == 10060) {
			handler.sendMessage(handler.obtainMessage(10061, result));
		}
	}

	@Override
	public void onCallbackFailed(int callBackId) {
		if (callBackId == 10060) {
			handler.sendEmptyMessage(10062);
		}
	}
}
