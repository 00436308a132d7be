/*
 * Holds one friend-circle feed entry as plain strings: an action code, an id, logo, company,
 * introduce, time, name, prise, picture, title and content. Nothing here checks the action code or
 * ties any field to it. Every field is set and read without validation.
 */
package com.android.travel.act.friend;

/**
 * 商友圈动态：action "1" 关注了商家，"2" 发布了产品，"4" 发布了资讯
 */
public class FriendItem {
	/**
	 * Kept as a string, so callers compare it with "1", "2" or "4" as text.
	 */
	String action;
	String id;
	String logo;
	String company;
	String introduce;
	String time;
	String name;
	String prise;
	String picture;
	String title;
	String content;

	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLogo() {
		return logo;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getIntroduce() {
		return introduce;
	}
	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPrise() {
		return prise;
	}
	public void setPrise(String prise) {
		this.prise = prise;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
