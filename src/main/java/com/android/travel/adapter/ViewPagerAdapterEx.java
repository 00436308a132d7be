/*
 * Builds one slide page per promotion item up front, adds a matching indicator dot to the supplied
 * LinearLayout, and then hands the prebuilt views to a ViewPager by position. Each page image
 * comes from AsyncImageLoader. A drawable returned at once is used directly; otherwise a default
 * picture shows until the callback sets the loaded one, matched by the URL stored as the image
 * view's tag. A tap reads the TuiGuangItem kept as the page's tag and opens a business or product
 * detail screen with its id.
 */
package com.android.travel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.travel.R;
import com.android.travel.act.business.BusinessDetailAct;
import com.android.travel.act.product.ProductDetailAct;
import com.android.travel.bean.TuiGuangItem;
import com.android.travel.utils.AsyncImageLoader;
import com.android.travel.utils.Utils;

import java.util.ArrayList;

/**
 * 大图片浏览适配器
 *
 */
public class ViewPagerAdapterEx extends PagerAdapter {
	/**
	 * Holds the pages in data order and is filled only by initList; getCount, instantiateItem and
	 * destroyItem all index into it.
	 */
	ArrayList<View> list = new ArrayList<View>();
	ArrayList<TuiGuangItem> dataList;
	Activity mContext;
	int width;
	LinearLayout circleGroup;
	AsyncImageLoader imgLoader;
	public ViewPagerAdapterEx(Activity ctx,int width,ArrayList<TuiGuangItem> dataList, LinearLayout group) {
		mContext = ctx;
		this.width = width;
		this.dataList = dataList;
		this.circleGroup = group;
		imgLoader = new AsyncImageLoader();
		// Must run after every field is set, because initList reads the context, width, data list
		// and dot group.
		initList();
	}

	private void initList() {
		for (int i = 0; i < dataList.size(); i++) {
			final LinearLayout imageLinearLayout = (LinearLayout) mContext.getLayoutInflater().inflate(R.layout.slidelayout, null);
			ImageView imgView = (ImageView) imageLinearLayout.findViewById(R.id.slideIv);
			// Each image gets the full given width and a fixed height of 150 dp, converted to
			// pixels through Utils.dip2px.
			android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, Utils.dip2px(mContext, 150));
			imgView.setLayoutParams(lp);
			final TuiGuangItem item = dataList.get(i);
			final String imageUrl = item.getPicture();
			// The URL tag lets the async callback find this exact image view with findViewWithTag.
			imgView.setTag(imageUrl);
			Drawable drawable = imgLoader.loadDrawable(mContext, imageUrl, new AsyncImageLoader.ImageCallback(){

				@Override
				public void imageLoaded(Drawable imageDrawable,
						String imgUrl) {
					// Ignores a result for any other URL, so a late load cannot paint the wrong
					// slide.
					if(imageUrl.equals(imgUrl)){
						ImageView imgView = (ImageView) imageLinearLayout.findViewWithTag(imgUrl);
						imgView.setBackgroundDrawable(imageDrawable);
					}
				}
				
			});
			// A cached drawable can come back synchronously; otherwise the default image shows
			// until imageLoaded fires.
			if(drawable != null){
				imgView.setBackgroundDrawable(drawable);
			}else{
				imgView.setBackgroundResource(R.drawable.tuiguang_default);
			}
			// Storing the item on the page lets the shared listener know which promotion was
			// tapped without a position lookup.
			imageLinearLayout.setTag(item);
			imageLinearLayout.setOnClickListener(listener );
			list.add(imageLinearLayout);
			android.widget.LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			radioParams.leftMargin = Utils.dip2px(mContext, 5);
			// Adds one dot per page, 5 dp apart, so a group that starts empty ends with as many
			// dots as there are pages.
			circleGroup.addView(getRadio(),radioParams);
		}
		// Marks the first dot as current. With no items an empty group has no child, and
		// getChildAt returns null, which is why the check is there.
		ImageView firstIv = (ImageView) circleGroup.getChildAt(0);
		if(firstIv != null){
			firstIv.setSelected(true);
		}
	}
	
	public LinearLayout getCircleView(){
		return circleGroup;
	}
	
	public View getRadio(){
		ImageView imgView = new ImageView(mContext);
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 5;
		imgView.setLayoutParams(params);
		imgView.setBackgroundResource(R.drawable.radio_bg);
		return imgView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// Page keys are the views themselves, because instantiateItem returns the view it adds.
		return view == obj;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(list.get(position));
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// Reuses the prebuilt view instead of creating a new one, and destroyItem only detaches
		// it, so each page keeps its loaded image across swipes.
		View view = list.get(position);
		((ViewPager) container).addView(view);
		return view;
	}
	
	View.OnClickListener listener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			TuiGuangItem item = (TuiGuangItem) view.getTag();
			String type = item.getType();
			Intent intent = null;
			// A type of "business" opens BusinessDetailAct with extra bId, and "product" opens
			// ProductDetailAct with extra pId. Any other type leaves intent null, so nothing
			// starts.
			if("business".equals(type)){
				intent = new Intent(mContext,BusinessDetailAct.class);
				intent.putExtra("bId", item.getId());
			}else if("product".equals(type)){
				intent = new Intent(mContext,ProductDetailAct.class);
				intent.putExtra("pId", item.getId());
			}else if("".equals(type)){
			}
			if(intent != null){
				mContext.startActivity(intent);
			}
		}
	};

}
