/*
 * Supplies a fixed grid of five entries, each pairing an icon with a Chinese label and an English
 * label taken from three parallel resource arrays indexed by the same position. getView reuses a
 * recycled cell when one is passed in and otherwise inflates the grid item layout from the owning
 * activity.
 */
package com.android.travel.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.travel.R;

public class EnterpriseAdapter extends BaseAdapter{
	
	/**
	 * The three arrays must keep the same length and order: getCount reads only this one, so a
	 * shorter label array would throw in getView.
	 */
	Integer[] drawables = {
		R.drawable.info_list,
		R.drawable.product_list,
		R.drawable.contact_info,
		R.drawable.enterprise_info,
		R.drawable.category
	};
	Integer[] names_cn = {
			R.string.info_list_cn,
			R.string.product_list_cn,
			R.string.contact_cn,
			R.string.enterprise_info_cn,
			R.string.category_cn
	};
	Integer[] names_en = {
			R.string.info_list_en,
			R.string.product_list_en,
			R.string.contact_en,
			R.string.enterprise_info_en,
			R.string.category_en
	};
	Activity instance;

	public EnterpriseAdapter(Activity act){
		instance = act;
	}
	
	@Override
	public int getCount() {
		return drawables.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is just the boxed position, not a resource id.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		if(view == null){
			view = instance.getLayoutInflater().inflate(R.layout.enterprise_grid_item, null);
		}
		ImageView iview = (ImageView) view.findViewById(R.id.enterprise_item_iv);
		TextView cnameView = (TextView) view.findViewById(R.id.enterprise_item_name);
		TextView enameView = (TextView) view.findViewById(R.id.enterprise_item_name_en);
		iview.setImageResource(drawables[position]);
		cnameView.setText(names_cn[position]);
		enameView.setText(names_en[position]);
		return view;
	}

}
