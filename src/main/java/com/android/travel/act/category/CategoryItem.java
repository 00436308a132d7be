/*
 * Holds one category's id, name and count, all kept as plain strings with no parsing or checks.
 */
package com.android.travel.act.category;

/**
 * 分类实体类
 */
public class CategoryItem {
	String catId;
	String catName;
	String count;

	public String getCatId() {
		return catId;
	}
	public void setCatId(String catId) {
		this.catId = catId;
	}
	public String getCatName() {
		return catName;
	}
	public void setCatName(String catName) {
		this.catName = catName;
	}
	public String getCount() {
		return count;
	}
	public void setCount(String count) {
		this.count = count;
	}
}
