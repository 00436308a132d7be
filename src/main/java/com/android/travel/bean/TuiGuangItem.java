/*
 * Data holder for one home-page promotion, filled by JsonUtils.parseTuiGuangData from the "id",
 * "type" and "picture" keys.
 */
package com.android.travel.bean;

/**
 * 首页推广图：type 为 "business" 或 "product"
 */
public class TuiGuangItem {
	String id;
	String type;
	String picture;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
}
