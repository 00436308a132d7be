/*
 * Backs a two-level expandable list of category names. parentList gives the group labels, and
 * childList at the same group index gives that group's subcategories. Both lists are held by
 * reference and must line up index for index, which BuyiDB's two expandable queries aim for by
 * using the same parentId=0 selection. Group and child rows each inflate their own layout once and
 * then reuse recycled views.
 */
package com.android.travel.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.android.travel.R;
import com.android.travel.act.category.ProductCategoryItem;

import java.util.ArrayList;

public class ExpandAbleAdapterEx extends BaseExpandableListAdapter{

	Activity instance;
	ArrayList<String> parentList;
	/**
	 * Indexed by group position, so it needs an entry for every element of parentList; a shorter
	 * list makes getChildrenCount or getChildView throw.
	 */
	ArrayList<ProductCategoryItem> childList;

	public ExpandAbleAdapterEx(Activity act, ArrayList<String> parentList2,
			ArrayList<ProductCategoryItem> childList2) {
		instance = act;
		parentList = parentList2;
		childList = childList2;
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the child's name string, the same text that getChildView shows.
		return childList.get(groupPosition).getChildCategory().get(childPosition).getProductCatName();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {
		if(view == null){
			view = instance.getLayoutInflater().inflate(R.layout.left_child_item, null);
		}
		TextView textView = (TextView) view.findViewById(R.id.left_child_name);
		textView.setText(childList.get(groupPosition).getChildCategory().get(childPosition).getProductCatName());
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Both branches give the same count, since an empty subcategory list also has size 0.
		return childList.get(groupPosition).getChildCategory().isEmpty() ? 0 : childList.get(groupPosition).getChildCategory().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return parentList.isEmpty() ? 0 : parentList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return parentList.isEmpty() ? 0 : parentList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so an id stays tied to an item only while the lists keep their
		// order.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view,
			ViewGroup parent) {
		if(view == null){
			view = instance.getLayoutInflater().inflate(R.layout.left_parent_item, null);
		}
		TextView textView = (TextView) view.findViewById(R.id.left_list_txt_tv);
		textView.setText(parentList.get(groupPosition));
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
