/*
 * Wraps the SQLite file travel.db, which has two tables: Sina and QQ binding state, and a flat
 * category table. In the category table each row points to its parent through parentId, and
 * top-level rows use parentId 0. Every public method opens the database through the helper, does
 * its work and closes it again. Because all methods share the db field, calls on one instance must
 * not overlap. The category reads rebuild the tree: top-level names for the groups, and for each
 * top-level id a list of its children, for the expandable adapter.
 */
package com.android.travel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.travel.act.category.CategoryItem;
import com.android.travel.act.category.ProductAllCategoryItem;
import com.android.travel.act.category.ProductCategoryItem;
import com.android.travel.act.category.ProductSubCategory;
import com.android.travel.bean.BindItem;

import java.util.ArrayList;

public class BuyiDB {
	BuyiDbHelper dbHelper;
	/**
	 * Set by openDb and reused by the query that follows until closeDb; since the methods share
	 * it, each one opens before use.
	 */
	SQLiteDatabase db;
	Context mContext;
	public BuyiDB(Context context) {
		mContext = context;
		// Version 1 means BuyiDbHelper.onCreate builds the tables on first open; a higher version
		// number would route through onUpgrade instead.
		dbHelper = new BuyiDbHelper(context, "travel.db", null, 1);
	}
	
	public void openDb(){	
		db = dbHelper.getWritableDatabase();
	}
	
	public void closeDb(){
		// Requires a prior openDb, because db is null before the first open.
		db.close();
	}
	
	/**
	 * Reads only the first row. With no rows, every field stays null.
	 */
	public BindItem queryState(){
		openDb();
		BindItem item = new BindItem();
		String[] columns = {"sinatoken","sinaaccount","sinasync","qqtoken","qqaccount","qqsync"};
		Cursor cursor = db.query("weiboTable", columns, null, null, null, null, null);
		if(cursor != null){
			while(cursor.moveToNext()){
				item.setSinaToken(cursor.getString(cursor.getColumnIndex("sinatoken")));
				item.setSinaAccount(cursor.getString(cursor.getColumnIndex("sinaaccount")));
				item.setSinaSync(cursor.getString(cursor.getColumnIndex("sinasync")));
				item.setQqToken(cursor.getString(cursor.getColumnIndex("qqtoken")));
				item.setQqAccount(cursor.getString(cursor.getColumnIndex("qqaccount")));
				item.setQqSync(cursor.getString(cursor.getColumnIndex("qqsync")));
				break;
			}
			cursor.close();
		}
		closeDb();
		return item;
	}
	
	/**
	 * Adds a new row on each call. Earlier rows stay until delState clears the table, so with
	 * several rows, what queryState returns depends on cursor order.
	 */
	public void addState(BindItem item){
		ContentValues values = new ContentValues();
		values.put("sinatoken", item.getSinaToken());
		values.put("sinaaccount", item.getSinaAccount());
		values.put("sinasync", item.getSinaSync());
		values.put("qqtoken", item.getQqToken());
		values.put("qqaccount", item.getQqAccount());
		values.put("qqsync", item.getQqSync());
		// Values are gathered before opening, so the connection is held only for the insert.
		openDb();
		db.insert("weiboTable", null, values);
		closeDb();
	}
	
	public void delState(){
		openDb();
		db.delete("weiboTable", null, null);
		closeDb();
	}
	
	public void deleteCategory(){
		openDb();
		db.delete("categoryTable", null, null);
		closeDb();
	}
	
	public void addCategory(ArrayList<ProductAllCategoryItem> list){
		openDb();
		// Wraps the whole batch in one transaction, so the inserts commit together rather than row
		// by row.
		db.beginTransaction();
		for(int i=0;i<list.size();i++){
			ProductAllCategoryItem item = list.get(i);
			ContentValues values = new ContentValues();
			values.put("parentId", item.getParentId());
			values.put("categoryId", item.getCategoryId());
			values.put("categoryName", item.getCategoryName());
			values.put("travelId", item.gettravelId());
			db.insert("categoryTable", null, values);
		}
		// Marking success before endTransaction is what commits the batch; without it
		// endTransaction would roll back every insert.
		db.setTransactionSuccessful();
		db.endTransaction();
		closeDb();
	}
	
