/*
 * Holds a product subcategory's id and display name as two plain strings, with no checks.
 */
package com.android.travel.act.category;

/**
 * 产品二级分类
 */
public class ProductSubCategory {
	String productCatId;
	String productCatName;

	public String getProductCatId() {
		return productCatId;
	}
	public void setProductCatId(String productCatId) {
		this.productCatId = productCatId;
	}
	public String getProductCatName() {
		return productCatName;
	}
	public void setProductCatName(String productCatName) {
		this.productCatName = productCatName;
	}
}
