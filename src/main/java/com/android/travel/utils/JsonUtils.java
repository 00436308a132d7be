/*
 * Turns server response strings into the app's item objects. Array bodies go through parseArray,
 * and object bodies go through parseObject, which also rejects any object carrying an "error" key.
 * Private helpers parse the nested category, business, picture and picinfo parts, so information
 * and product items read them the same way. Missing scalar keys become empty strings because every
 * field is read with optString.
 */
package com.android.travel.utils;

import com.android.travel.act.business.BusinessActionItem;
import com.android.travel.act.business.BusinessItem;
import com.android.travel.act.category.CategoryItem;
import com.android.travel.act.category.ProductAllCategoryItem;
import com.android.travel.act.friend.FriendItem;
import com.android.travel.act.product.ProductItem;
import com.android.travel.act.zixun.ZiXunItem;
import com.android.travel.bean.BindItem;
import com.android.travel.bean.TuiGuangItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务器返回的json：列表解析不了时返回空列表，详情解析不了时返回null
 */
public class JsonUtils {

	/**
	 * 是否为授权失效 {"error":"invalid_token"}
	 */
	public static boolean checkInvalid(String result) {
		try {
			// optString gives an empty string for a missing key, so only the exact "invalid_token"
			// value counts. Text that is not JSON is never reported as invalid.
			return "invalid_token".equals(new JSONObject(result).optString("error"));
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * 是否为错误 {"error":...}
	 */
	public static boolean checkError(String result) {
		try {
			// Only the presence of the key matters. Text that is not a JSON object counts as no
			// error.
			return new JSONObject(result).has("error");
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * 对象形式的结果，错误或解析不了时为null
	 */
	private static JSONObject parseObject(String result) {
		try {
			// An object with an "error" key is rejected even if it also holds data.
			JSONObject json = new JSONObject(result);
			return json.has("error") ? null : json;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 数组形式的结果，解析不了时为空数组
	 */
	private static JSONArray parseArray(String result) {
		try {
			// Any parse failure gives an empty array, including an error object returned where an
			// array was expected.
			return new JSONArray(result);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/**
	 * Copies the four fields of each element as given; no hierarchy is built from parent_id.
	 */
	public static ArrayList<ProductAllCategoryItem> parseProductAllCategory(String result) {
		ArrayList<ProductAllCategoryItem> list = new ArrayList<ProductAllCategoryItem>();
		JSONArray array = parseArray(result);
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			ProductAllCategoryItem item = new ProductAllCategoryItem();
			item.setCategoryId(json.optString("category_id"));
			item.setParentId(json.optString("parent_id"));
			item.setCategoryName(json.optString("category_name"));
			item.settravelId(json.optString("travel_id"));
			list.add(item);
		}
		return list;
	}

	/**
	 * One promotion per element, in server order, with type copied unchanged.
	 */
	public static ArrayList<TuiGuangItem> parseTuiGuangData(String result) {
		ArrayList<TuiGuangItem> list = new ArrayList<TuiGuangItem>();
		JSONArray array = parseArray(result);
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			TuiGuangItem item = new TuiGuangItem();
			item.setId(json.optString("id"));
			item.setType(json.optString("type"));
			item.setPicture(json.optString("picture"));
			list.add(item);
		}
		return list;
	}

	/**
	 * Shared by the category lists and by the category nested inside an information item.
	 */
	private static CategoryItem parseCategory(JSONObject json) {
		CategoryItem item = new CategoryItem();
		item.setCatId(json.optString("category_id"));
		item.setCatName(json.optString("category_name"));
		item.setCount(json.optString("count"));
		return item;
	}

	public static ArrayList<CategoryItem> parseProductCategory(String result) {
		ArrayList<CategoryItem> list = new ArrayList<CategoryItem>();
		JSONArray array = parseArray(result);
		for (int i = 0; i < array.length(); i++) {
			list.add(parseCategory(array.optJSONObject(i)));
		}
		return list;
	}

	/**
	 * Information categories are parsed exactly like product categories.
	 */
	public static ArrayList<CategoryItem> parseInfoMationCategory(String result) {
		return parseProductCategory(result);
	}

	/**
	 * Used for business lists, business details and the business nested in information and product
	 * items.
	 */
	private static BusinessItem parseBusiness(JSONObject json) {
		BusinessItem item = new BusinessItem();
		item.setBusinessId(json.optString("business_id"));
		item.setBusinessName(json.optString("business_name"));
		item.setBusinessContact(json.optString("business_contact"));
		item.setBusinessPhone(json.optString("business_phone"));
		item.setBusinessLogo(json.optString("business_logo"));
		item.setBusinessIntro(json.optString("business_intro"));
		item.setFollow(json.optString("follow"));
		JSONArray actions = json.optJSONArray("actions");
		// The null check sits in the loop condition, so a missing "actions" array adds no actions.
		for (int i = 0; actions != null && i < actions.length(); i++) {
			BusinessActionItem action = new BusinessActionItem();
			action.setContent(actions.optJSONObject(i).optString("content"));
			action.setTime(actions.optJSONObject(i).optString("time"));
			item.getActions().add(action);
		}
		return item;
	}

	public static ArrayList<BusinessItem> parseBusinessList(String result) {
		ArrayList<BusinessItem> list = new ArrayList<BusinessItem>();
		JSONArray array = parseArray(result);
		for (int i = 0; i < array.length(); i++) {
			list.add(parseBusiness(array.optJSONObject(i)));
		}
		return list;
	}

	public static BusinessItem parseBusinessDetail(String result) {
		JSONObject json = parseObject(result);
		return json == null ? null : parseBusiness(json);
	}

	/**
	 * 关注了我的企业的商家
	 */
	public static ArrayList<BusinessItem> parseFollows(String result) {
		// Parsed exactly like a business list.
		return parseBusinessList(result);
	}

	/**
	 * Reads the "picture" array as strings. A missing array gives an empty list, never null.
	 */
	private static ArrayList<String> parsePictures(JSONObject json) {
		ArrayList<String> list = new ArrayList<String>();
		JSONArray array = json.optJSONArray("picture");
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}

	/**
	 * Each "picinfo" entry becomes a map of width and height strings, and missing keys become
	 * empty strings.
	 */
	private static ArrayList<HashMap<String, String>> parsePicInfo(JSONObject json) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		JSONArray array = json.optJSONArray("picinfo");
		for (int i = 0; array != null && i < array.length(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("width", array.optJSONObject(i).optString("width"));
			map.put("height", array.optJSONObject(i).optString("height"));
			list.add(map);
		}
		return list;
	}

	/**
	 * Builds an information item. The publisher name is copied from the nested business, so it is
	 * not set when there is no business.
	 */
	private static ZiXunItem parseInfo(JSONObject json) {
		ZiXunItem item = new ZiXunItem();
		item.setZiXunId(json.optString("information_id"));
		item.setZiXunTitle(json.optString("title"));
		item.setZiXunTime(json.optString("time"));
		item.setZiXunContent(json.optString("content"));
		item.setZiXunPicture(parsePictures(json));
		item.setPicInfo(parsePicInfo(json));
		// Category and business are set only when the JSON holds them as objects.
		if (json.optJSONObject("category") != null) {
			item.setCategory(parseCategory(json.optJSONObject("category")));
		}
		if (json.optJSONObject("business") != null) {
			item.setBusiness(parseBusiness(json.optJSONObject("business")));
			item.setZiXunPublisher(item.getBusiness().getBusinessName());
		}
		return item;
	}

	public static ArrayList<ZiXunItem> parseInfoMationList(String result) {
		ArrayList<ZiXunItem> list = new ArrayList<ZiXunItem>();
		JSONArray array = parseArray(result);
		for (int i = 0; i < array.length(); i++) {
			list.add(parseInfo(array.optJSONObject(i)));
		}
		return list;
	}

	public static ZiXunItem parseInfoDetail(String result) {
		JSONObject json = parseObject(result);
		return json == null ? null : parseInfo(json);
	}

	/**
	 * Reads the same keys as parseInfo, plus product_id and price, but no category and no
	 * publisher.
	 */
	private static ProductItem parseProduct(JSONObject json) {
		ProductItem item = new ProductItem();
		item.setProductId(json.optString("product_id"));
		item.setProductTitle(json.optString("title"));
		item.setProductTime(json.optString("time"));
		item.setProductPrice(json.optString("price"));
		item.setProductContent(json.optString("content"));
		item.setProductPicture(parsePictures(json));
		item.setPicInfo(parsePicInfo(json));
		if (json.optJSONObject("business") != null) {
			item.setBusiness(parseBusiness(json.optJSONObject("business")));
		}
		return item;
	}

	public static ArrayList<ProductItem> parseProductList(String result) {
		ArrayList<ProductItem> list = new ArrayList<ProductItem>();
		JSONArray array = parseArray(result);
		for (int i = 0; i < array.length(); i++) {
			list.add(parseProduct(array.optJSONObject(i)));
		}
		return list;
	}

	public static ProductItem parseProductDetail(String result) {
		JSONObject json = parseObject(result);
		return json == null ? null : parseProduct(json);
	}

	/**
	 * 商友圈动态
	 */
	public static ArrayList<FriendItem> parseFriends(String result) {
		// Each entry is one flat object. Unlike the item parsers, picture is read as a single
		// string, not an array.
		ArrayList<FriendItem> list = new ArrayList<FriendItem>();
		JSONArray array = parseArray(result);
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			FriendItem item = new FriendItem();
			item.setAction(json.optString("action"));
			item.setId(json.optString("id"));
			item.setCompany(json.optString("company"));
			item.setLogo(json.optString("logo"));
			item.setTime(json.optString("time"));
			item.setIntroduce(json.optString("introduce"));
			item.setName(json.optString("name"));
			// The "price" value is stored through setPrise.
			item.setPrise(json.optString("price"));
			item.setPicture(json.optString("picture"));
			item.setTitle(json.optString("title"));
			item.setContent(json.optString("content"));
			list.add(item);
		}
		return list;
	}

	/**
	 * 新浪、QQ的绑定信息
	 */
	public static BindItem parseBindState(String result) {
		// Error objects and non-object bodies give null rather than an empty BindItem.
		JSONObject json = parseObject(result);
		if (json == null) {
			return null;
		}
		BindItem item = new BindItem();
		item.setSinaToken(json.optString("sina_token"));
		item.setSinaAccount(json.optString("sina_account"));
		item.setSinaSync(json.optString("sina_sync"));
		item.setQqToken(json.optString("qq_token"));
		item.setQqAccount(json.optString("qq_account"));
		item.setQqSync(json.optString("qq_sync"));
		return item;
	}

	/**
	 * 绑定后返回的用户code
	 */
	public static String parseRegistResult(String result) {
		// Null on an error object or non-JSON text. An object without "code" gives an empty
		// string.
		JSONObject json = parseObject(result);
		return json == null ? null : json.optString("code");
	}
}
