/*
 * Binds each business in the list to a row showing its name, contact and phone, a thumbnail, and a
 * nested list of action entries. `updateData` swaps in a new backing list and triggers a redraw.
 * Thumbnails come from `AsyncImageLoader`, which either returns a cached drawable at once or calls
 * back later. The callback finds its target row by searching the `ListView` given to the
 * constructor for a view tagged with the image URL. A recycled row that now shows another business
 * is therefore left alone.
 */
package com.android.travel.act.business;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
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

public class BusinessAdapter extends BaseAdapter {
	Activity instance;
	ArrayList<BusinessItem> dataList;
	ListView listView;

	AsyncImageLoader imageLoader;

	/**
	 * Keeps the caller's list by reference, so later changes to that list appear on the next
	 * notify.
	 */
	public void updateData(ArrayList<BusinessItem> list) {
		dataList = list;
		notifyDataSetChanged();
	}

	public BusinessAdapter(Activity act, ArrayList<BusinessItem> list,
			ListView listView) {
		instance = act;
		dataList = list;
		this.listView = listView;
		imageLoader = new AsyncImageLoader();
	}

	@Override
	public int getCount() {
		return dataList.isEmpty() ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// On an empty list this returns a boxed Integer 0 instead of an item; otherwise
		// `get(position)` applies its own range check.
		return dataList.isEmpty() ? 0 : dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Width is always 80dp and height keeps the h/w ratio. For example, w=100, h=100 gives a
	 * square, and w=200, h=100 gives half the width. The float cast matters because int division
	 * 100/200 would give 0.
	 */
	public void setParams(int w, int h, ImageView imageView) {
		int width = Utils.dip2px(instance, 80);
		float tmpH = ((float) h / w) * width;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, (int) tmpH);
		params.gravity = Gravity.CENTER;
		imageView.setLayoutParams(params);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Only inflates when there is no recycled row, so every field below must be reset on each
		// bind.
		if (view == null) {
			view = instance.getLayoutInflater().inflate(
					R.layout.business_list_item, null);
		}
		ImageView thumbailIv = (ImageView) view
				.findViewById(R.id.business_thumbnail_iv);
		TextView titleTv = (TextView) view.findViewById(R.id.business_title_tv);
		TextView contactsTv = (TextView) view
				.findViewById(R.id.business_contact_tv);
		TextView phoneTv = (TextView) view.findViewById(R.id.business_phone_tv);
		LinearLayout actionsLayout = (LinearLayout) view
				.findViewById(R.id.business_actions);
		BusinessItem data = dataList.get(position);
		titleTv.setText(data.getBusinessName());
		contactsTv.setText("联系人：" + data.getBusinessContact());
		phoneTv.setText("电    话：" + data.getBusinessPhone());

		String imageUrl = data.getBusinessLogo() + "!120x120";
		// The same suffixed URL is both the load key and the tag. The callback can only find this
		// view while it still carries this URL.
		thumbailIv.setTag(imageUrl);
		setParams(100, 100, thumbailIv);

		Drawable cachedImage = imageLoader.loadDrawable(instance, imageUrl,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// The callback may run after the row was rebound to another item, so it
						// looks the view up by tag instead of using `thumbailIv`.
						ImageView imageViewByTag = (ImageView) listView
								.findViewWithTag(imageUrl);
						if (imageDrawable != null && imageViewByTag != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		// The placeholder replaces whatever image a recycled row still shows when there is no
		// cached copy.
		if (cachedImage != null) {
			thumbailIv.setImageDrawable(cachedImage);
		} else {
			thumbailIv.setImageResource(R.drawable.photo_default);
		}

		ArrayList<BusinessActionItem> actions = data.getActions();
		// a recycled row may still hold the previous item's actions
		actionsLayout.removeAllViews();
		if (actions != null && !actions.isEmpty()) {
			for (int i = 0; i < actions.size(); i++) {
				BusinessActionItem item = actions.get(i);
				// A fresh view is inflated per action on every bind, since `removeAllViews` above
				// discards the previous ones.
				View actionView = instance.getLayoutInflater().inflate(
						R.layout.business_action_item, null);
				TextView contentTv = (TextView) actionView
						.findViewById(R.id.action_name);
				TextView timeTv = (TextView) actionView
						.findViewById(R.id.aciton_time);
				contentTv.setText(item.getContent());
				timeTv.setText(item.getTime());
				actionsLayout.addView(actionView);
			}
		}
		return view;
	}
}
