/*
 * Wraps the app's SQLite database. A lazily built shared instance opens it on the application
 * context, onCreate builds three tables with one index each, and the helpers run statements or
 * read a single value. Write helpers close the database after each call and report success as a
 * boolean. Query helpers return or consume a Cursor and fall back to null or a caller default on
 * failure.
 */
package com.rentevik.furniture;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper{
	
	private static MySQLiteHelper instance;

	public static MySQLiteHelper shareInstance()
	{
		if(instance == null)
		{
			Application myapp = MyApplication.getInstance();
			instance = new MySQLiteHelper(myapp,CommonInfo.MyDataBase, null, CommonInfo.MyDataBaseVer);
		}
		return instance;
	}
	
	public MySQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createtabel1(db);
	}
	
	/**
	 * Empty, so raising MyDataBaseVer changes no existing schema; tables come only from onCreate
	 * on a new database.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
	}
	
	private void createtabel1(SQLiteDatabase db)
	{
		// The index statements name commonselect, serverscheme and prnserverpara directly, so the
		// CommonInfo table names must match them.
		String[] sql = new String[]{
			"create table if not exists "+ CommonInfo.tb_commonselect +"(recno integer primary key,stylecode nvarchar,maincode nvarchar,itemname nvarchar default '',itemvalue nvarchar default '')",
			"create index if not exists itemname_index_name on commonselect (itemname)",
			"create table if not exists "+ CommonInfo.tb_serverscheme +"(recno integer primary key,scheme nvarchar,url nvarchar,port integer default 0,path nvarchar,file nvarchar,flag integer default 0)",
			"create index if not exists scheme_index_name on serverscheme (scheme)",
			"create table if not exists "+ CommonInfo.tb_prnserverpara +"(recno integer primary key,prnserver nvarchar,ip nvarchar,port nvarchar,prn nvarchar)",
			"create index if not exists prnserver_index_name on prnserverpara (prnserver)"
		};
		for(int i=0;i<sql.length;i++)
			db.execSQL(sql[i]);
	}
	
	public boolean execSQL(String sql)
	{
		boolean rest = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(sql);
			db.close();
			rest = true;
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return rest;
	}
	
	/**
	 * Null and blank entries are skipped. With isTran all statements commit together, and a
	 * failure ends the transaction without marking it successful, which rolls all of them back.
	 * Without isTran, statements that ran before the failure stay applied.
	 */
	public boolean execSQLs(String[] SqlList,boolean isTran)
	{
		boolean rest = false;
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			if (isTran) {
				db.beginTransaction();
			}
			for (int i=0; i<SqlList.length; i++) 
			{
				if(SqlList[i]!=null && SqlList[i].trim().length()>0)
					db.execSQL(SqlList[i]);
			}
			if (isTran) {
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			db.close();
			rest = true;
		} 
		catch (Exception e) {
			e.printStackTrace();
			if (db != null) {
				if (db.inTransaction()) db.endTransaction();
				db.close();
			}
		}
		
		return rest;
	}
	
	/**
	 * Returns an open Cursor that the caller must close, or null if the query throws.
	 */
	public Cursor querySQL(String sql,String[] selectionArgs)
	{
		Cursor mcs = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			mcs = db.rawQuery(sql, selectionArgs);
			return mcs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * True only when the query succeeds and returns at least one row; the cursor is closed here.
	 */
	public boolean existsSQL(String sql,String[] selectionArgs)
	{
		boolean rest = false;
		Cursor mcs = querySQL(sql, selectionArgs);
		rest = (mcs!=null && mcs.getCount()>0) ? true : false;
		if(mcs!=null)
			mcs.close();
		return rest;
	}
	
	/**
	 * Reads column 0 of the first row; no rows or a failed query yields default_value.
	 */
	public String getValueAsStr(String sql,String[] selectionArgs,String default_value)
	{
		String rest = default_value;
		Cursor mcs = querySQL(sql,selectionArgs);
		if(mcs!=null && mcs.getCount()>0)
		{
			mcs.moveToFirst();
			rest = mcs.getString(0);
		}
		if(mcs!=null)
			mcs.close();
		return rest;
	}
	
	public int getValueAsInt(String sql,String[] selectionArgs,int default_value)
	{
		int rest = default_value;
		Cursor mcs = querySQL(sql,selectionArgs);
		if(mcs!=null && mcs.getCount()>0)
		{
			mcs.moveToFirst();
			rest = mcs.getInt(0);
		}
		if(mcs!=null)
			mcs.close();
		return rest;
	}
	
	public Double getValueAsDouble(String sql,String[] selectionArgs,Double default_value)
	{
		Double rest = default_value;
		Cursor mcs = querySQL(sql,selectionArgs);
		if(mcs!=null && mcs.getCount()>0)
		{
			mcs.moveToFirst();
			rest = mcs.getDouble(0);
		}
		if(mcs!=null)
			mcs.close();
		return rest;
	}	

}
