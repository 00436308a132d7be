/*
 * Binds a list of ProductItem objects to list rows showing title, time, optional price and a
 * thumbnail. getView reuses row views, sizes the thumbnail through setParams and requests the
 * first picture from AsyncImageLoader. Each ImageView is tagged with its URL, so the loader's
 * later callback only fills a row still showing that URL.
 */
package com.android.travel.act.product;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.travel.R;
import com.android.travel.utils.AsyncImageLoader;
import com.android.travel.utils.Utils;

import java.util.ArrayList;

public class ProductAdapter extends BaseAdapter {

	ArrayList<ProductItem> dataList;
	AsyncImageLoader imageLoader;
	Activity instance;
	ListView listView;
	
	/**
	 * Swaps the list reference and notifies the list so visible rows are rebuilt.
	 */
	public void updateData(ArrayList<ProductItem> dataList){
		this.dataList = dataList;
		this.notifyDataSetChanged();
	}
	public ProductAdapter(Activity act,ArrayList<ProductItem> dataList,ListView listView){
		this.instance = act;
		this.dataList = dataList;
		this.listView = listView;
		imageLoader = new AsyncImageLoader();
	}
	
	@Override
	public int getCount() {
		return dataList.isEmpty()?0:dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.isEmpty()?0:dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 设置图片固定的宽高
	 */
	public void setParams(int dWith,int dHight,ImageView imgView){
		// Width is always 80dp in pixels and height follows the given ratio, e.g. 100x100 gives
		// ratio 1, so height equals that width.
		int fixedWidth = Utils.dip2px(instance, 80);
		
		float ratio = (float)dHight/dWith;
		float dHight2 = ratio * fixedWidth;
		
		LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(fixedWidth,(int)dHight2);
		imgViewParams.gravity = Gravity.CENTER;
		imgView.setLayoutParams(imgViewParams);
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row keeps the previous item's values, so each view is reset below.
		if (convertView == null) {
			LayoutInflater inflater = instance.getLayoutInflater();
			convertView = inflater.inflate(R.layout.product_list_item, null);
		}
		ImageView thumbailIv = (ImageView)convertView.findViewById(R.id.product_thumbnail_iv);
		TextView titleTv = (TextView)convertView.findViewById(R.id.product_title_tv);
		TextView timeTv = (TextView)convertView.findViewById(R.id.product_time_tv);
		TextView priceTv = (TextView)convertView.findViewById(R.id.product_price_tv);
		LinearLayout linear = (LinearLayout)convertView.findViewById(R.id.thumbailLayout);
		ProductItem item = dataList.get(position);
		titleTv.setText(item.getProductTitle());
		timeTv.setText(item.getProductTime());
		// An empty or null price clears the text rather than leaving a recycled row's old price.
		if(!TextUtils.isEmpty(item.getProductPrice())){
			priceTv.setText("价格："+"￥"+item.getProductPrice());
		}else{priceTv.setText("");}
		
		if (!item.getProductPicture().isEmpty()) {
			String imageUrl = item.getProductPicture().get(0)+"!120x120";
			// The tag must equal the exact string passed to the loader, suffix included, because
			// the callback finds the row by it.
			thumbailIv.setTag(imageUrl);
			setParams(100,100,thumbailIv);
			
			// 预加载图片
			Drawable cacheImage = imageLoader.loadDrawable(instance, imageUrl,
					new AsyncImageLoader.ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							// Looks up by tag instead of using thumbailIv, since the row may have
							// been recycled by the time loading finishes; with no match the image
							// is dropped.
							ImageView imageViewByTag = (ImageView) listView
									.findViewWithTag(imageUrl);
							if(imageDrawable != null && imageViewByTag != null){
								imageViewByTag.setImageDrawable(imageDrawable);
							}
							
						}
					});    
			// A non-null result is shown at once; otherwise the placeholder stays until the
			// callback sets the image.
			if (cacheImage != null) {
				thumbailIv.setImageDrawable(cacheImage);
			}else{
				thumbailIv.setImageResource(R.drawable.photo_default);
			}
		}else{
			thumbailIv.setTag(null); // 复用的行不再等前一个商品的图片
			thumbailIv.setImageResource(R.drawable.photo_default);
		}
		return convertView;
	}

}
