/*
 * Binds ZiXunItem rows to zixun_list_item views, showing the title, the time and a thumbnail of
 * the first picture. A thumbnail found in AsyncImageLoader's cache is shown at once; otherwise the
 * row shows the default image until the loader's main-thread callback arrives. Because convertView
 * is reused, each row's ImageView is tagged with its current URL, and a late callback only updates
 * a view that still carries that tag.
 */
package com.android.travel.act.zixun;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.travel.R;
import com.android.travel.utils.AsyncImageLoader;

import java.util.ArrayList;

public class ZiXunAdapter extends BaseAdapter {

	ArrayList<ZiXunItem> dataList;
	AsyncImageLoader imageLoader;
	Activity instance;
	ListView listView;

	public ZiXunAdapter(Activity act, ArrayList<ZiXunItem> dataList, ListView listView) {
		this.instance = act;
		this.dataList = dataList;
		this.listView = listView;
		imageLoader = new AsyncImageLoader();
	}

	/**
	 * Keeps a reference to the caller's list instead of copying it, then asks the ListView to
	 * redraw with it.
	 */
	public void updateData(ArrayList<ZiXunItem> dataList) {
		this.dataList = dataList;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = instance.getLayoutInflater().inflate(R.layout.zixun_list_item, null);
		}
		ImageView thumbailIv = (ImageView) convertView.findViewById(R.id.zixun_thumbnail_iv);
		TextView titleTv = (TextView) convertView.findViewById(R.id.zixun_title_tv);
		TextView timeTv = (TextView) convertView.findViewById(R.id.zixun_time_tv);
		ZiXunItem item = dataList.get(position);
		titleTv.setText(item.getZiXunTitle());
		timeTv.setText(item.getZiXunTime());

		ArrayList<String> pictures = item.getZiXunPicture();
		if (pictures != null && !pictures.isEmpty()) {
			// The suffixed URL serves as the cache key, the request URL and the view tag, so all
			// three must be the same string.
			String imageUrl = pictures.get(0) + "!120x120";
			thumbailIv.setTag(imageUrl);
			// 预加载图片，回调时按tag找到仍显示该图的行
			Drawable cacheImage = imageLoader.loadDrawable(instance, imageUrl,
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
							if (imageDrawable != null && imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
			if (cacheImage != null) {
				thumbailIv.setImageDrawable(cacheImage);
			} else {
				thumbailIv.setImageResource(R.drawable.photo_default);
			}
		} else {
			// Clearing the tag stops a late callback for this recycled view's previous picture
			// from finding it.
			thumbailIv.setTag(null);
			thumbailIv.setImageResource(R.drawable.photo_default);
		}
		return convertView;
	}

}
