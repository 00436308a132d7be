/*
 * Turns the information publishing screen into a product one by setting kind, result code, layout
 * and title. These are set before super.onCreate because it reads them.
 */
package com.android.travel.act.product;

import android.os.Bundle;

import com.android.travel.R;
import com.android.travel.act.zixun.PublishZiXunAct;

/**
 * 发布商品：表单与提交同发布资讯，另有价格
 */
public class PublishProductAct extends PublishZiXunAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		kind = "product";
		resultCode = 9988;
		layoutId = R.layout.activity_publish_product;
		titleId = R.string.publish_product;
		super.onCreate(savedInstanceState);
	}
}
