/*
 * Holds one node of the product category relation: its id and name, the parentId that links it to
 * its parent, and travelId, all as plain strings. Nothing here checks or parses them, and the
 * accessors for travelId use the lowercase names gettravelId and settravelId.
 */
package com.android.travel.act.category;

/**
 * 产品分类关系：parentId 为 "0" 的是一级分类
 */
public class ProductAllCategoryItem {
	String parentId;
	String categoryId;
	String categoryName;
	String travelId;

	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	public String gettravelId() {
		return travelId;
	}
	public void settravelId(String travelId) {
		this.travelId = travelId;
	}
}
