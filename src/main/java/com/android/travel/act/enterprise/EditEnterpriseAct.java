/*
 * Lets the user edit a business's name, introduction and logo, then sends the changes to the
 * server. onCreate binds the views and fills them from the BusinessItem passed in the launching
 * intent. The two image buttons start a gallery pick or a camera capture; onActivityResult stores
 * the resulting local file path in uploadFilePath and previews the image. Submitting checks both
 * text fields and hands the form to NetWorkUtils with callback id 10051, plus the logo file when
 * one was chosen. The network callbacks forward to a Handler that closes the progress dialog and,
 * on success, sets result code 9991 and finishes.
 */
package com.android.travel.act.enterprise;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.business.BusinessItem;
import com.android.travel.interfaces.OnDataCallBack;
import com.android.travel.utils.AsyncImageLoader;
import com.android.travel.utils.JsonUtils;
import com.android.travel.utils.NetWorkUtils;
import com.android.travel.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EditEnterpriseAct extends Activity implements OnDataCallBack {
	String TAG = "EditEnterpriseAct";
	/**
	 * Same object as this, kept so the anonymous callbacks and the handler can pass the activity
	 * as a Context.
	 */
	EditEnterpriseAct instance;
	
	Button leftBtn,rightBtn;
	TextView titleTv;
	
	ImageView photoIv;
	EditText companyEdit,introduceEdit;
	
	/**
	 * Business being edited, taken from the "item" extra; when it is null the fields start blank.
	 */
	BusinessItem item;
	ProgressDialog dialog;
	
	NetWorkUtils netWorkUtils;
	
	SharedPreferences preference;
	
	/**
	 *  upload file path.
	 */
	String uploadFilePath;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editenterprise);
		instance = this;
		initMainViews();
		
		initDatas();
	}

	public void initMainViews(){
		leftBtn = (Button)findViewById(R.id.title_submit_btn);
		rightBtn = (Button)findViewById(R.id.title_out_btn);
		titleTv = (TextView)findViewById(R.id.title_text_tv);
		photoIv = (ImageView)findViewById(R.id.enterprise_picture);
		companyEdit = (EditText)findViewById(R.id.enterprise_name);
		introduceEdit = (EditText)findViewById(R.id.enterprise_introduce);
		
		leftBtn.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.VISIBLE);
		titleTv.setText(R.string.enterprise_edit_introduce);
		
		// NetWorkUtils gets this activity as its OnDataCallBack, so responses come back through
		// onCallbackSuccessed or onCallbackFailed with the id given at the call.
		netWorkUtils = new NetWorkUtils(instance, this);
		
		// The same "preference" file is read again in uploadInfos for the stored "code" value sent
		// with each update.
		preference = getSharedPreferences("preference", Context.MODE_PRIVATE);
	}
	
	public void initDatas(){
		Intent mintent = this.getIntent();
		// getExtras returns null when the intent has no extras, so this activity must be started
		// with a Bundle holding the "item" parcelable.
		Bundle data = mintent.getExtras();
		item = data.getParcelable("item");
		if(item!=null){
			companyEdit.setText(item.getBusinessName());
			introduceEdit.setText(item.getBusinessIntro());
			
			// The suffix is appended before the emptiness check, and that check tests the raw logo
			// value, not this string.
			String logoUrl = item.getBusinessLogo() + "!android.logo";
			if(!TextUtils.isEmpty(item.getBusinessLogo())){
				AsyncImageLoader imageLoader = new AsyncImageLoader();
				// When the returned drawable is non-null it is shown right away; when it is null
				// the placeholder is shown, and the callback replaces it if it later delivers a
				// non-null drawable.
				Drawable cacheImage = imageLoader.loadDrawable(instance, 
						logoUrl, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								if(imageDrawable!=null){
									photoIv.setImageDrawable(imageDrawable);
								}
							}
						});
				if(cacheImage!=null){
					photoIv.setImageDrawable(cacheImage);
				}
				else photoIv.setImageResource(R.drawable.photo_default);
			}
			else {
				photoIv.setImageResource(R.drawable.photo_default);
			}
		}
	}
	
	public void uploadInfos(){
		// Both fields are trimmed, so input made only of spaces counts as empty and stops the
		// upload with a toast.
		String company = companyEdit.getText().toString().trim();
		String introduce = introduceEdit.getText().toString().trim();
		
		if(TextUtils.isEmpty(company)){
			Toast.makeText(instance, "企业名称不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TextUtils.isEmpty(introduce)){
			Toast.makeText(instance, "企业介绍不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String uploadUrl = "http://203.0.113.10/api/app/business/update";
		// Falls back to an empty string when no code has been saved in preferences.
		String code = preference.getString("code", "");
		ArrayList<NameValuePair> nameVlues = new ArrayList<NameValuePair>();
		nameVlues.add(new BasicNameValuePair("code", code));
		nameVlues.add(new BasicNameValuePair("app_id", "36"));
		nameVlues.add(new BasicNameValuePair("business_name", company));
		nameVlues.add(new BasicNameValuePair("business_intro", introduce));
		
		// Request id for this upload; the two callbacks act only on this id and turn it into
		// handler messages 10052 (success) and 10053 (failure).
		int callBackId = 10051;

		// With no chosen image only the form fields are sent; with one, the file at uploadFilePath
		// is attached under the field name business_logo with type jpg.
		if(TextUtils.isEmpty(uploadFilePath)){
			netWorkUtils.upload(instance, false, uploadUrl, null, "", null, 
					true, nameVlues, EditEnterpriseAct.this, callBackId);
		}
		else {
			netWorkUtils.upload(instance, true, uploadUrl, uploadFilePath, 
					"business_logo", "jpg", true, nameVlues, EditEnterpriseAct.this, callBackId);
		}
		
		// The dialog is shown after the request starts, and the handler dismisses it when either
		// result message arrives.
		dialog = ProgressDialog.show(instance, "", "正在编辑信息...",true,true);
	}
	
	public void btnRepeatUpload$Click(View view){
		// Request code 1 marks a gallery pick for onActivityResult.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(photoPickerIntent,1);
	}
	
	public void btnTakePicture$Click(View view){
		if(Utils.checkSDState()){
			Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes its photo to camera.jpg at the root of external storage; request
			// code 0 tells onActivityResult to read that same file back.
			File file = new File(Environment.getExternalStorageDirectory(),
					"camera.jpg");
			Uri uri = Uri.fromFile(file);
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intentFromCapture, 0);
		}
		else Toast.makeText(instance, "SD卡未加载好", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Does the same as btnSubmit$Click: checks connectivity, then uploads.
	 */
	public void btnPublish$Click(View view) {
		if(Utils.isNetWrokAvaible(instance)){
			uploadInfos();
		}
		else Toast.makeText(instance, R.string.no_net
								, Toast.LENGTH_SHORT).show();
	}
	
	public void btnSubmit$Click(View view){
		if(Utils.isNetWrokAvaible(instance)){
			uploadInfos();
		}
		else Toast.makeText(instance, R.string.no_net
						, Toast.LENGTH_SHORT).show();
	}
	
	public void btnOut$Click(View view){
		finish();
	}
	
	/**
	 * Created as a field on the UI thread, so messages posted from the network callbacks run
	 * there, where dialogs, toasts and finish can be used.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 10052:
				String result = (String)msg.obj;
				dialog.dismiss();
				// checkError judges failure from the response body, so a delivered response can
				// still end with the failure toast.
				if(JsonUtils.checkError(result)){
					Toast.makeText(instance, "修改失败", Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(instance, "修改成功", Toast.LENGTH_SHORT).show();
					
					// Result code 9991 tells the launching activity that the edit was saved.
					instance.setResult(9991);
					instance.finish();
				}
				break;
			case 10053:
				dialog.dismiss();
				Toast.makeText(instance, "修改失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCallbackSuccessed(int callBackId, String object) {
		if(callBackId == 10051){
			Message msg = handler.obtainMessage(10052, object);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onCallbackFailed(int callBackId) {
		if(callBackId == 10051){
			handler.sendEmptyMessage(10053);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or capture leaves uploadFilePath and the preview unchanged.
		if(resultCode==RESULT_OK){
			if(requestCode==1){
				if(data!=null){
					Uri originalUri = data.getData();		
					ContentResolver resolver = getContentResolver();
					if(originalUri!=null){
						try {
							if(!originalUri.toString().startsWith("file://")){
								Cursor cursor = resolver.query(originalUri, 
										null, null, null, null);
								if(cursor!=null){
									cursor.moveToFirst();
									uploadFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
									cursor.close();
								}
							}
							else {
								uploadFilePath = originalUri.getPath();
							}
							
							// GIF files are rejected: the path is cleared, so the next submit
							// sends no logo, and the preview is left as it was.
							if(!TextUtils.isEmpty(uploadFilePath)&&uploadFilePath.endsWith(".gif")){
								Toast.makeText(instance, "暂不支持gif图片，请关注版本升级", Toast.LENGTH_SHORT).show();
								uploadFilePath = null;
								return;
							}
							
							// The preview is decoded from the URI stream, not the resolved path,
							// so it appears even when the cursor gave no path.
							InputStream is = resolver.openInputStream(originalUri);
							Bitmap bm = BitmapFactory.decodeStream(is);
							is.close();
							if(bm!=null){
								photoIv.setImageBitmap(bm);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			else if(requestCode==0){
				File file = new File(Environment.getExternalStorageDirectory(),
						"camera.jpg");
				// If the camera produced no file, nothing changes.
				if(file.exists()){
					uploadFilePath = file.getPath();
					Bitmap bm = BitmapFactory.decodeFile(uploadFilePath);
					if(bm!=null){
						photoIv.setImageBitmap(bm);
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