	public ArrayList<CategoryItem> queryParentCategory(){
		openDb();
		ArrayList<CategoryItem> list = new ArrayList<CategoryItem>();
		String[] columns = {"categoryId","categoryName"};
		// Top-level categories are the rows stored with parentId 0.
		String selection = "parentId=0";
		Cursor cur = db.query("categoryTable", columns, selection, null, null, null, null);
		if(cur != null){
			while(cur.moveToNext()){
				CategoryItem item = new CategoryItem();
				item.setCatId(cur.getString(cur.getColumnIndex("categoryId")));
				item.setCatName(cur.getString(cur.getColumnIndex("categoryName")));
				list.add(item);
			}
			cur.close();
		}
		closeDb();
		return list;
	}
	
	public ArrayList<CategoryItem> querySubCategory(String pid){
		openDb();
		ArrayList<CategoryItem> list = new ArrayList<CategoryItem>();
		String[] columns = {"categoryId","categoryName"};
		String selection = "parentId=?";
		// The id is bound as a parameter. String.valueOf turns a null pid into the text "null",
		// which matches no ordinary id.
		Cursor cur = db.query("categoryTable", columns, selection, new String[]{String.valueOf(pid)}, null, null, null);
		if(cur != null){
			while(cur.moveToNext()){
				CategoryItem item = new CategoryItem();
				item.setCatId(cur.getString(cur.getColumnIndex("categoryId")));
				item.setCatName(cur.getString(cur.getColumnIndex("categoryName")));
				list.add(item);
			}
			cur.close();
		}
		closeDb();
		return list;
	}
	
	/**
	 * Gives the group labels that ExpandAbleAdapterEx pairs by index with the lists from
	 * queryChildCategoryByExpandable, which uses the same parentId=0 selection.
	 */
	public ArrayList<String> queryParentCategoryByExpandable(){
		openDb();
		ArrayList<String> list = new ArrayList<String>();
		String[] columns = {"categoryName"};
		String selection = "parentId=0";
		Cursor cur = db.query("categoryTable", columns, selection, null, null, null, null);
		if(cur != null){
			while(cur.moveToNext()){
				list.add(cur.getString(cur.getColumnIndex("categoryName")));
			}
			cur.close();
		}
		closeDb();
		return list;
	}
	
	/**
	 * Works in two passes on one open connection: first it collects every top-level categoryId,
	 * then it queries each one's direct children. Each top-level row gets one ProductCategoryItem,
	 * even when it has no children, in which case the list is empty. Example: rows (parent 0, id
	 * 1), (0, 2), (1, 11) and (1, 12) give [[11, 12], []].
	 */
	public ArrayList<ProductCategoryItem> queryChildCategoryByExpandable(){
		openDb();
		ArrayList<String> list = new ArrayList<String>();
		String[] columns = {"categoryId"};
		String selection = "parentId=0";
		Cursor cur = db.query("categoryTable", columns, selection, null, null, null, null);
		if(cur != null){
			while(cur.moveToNext()){
				list.add(cur.getString(cur.getColumnIndex("categoryId")));
			}
			cur.close();
		}
		ArrayList<ProductCategoryItem> plist = new ArrayList<ProductCategoryItem>();
		for(int i=0;i<list.size();i++){
			ProductCategoryItem childItem = new ProductCategoryItem();
			String[] pcolumns = {"categoryId","categoryName"};
			String pselection = "parentId=?";
			Cursor pcur = db.query("categoryTable", pcolumns, pselection, new String[]{list.get(i)}, null, null, null);
			ArrayList<ProductSubCategory> clist = new ArrayList<ProductSubCategory>();
			if(pcur != null){
				while(pcur.moveToNext()){
					ProductSubCategory item  = new ProductSubCategory();
					item.setProductCatId(pcur.getString(pcur.getColumnIndex("categoryId")));
					item.setProductCatName(pcur.getString(pcur.getColumnIndex("categoryName")));
					clist.add(item);
				}
				pcur.close();
			}
			childItem.setChildCategory(clist);
			plist.add(childItem);
		}
		// Closing only after the loop keeps the connection open for every child query.
		closeDb();
		return plist;
	}

}
