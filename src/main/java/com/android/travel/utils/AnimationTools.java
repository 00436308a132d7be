/*
 * Sets the content view's leftMargin to half the screen width and its rightMargin to the negative
 * of that, or resets both to 0. For example, a width of 1080 gives margins of 540 and -540.
 * left_isShow is static, so every caller shares one state.
 */
package com.android.travel.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * 侧栏：把内容view向右移开，露出其下面的分类列表
 */
public class AnimationTools {
	/**
	 * 侧栏是否显示
	 */
	public static boolean left_isShow = false;

	/**
	 * 侧栏隐藏时显示它，显示时隐藏它
	 */
	public static void startAnimation(int screenWidth, View content) {
		if (left_isShow) {
			hideAnimation(screenWidth, content);
		} else {
			move(content, screenWidth / 2);
			left_isShow = true;
		}
	}

	public static void hideAnimation(int screenWidth, View content) {
		move(content, 0);
		left_isShow = false;
	}

	private static void move(View content, int offset) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
		params.leftMargin = offset;
		params.rightMargin = -offset;
		content.setLayoutParams(params);
	}
}
