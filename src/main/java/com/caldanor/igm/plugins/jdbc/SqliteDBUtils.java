/*
 * Provides one-call helpers that run statements and queries against the app's SQLite database
 * named DB_NAME. Each public method opens a new database through MySQLiteOpenHelper, which builds
 * or upgrades the schema from asset scripts when the database is opened. It disables write-ahead
 * logging, runs one statement, and closes its cursor and the database in a finally block, so no
 * connection is kept between calls. Results come back as an int, a boolean, or a list of maps from
 * column name to string, with nulls turned into "". The constructor only makes sure the root
 * folder exists.
 */
package com.caldanor.igm.plugins.jdbc;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.cbhycp.utils.Global;
import com.caldanor.cbhycp.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqliteDBUtils {
	public static final String	DB_PATH	= FileUtil.ROOT_FOLDER;
	public static final String	DB_NAME	= FileUtil.SQLITE_FILE;

	private File				dbFile;

	public SqliteDBUtils() {
		File root = new File(DB_PATH);
		dbFile = new File(DB_PATH, DB_NAME);
		// The folder is created only when missing, and the result of mkdirs is not checked.
		if (!root.exists())
			root.mkdirs();
	}

	/**
	 * 功能描述：执行sql语句 <br>
	 */
	public int extSql(String sql) {
		// Whenever this method returns, the result is 1; any failure is rethrown after the
		// database is closed.
		int bRes = 0;
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.execSQL(sql);
			bRes = 1;
		} catch (Exception e) {
			throw e;
		} finally {
			closeDB(db);
		}
		return bRes;

	}

	/**
	 * bindArgs fill the "?" placeholders of sql in order.
	 */
	public int extSql(String sql, Object[] bindArgs) {
		int bRes = 0;
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.execSQL(sql, bindArgs);
			bRes = 1;
		} catch (Exception e) {
			throw e;
		} finally {
			closeDB(db);
		}
		return bRes;
	}

	/**
	 * 功能描述：判断数据表是否存在 <br>
	 * 
	 * @param tableName
	 *            表的名称
	 * @return
	 */
	public boolean tabIsExist(String tableName) {
		boolean rst = false;
		// A null or empty name gives false without opening the database.
		if (StringUtil.isEmpty(tableName))
			return rst;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			// COLLATE NOCASE lets "User_Test" match "user_test", and only rows of type 'table' are
			// counted, so views do not count.
			String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? COLLATE NOCASE";
			cursor = db.rawQuery(sql, new String[] { tableName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					rst = true;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeCursor(cursor);
			closeDB(db);
		}
		return rst;
	}

	/**
	 * 功能描述：判断数据表是否有数 <br>
	 * 
	 * @param tableName
	 *            表的名称
	 * @return
	 */
	public boolean hasData(String tableName) {
		boolean rst = false;
		if (StringUtil.isEmpty(tableName))
			return rst;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			// The trimmed name is joined straight into the SQL, so it must be a valid table name;
			// a table that does not exist makes rawQuery throw.
			String sql = "select count(*) from " + tableName.trim();
			cursor = db.rawQuery(sql, null);
			// Because of the break, only the first column of the first row is read.
			while (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					rst = true;
				}
				break;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeCursor(cursor);
			closeDB(db);
		}
		return rst;
	}

	/**
	 * 功能描述：单条sql作为条件查询返回数字结果集 <br>
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public int extCount(String sql, String[] args) {
		int rst = 0;
		if (StringUtil.isEmpty(sql))
			return rst;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			// The query must return a number in its first column; an empty result leaves 0.
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				rst = cursor.getInt(0);
				break;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeCursor(cursor);
			closeDB(db);
		}
		return rst;
	}

	/**
	 * 功能描述：根据条件判断是否有数 <br>
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	public boolean hasData(String sql, String[] args) {
		boolean rst = false;
		if (StringUtil.isEmpty(sql))
			return rst;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				// A first-column value above zero means true, so "select count(*) from t where
				// x=?" returning 3 gives true.
				int count = cursor.getInt(0);
				if (count > 0) {
					rst = true;
				}
				break;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeCursor(cursor);
			closeDB(db);
		}
		return rst;
	}

	/**
	 * 功能描述：查询符合条件的多条数据 <br>
	 * 
	 * @param sql
	 *            sql语句
	 * @param args
	 *            查询参数
	 * @return
	 */
	public List<Map<String, String>> queryResultList(String sql, String[] args) {
		List<Map<String, String>> rst = new ArrayList<Map<String, String>>();
		if (StringUtil.isEmpty(sql))
			return rst;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				// Each row gets a new map, and if two columns share a name the later one's value
				// is kept.
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					map.put(cursor.getColumnName(i),
							isnull(cursor.getString(i)));
				}
				rst.add(map);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			closeCursor(cursor);
			closeDB(db);
		}
		return rst;
	}

	/**
	 * 功能描述：查询sql语句 <br>
	 * 
	 * @param sql
	 *            sql语句
	 * @return
	 */
	public List<Map<String, String>> queryResultList(String sql) {
		List<Map<String, String>> rst = new ArrayList<Map<String, String>>();
		if (StringUtil.isEmpty(sql))
			return rst;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					map.put(cursor.getColumnName(i),
							isnull(cursor.getString(i)));
				}
				rst.add(map);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			closeCursor(cursor);
			closeDB(db);
		}
		return rst;
	}

	private SQLiteDatabase getReadableDatabase() {
		// A new helper is built on every call, and the framework runs onCreate or onUpgrade when
		// the stored version differs from VERSION.
		SQLiteDatabase db = new MySQLiteOpenHelper(Global.getContext(), DB_NAME).getReadableDatabase();
		db.disableWriteAheadLogging();
		return db;
	}

	private SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = new MySQLiteOpenHelper(Global.getContext(), DB_NAME).getWritableDatabase();
		db.disableWriteAheadLogging();
		return db;
	}

	private void closeDB(SQLiteDatabase db) {
		if (null != db && db.isOpen()) {
			db.close();
		}
	}

	private void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	private String isnull(String str) {
		// Both SQL NULL and the text "null" become "", so callers see them the same as an empty
		// string.
		return str == null || "null".equals(str) ? "" : str;
	}
}
