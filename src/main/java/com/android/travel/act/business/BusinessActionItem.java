/*
 * Holds one business update as plain content text and a time string.
 */
package com.android.travel.act.business;

/**
 * 商家动态
 */
public class BusinessActionItem {
	String content;
	String time;

	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
}
