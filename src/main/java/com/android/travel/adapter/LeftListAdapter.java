/*
 * Shows category names in the side-panel list, one left_parent_item row per CategoryItem, reusing
 * convertView when one is given. Positions map straight to list indexes, and the list is held by
 * reference, so the owner calls notifyDataSetChanged after changing it.
 */
package com.android.travel.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.travel.R;
import com.android.travel.act.category.CategoryItem;

import java.util.ArrayList;

/**
 * 侧栏分类列表
 */
public class LeftListAdapter extends BaseAdapter {

	Activity instance;
	ArrayList<CategoryItem> dataList;

	public LeftListAdapter(Activity act, ArrayList<CategoryItem> dataList) {
		this.instance = act;
		this.dataList = dataList;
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
			convertView = instance.getLayoutInflater().inflate(R.layout.left_parent_item, null);
		}
		TextView nameTv = (TextView) convertView.findViewById(R.id.left_list_txt_tv);
		nameTv.setText(dataList.get(position).getCatName());
		return convertView;
	}

}
