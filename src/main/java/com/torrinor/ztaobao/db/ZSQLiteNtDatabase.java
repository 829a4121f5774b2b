/*
 * Wraps a single SQLite table of favourite items behind a lazily created singleton. Reads build
 * new NameTx lists row by row from a cursor, ordered by the autoincrement _id, which is insertion
 * order. Writes go straight to the writable database, one statement each. The helper is built from
 * ZTaobaoApplication.context, so the first Instance() call must come after the application's
 * onCreate.
 */
package com.torrinor.ztaobao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torrinor.ztaobao.ZTaobaoApplication;

import java.util.ArrayList;

/**
 * 收藏数据库
 */
public class ZSQLiteNtDatabase {

	private static final String DB_NAME = "ztaobao.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "collect";

	private static ZSQLiteNtDatabase instance;
	private DBHelper mHelper;

	private ZSQLiteNtDatabase() {
		mHelper = new DBHelper(ZTaobaoApplication.context);
	}

	public static synchronized ZSQLiteNtDatabase Instance() {
		if (instance == null) {
			instance = new ZSQLiteNtDatabase();
		}
		return instance;
	}

	// 全部收藏，按保存顺序
	public ArrayList<NameTx> getAll() {
		// read closes the cursor, so callers only handle the returned list.
		Cursor cursor = mHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, "_id ASC");
		return read(cursor);
	}

	// 标题包含text的收藏
	public ArrayList<NameTx> getSearchMess(String text) {
		// The text is a bound argument wrapped in %, e.g. dress matches any title containing
		// dress; % or _ typed in the text still act as wildcards.
		Cursor cursor = mHelper.getReadableDatabase().query(TABLE, null, "title LIKE ?",
				new String[] { "%" + text + "%" }, null, null, "_id ASC");
		return read(cursor);
	}

	public void insertMess(NameTx nameTx) {
		ContentValues values = new ContentValues();
		values.put("num_iid", nameTx.getNum_iid());
		values.put("title", nameTx.getTitle());
		values.put("click_url", nameTx.getClick_url());
		values.put("pic_url", nameTx.getPic_url());
		values.put("price", nameTx.getPrice());
		values.put("volume", nameTx.getVolume());
		// No uniqueness check: inserting the same num_iid twice stores two rows, and deleteSecret
		// later removes both.
		mHelper.getWritableDatabase().insert(TABLE, null, values);
	}

	// 清空收藏
	public void chearMess() {
		mHelper.getWritableDatabase().delete(TABLE, null, null);
	}

	public void deleteSecret(String num_iid) {
		mHelper.getWritableDatabase().delete(TABLE, "num_iid = ?", new String[] { num_iid });
	}

	private ArrayList<NameTx> read(Cursor cursor) {
		ArrayList<NameTx> list = new ArrayList<NameTx>();
		try {
			// moveToNext starts before the first row, so an empty result gives an empty list,
			// never null.
			while (cursor.moveToNext()) {
				NameTx nameTx = new NameTx();
				nameTx.setNum_iid(cursor.getString(cursor.getColumnIndex("num_iid")));
				nameTx.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				nameTx.setClick_url(cursor.getString(cursor.getColumnIndex("click_url")));
				nameTx.setPic_url(cursor.getString(cursor.getColumnIndex("pic_url")));
				nameTx.setPrice(cursor.getString(cursor.getColumnIndex("price")));
				nameTx.setVolume(cursor.getString(cursor.getColumnIndex("volume")));
				list.add(nameTx);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " num_iid TEXT, title TEXT, click_url TEXT, pic_url TEXT, price TEXT, volume TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops all favourites and recreates the table.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
