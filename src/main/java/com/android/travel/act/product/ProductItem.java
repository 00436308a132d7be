/*
 * Plain data holder for one product that JsonUtils.parseProduct fills from a server JSON object
 * and screens read back through the getters. No field is validated or converted, so every value
 * arrives exactly as the server's JSON gave it.
 */
package com.android.travel.act.product;

import com.android.travel.act.business.BusinessItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 产品实体类
 */
public class ProductItem {
	String productId;
	String productTitle;
	String productTime;
	/**
	 * The price is the raw string from the JSON "price" key, so any formatting or numeric parsing
	 * is left to whoever reads it.
	 */
	String productPrice;
	String productContent;
	ArrayList<String> productPicture = new ArrayList<String>();
	/**
	 * Each map holds "width" and "height" strings taken from one "picinfo" entry. The list starts
	 * empty, so the getter returns null only if a setter was given null.
	 */
	ArrayList<HashMap<String, String>> picInfo = new ArrayList<HashMap<String, String>>();
	/**
	 * This stays null when the product JSON has no "business" object.
	 */
	BusinessItem business;

	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public String getProductTitle() {
		return productTitle;
	}
	public void setProductTitle(String productTitle) {
		this.productTitle = productTitle;
	}
	public String getProductTime() {
		return productTime;
	}
	public void setProductTime(String productTime) {
		this.productTime = productTime;
	}
	public String getProductPrice() {
		return productPrice;
	}
	public void setProductPrice(String productPrice) {
		this.productPrice = productPrice;
	}
	public String getProductContent() {
		return productContent;
	}
	public void setProductContent(String productContent) {
		this.productContent = productContent;
	}
	public ArrayList<String> getProductPicture() {
		return productPicture;
	}
	public void setProductPicture(ArrayList<String> productPicture) {
		this.productPicture = productPicture;
	}
	public ArrayList<HashMap<String, String>> getPicInfo() {
		return picInfo;
	}
	public void setPicInfo(ArrayList<HashMap<String, String>> picInfo) {
		this.picInfo = picInfo;
	}
	public BusinessItem getBusiness() {
		return business;
	}
	public void setBusiness(BusinessItem business) {
		this.business = business;
	}
}
