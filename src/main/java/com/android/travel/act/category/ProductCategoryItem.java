package com.android.travel.act.category;

import java.util.ArrayList;

/**
 * Holds one category id, its CategoryItem and its sub-categories. The getter returns the stored
 * list itself, so changes made through it change this item, and it is null until set.
 */
public class ProductCategoryItem {
	String categoryId;
	CategoryItem categoryItem;
	ArrayList<ProductSubCategory> childCategory;
	
	/**
	 * @return the categoryId
	 */
	public String getCategoryId() {
		return categoryId;
	}

	/**
	 * @param categoryId the categoryId to set
	 */
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * @return the categoryItem
	 */
	public CategoryItem getCategoryItem() {
		return categoryItem;
	}

	/**
	 * @param categoryItem the categoryItem to set
	 */
	public void setCategoryItem(CategoryItem categoryItem) {
		this.categoryItem = categoryItem;
	}

	/**
	 * @return the childCategory
	 */
	public ArrayList<ProductSubCategory> getChildCategory() {
		return childCategory;
	}

	/**
	 * @param childCategory the childCategory to set
	 */
	public void setChildCategory(ArrayList<ProductSubCategory> childCategory) {
		this.childCategory = childCategory;
	}

}
