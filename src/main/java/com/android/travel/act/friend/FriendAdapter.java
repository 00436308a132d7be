/*
 * Supplies rows for a ListView of friend activity entries, choosing a layout from each
 * FriendItem's action string: "1" shows logo, company and introduction; "2" shows logo, company,
 * time, name, price and an optional thumbnail; "4" shows logo, company, time, title and content.
 * Every getView call inflates a fresh row, and all images go through one AsyncImageLoader shared
 * by the adapter, with a size suffix appended to each URL. updateDatas swaps in a new list and
 * asks the ListView to redraw.
 */
package com.android.travel.act.friend;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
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

public class FriendAdapter extends BaseAdapter {
	/**
	 * Used as the context for inflating rows and loading images.
	 */
	Activity instance;
	ArrayList<FriendItem> friendsList;
	ListView listView;
	/**
	 * One loader serves every row, so rows with the same URL ask the same loader.
	 */
	AsyncImageLoader imgLoader;
	
	/**
	 * listView is kept so that the thumbnail callback can find the row's ImageView by its tag after
	 * the row may have been replaced.
	 */
	public FriendAdapter(Activity instance, ArrayList<FriendItem> friendsList, ListView listView) {
		this.instance = instance;
		this.friendsList = friendsList;
		this.listView = listView;
		imgLoader = new AsyncImageLoader();
	}
	
	public void updateDatas(ArrayList<FriendItem> friendsList) {
		// The list reference is kept, not copied, so later changes to the caller's list show up on
		// the next redraw.
		this.friendsList = friendsList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Yields the same number as size() in both cases.
		return friendsList.isEmpty() ? 0 : friendsList.size();
	}

	@Override
	public Object getItem(int position) {
		// An empty list gives the boxed Integer 0 instead of a FriendItem.
		return friendsList.isEmpty() ? 0 : friendsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	public void setParams(int targetW,int targetH,ImageView iv) {
		// Width is fixed at 150 dp in pixels; targetW and targetH only set the aspect ratio. For
		// example, with (150, 180) and a width of 300 px, height is 180/150*300 = 360 px. The cast
		// to float avoids integer division, which would give 1 here.
		int width= Utils.dip2px(instance,150);
		float height=(float)targetH/targetW*width;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,(int)height);
		// A 1-pixel margin on each side replaces whatever params the layout file gave the image.
		lp.leftMargin=1;
		lp.topMargin=1;
		lp.rightMargin=1;
		lp.bottomMargin=1;
		iv.setLayoutParams(lp);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// position must be within the list; an action other than "1", "2" or "4" leaves
		// convertView untouched.
		FriendItem fi = friendsList.get(position);
		String action = fi.getAction();
		if(action.equals("1")) {
			// convertView is never reused; each call inflates a new row with a null parent.
			convertView = instance.getLayoutInflater().inflate(R.layout.friend_attend_item,null);
			TextView companyTv = (TextView) convertView.findViewById(R.id.friends_attend_componey_tv);
			TextView contentTv = (TextView) convertView.findViewById(R.id.friends_attend_content_tv);
			final ImageView logoIv = (ImageView) convertView.findViewById(R.id.friends_attend_logo);
			String logoUrl = fi.getLogo();
			// Each image URL gets a size suffix before loading. The full URL is also set as the
			// view's tag.
			if(!TextUtils.isEmpty(logoUrl)) {
				logoUrl = logoUrl + "!120x120";
				// The tag is set, but the logo callback writes to logoIv directly rather than
				// looking it up by tag.
				logoIv.setTag(logoUrl);
				logoIv.setVisibility(View.VISIBLE);
				Drawable logoDrawable = imgLoader.loadDrawable(instance, logoUrl, new AsyncImageLoader.ImageCallback() {
					
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						// logoIv is used directly: each row is inflated anew, so the view is this
						// item's own, and rows of one company, which share a logo URL, each get it.
						if(imageDrawable != null){
							logoIv.setImageDrawable(imageDrawable);
						}
					}
				});
				if(logoDrawable != null) {
					logoIv.setImageDrawable(logoDrawable);
				}else {
					logoIv.setImageResource(R.drawable.photo_default);
				}
			} else {
				logoIv.setImageResource(R.drawable.photo_default);
			}
			companyTv.setText(fi.getCompany());
			contentTv.setText(fi.getIntroduce());
		}else if(action.equals("2")) {
			convertView = instance.getLayoutInflater().inflate(R.layout.friends_product_item,null);
			TextView companyTv = (TextView) convertView.findViewById(R.id.friends_componey_tv);
			TextView timeTv = (TextView) convertView.findViewById(R.id.friends_time_tv);
			TextView titleTv = (TextView) convertView.findViewById(R.id.friends_title_tv);
			TextView priceTv = (TextView) convertView.findViewById(R.id.friends_price_tv);
			final ImageView logoIv = (ImageView) convertView.findViewById(R.id.friends_logo);
			ImageView thumbailIv = (ImageView) convertView.findViewById(R.id.friends_thumbnail_iv);
			LinearLayout thumbailLayout = (LinearLayout) convertView.findViewById(R.id.thumbnail_layout);
			companyTv.setText(fi.getCompany());
			// The time is shown with a fixed suffix appended.
			timeTv.setText(fi.getTime()+" 发布了");
			titleTv.setText(fi.getName());
			priceTv.setText("价格： ￥"+fi.getPrise());
			
			String logoUrl = fi.getLogo();
			if(!TextUtils.isEmpty(logoUrl)) {
				logoUrl = logoUrl + "!120x120";
				logoIv.setTag(logoUrl);
				logoIv.setVisibility(View.VISIBLE);
				Drawable logoDrawable = imgLoader.loadDrawable(instance, logoUrl, new AsyncImageLoader.ImageCallback() {
					
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						if(imageDrawable != null){
							logoIv.setImageDrawable(imageDrawable);
						}
					}
				});
				if(logoDrawable != null) {
					logoIv.setImageDrawable(logoDrawable);
				}else {
					logoIv.setImageResource(R.drawable.photo_default);
				}
			} else {
				logoIv.setImageResource(R.drawable.photo_default);
			}
			
