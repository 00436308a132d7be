/*
 * Creates the schema for travel.db when the file is first made: weiboTable for binding state and
 * categoryTable for the category tree. Each table has an integer primary key id that SQLite fills
 * in when an insert leaves it out. onUpgrade is empty, so an existing database keeps its tables
 * whatever version is requested.
 */
package com.android.travel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BuyiDbHelper extends SQLiteOpenHelper{

	public BuyiDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when a new database file is created, and builds both tables in one pass.
		createWeibo(db);
		createCategory(db);
	}
	public void createWeibo(SQLiteDatabase db){
		StringBuffer sbf = new StringBuffer();
		sbf.append("create table weiboTable (");
		sbf.append("id integer not null primary key , ");
		sbf.append("sinatoken varchar(100), ");
		sbf.append("sinaaccount varchar(50), ");
		sbf.append("sinasync varchar(50), ");
		sbf.append("qqtoken varchar(100), ");
		sbf.append("qqaccount varchar(50), ");
		sbf.append("qqsync varchar(50) ");
		sbf.append(")");
		db.execSQL(sbf.toString());
	}
	public void createCategory(SQLiteDatabase db){
		StringBuffer sbf = new StringBuffer();
		sbf.append("create table categoryTable (");
		sbf.append("id integer not null primary key, ");
		// parentId is text. BuyiDB marks top-level rows with 0 and finds children by their
		// parent's categoryId string.
		sbf.append("parentId varchar(50) not null, ");
		sbf.append("categoryId varchar(50) not null, ");	
		sbf.append("categoryName varchar(50) not null, ");
		sbf.append("travelId varchar(50) ");
		sbf.append(")");
		db.execSQL(sbf.toString());
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
