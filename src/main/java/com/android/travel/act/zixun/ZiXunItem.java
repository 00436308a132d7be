/*
 * Holds one news item as plain fields with getters and setters; the detail screen reads its title,
 * time, content, picture URLs and picture sizes to fill its views.
 */
package com.android.travel.act.zixun;

import com.android.travel.act.business.BusinessItem;
import com.android.travel.act.category.CategoryItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 资讯实体类
 *
 */
public class ZiXunItem {
	String ziXunId;
	String ziXunTitle;
	String ziXunTime;
	String ziXunContent;
	String ziXunPublisher;
	BusinessItem business;
	CategoryItem category;
	/**
	 * Picture URLs; the detail screen shows only the first.
	 */
	ArrayList<String> ziXunPicture;
	/**
	 * Per-picture size info with string "width" and "height" entries, read by index to match
	 * ziXunPicture; the screen treats an empty string or "null" as missing and falls back to a
	 * square.
	 */
	ArrayList<HashMap<String, String>> picInfo;

	public String getZiXunId() {
		return ziXunId;
	}
	public void setZiXunId(String ziXunId) {
		this.ziXunId = ziXunId;
	}
	public String getZiXunTitle() {
		return ziXunTitle;
	}
	public void setZiXunTitle(String ziXunTitle) {
		this.ziXunTitle = ziXunTitle;
	}
	public String getZiXunTime() {
		return ziXunTime;
	}
	public void setZiXunTime(String ziXunTime) {
		this.ziXunTime = ziXunTime;
	}
	public String getZiXunContent() {
		return ziXunContent;
	}
	public void setZiXunContent(String ziXunContent) {
		this.ziXunContent = ziXunContent;
	}
	public String getZiXunPublisher() {
		return ziXunPublisher;
	}
	public void setZiXunPublisher(String ziXunPublisher) {
		this.ziXunPublisher = ziXunPublisher;
	}
	public BusinessItem getBusiness() {
		return business;
	}
	public void setBusiness(BusinessItem business) {
		this.business = business;
	}
	public CategoryItem getCategory() {
		return category;
	}
	public void setCategory(CategoryItem category) {
		this.category = category;
	}

	public ArrayList<String> getZiXunPicture() {
		return ziXunPicture;
	}
	public void setZiXunPicture(ArrayList<String> ziXunPicture) {
		this.ziXunPicture = ziXunPicture;
	}
	public ArrayList<HashMap<String, String>> getPicInfo() {
		return picInfo;
	}
	public void setPicInfo(ArrayList<HashMap<String, String>> picInfo) {
		this.picInfo = picInfo;
	}

}