			String thunmbnailUrl = fi.getPicture();
			if(!TextUtils.isEmpty(thunmbnailUrl)) {	
				// For example, "p.jpg" becomes "p.jpg!150x180"; the same string is the tag the
				// callback searches for.
				thunmbnailUrl = thunmbnailUrl+"!150x180";
				thumbailIv.setTag(thunmbnailUrl);
				// 150 and 180 only fix the ratio, making the height 1.2 times the 150 dp width.
				setParams(150,180,thumbailIv);
				thumbailLayout.setVisibility(View.VISIBLE);
				Drawable thumbnailDrawable = imgLoader.loadDrawable(instance, thunmbnailUrl, new AsyncImageLoader.ImageCallback() {
					
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						// The view is found by its URL tag inside listView, so if the row is no
						// longer attached the lookup returns null and nothing is set. When two
						// attached rows share the URL, only the one found gets the image.
						ImageView imgView = (ImageView) listView.findViewWithTag(imageUrl);
						if(imgView != null && imageDrawable != null){
							imgView.setImageDrawable(imageDrawable);
						}
					}
				});
				if(thumbnailDrawable != null) {
					thumbailIv.setImageDrawable(thumbnailDrawable);
				}else {
					// A transparent placeholder keeps the space empty until the callback fills it.
					thumbailIv.setImageResource(android.R.color.transparent);
				}
			}else {
				// With no picture the whole thumbnail layout is hidden, not just the image.
				thumbailLayout.setVisibility(View.GONE);
			}
			
		}else if(action.equals("4")) {
			convertView = instance.getLayoutInflater().inflate(R.layout.friend_zixun_item, null);
			TextView companyTv = (TextView) convertView.findViewById(R.id.friends_zixun_componey_tv);
			TextView timeTv = (TextView) convertView.findViewById(R.id.friends_zixun_time_tv);
			TextView titleTv = (TextView) convertView.findViewById(R.id.friends_zixun_title_tv);
			TextView contentTv = (TextView) convertView.findViewById(R.id.friends_zixun_content_tv);
			final ImageView logoIv = (ImageView) convertView.findViewById(R.id.friends_zixun_logo);
			String logoUrl = fi.getLogo();
			if(!TextUtils.isEmpty(logoUrl)) {
				logoUrl = logoUrl + "!120x120";
				logoIv.setTag(logoUrl);
				logoIv.setVisibility(View.VISIBLE);
				Drawable logoDrawable = imgLoader.loadDrawable(instance, logoUrl, new AsyncImageLoader.ImageCallback() {
					
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						if(imageDrawable != null){
							logoIv.setImageDrawable(imageDrawable);
						}
					}
				});
				if(logoDrawable != null) {
					logoIv.setImageDrawable(logoDrawable);
				}else {
					logoIv.setImageResource(R.drawable.photo_default);
				}
			} else {
				logoIv.setImageResource(R.drawable.photo_default);
			}
			companyTv.setText(fi.getCompany());
			timeTv.setText(fi.getTime()+" 发布了");
			titleTv.setText(fi.getTitle());
			contentTv.setText(fi.getContent());
		}
		// For actions "1", "2" and "4" this is the freshly inflated row; otherwise it is whatever
		// view the ListView passed in.
		return convertView;
	}

}
