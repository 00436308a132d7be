/*
 * Binds the full category list to rows, each with a name and a checkbox, and keeps the set of
 * checked category ids that the activity submits. updateAdapter fills that set, and a map of
 * per-category counts, from the user's current categories. getView then checks each row whose id
 * is in the set. Toggling a checkbox adds or removes its id. A category whose count is above zero
 * cannot be unchecked: the box is checked again and a toast is posted through the handler.
 */
package com.android.travel.act.enterprise;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.travel.R;
import com.android.travel.act.category.CategoryItem;

import java.util.ArrayList;
import java.util.HashMap;

public class EnterpriseCategoryAdapter extends BaseAdapter {

	Activity instance;
	ArrayList<CategoryItem> totalCategoryList;
	/**
	 * Count strings keyed by category id, filled only from the user's categories; an id missing
	 * here is treated as count 0.
	 */
	HashMap<String, String> categoryCounts;

	/**
	 * What code of the only message the handler responds to.
	 */
	final int show_checkBox_tips = 1;
	
	/**
	 * Live selection list; getSelectedIds returns this same object, so later checkbox changes show
	 * up in it.
	 */
	ArrayList<String> categoryIds = new ArrayList<String>();

	public EnterpriseCategoryAdapter(Activity act,
			ArrayList<CategoryItem> categoryList) {
		instance = act;
		totalCategoryList = categoryList;
		categoryCounts = new HashMap<String, String>();
	}
	
	public void updateAdapter(ArrayList<CategoryItem> privateCategoryList){
		if(!privateCategoryList.isEmpty()){
			for(int i=0;i<privateCategoryList.size();i++){
				CategoryItem item = privateCategoryList.get(i);
				
				// Ids are appended to whatever selection already exists.
				categoryIds.add(item.getCatId());
				categoryCounts.put(item.getCatId(), item.getCount());
			}
		}
		EnterpriseCategoryAdapter.this.notifyDataSetChanged();
	}
	
	public ArrayList<String> getSelectedIds(){
		return categoryIds;
	}
	
	public int getCount() {
		return totalCategoryList.isEmpty()?0:totalCategoryList.size();
	}

	@Override
	public Object getItem(int position) {
		return totalCategoryList.isEmpty()?0:totalCategoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		View view = convertView;
		if (view == null) {
			view = instance.getLayoutInflater().inflate(
					R.layout.enterprise_category, null);
		}

		TextView nameTv = (TextView) view.findViewById(R.id.enterprise_category_name);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.enterprise_category_cb);

		final CategoryItem item = totalCategoryList.get(position);
		nameTv.setText(item.getCatName());
		
		// a recycled view still carries the previous row's listener
		checkBox.setOnCheckedChangeListener(null);
		if (categoryIds.contains(item.getCatId())) {
			checkBox.setChecked(true);
		}
		else checkBox.setChecked(false);
		
		// The id travels on the checkbox tag, so the listener reads it from the view that fired.
		checkBox.setTag(item.getCatId());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						String categoryId = (String) buttonView.getTag();
						
						// categories that already have published data cannot be unchecked
						int count = 0;
						if (!TextUtils.isEmpty(categoryCounts.get(categoryId))) {
							// For example, a stored count of "2" gives 2, so unchecking that row
							// is reverted; a null or empty count gives 0 and the uncheck goes
							// through.
							count = Integer.parseInt(categoryCounts.get(categoryId));
						}

						if (isChecked) {
							if (!categoryIds.contains(categoryId)) {
								categoryIds.add(categoryId);
							}
						}
						else {
							if (count > 0) {
								// Checking the box again fires this listener with isChecked true,
								// and the contains check stops the id from being added twice.
								buttonView.setChecked(true);
								// The toast is posted through the handler's queue instead of being
								// shown inside the listener.
								handler.sendEmptyMessage(show_checkBox_tips);
							}

							else if (categoryIds.contains(categoryId)) {
								categoryIds.remove(categoryId);
							}
						}
					}
				});

		return view;
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case show_checkBox_tips:
				Toast.makeText(instance, "此分类不能取消，已经发布了数据！",
							Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
