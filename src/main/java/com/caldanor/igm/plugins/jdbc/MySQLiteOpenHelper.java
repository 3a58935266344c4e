/*
 * Creates and upgrades an SQLite database from SQL scripts stored under the app's "sqlite" asset
 * folder. On creation every script is run. On upgrade only scripts whose numeric file-name prefix
 * is greater than the old version are run. Scripts are listed, put in order by that prefix, split
 * into statements at lines ending in ";", and each statement is executed in turn. The kept Context
 * is what reaches the asset manager.
 */
package com.caldanor.igm.plugins.jdbc;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caldanor.cbhycp.utils.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {
	Pattern 	blankPattern = Pattern.compile("\\s*|\t|\r|\n");//空白字符，制表符，回车符，换行符
	private Context context;
	public static final String	TABLE_NAME	= "user_test";//数据表名称
	public static final String	ID			= "id";
	public static final int		VERSION		= 1;

	/**
	 * 功能描述：构造方法 <br>
	 * 
	 * @param context
	 *            上下文 name 数据库名称
	 */
	public MySQLiteOpenHelper(Context context, String name) {
		// No cursor factory is passed, and VERSION is the number the framework compares with the
		// stored version to choose between onCreate and onUpgrade.
		super(context, name, null, VERSION);
		this.context = context;
	}

	/*
	 * 功能描述: 创建数据库时调用的方法
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
	 * .SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// Any exception while disabling write-ahead logging is ignored, so the scripts still
			// run.
			db.disableWriteAheadLogging();
		} catch (Exception e) {
		}
		List<String> fileNameList = scanSqliteFile();
		if (fileNameList.size() > 0) {
			for (String fileName : fileNameList) {
				// Scripts run in ascending prefix order, for example 1.sql before 2.sql, each
				// opened by the asset path "sqlite/<name>".
				readSqlAndExc("sqlite" + File.separator + fileName, db);
			}
		}
	}

	/*
	 * 功能描述: 升级数据库时调用的方法
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
	 * .SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.disableWriteAheadLogging();
		} catch (Exception e) {
		}
		List<String> fileNameList = scanSqliteFile();
		if (fileNameList.size() > 0) {
			for (String fileName : fileNameList) {
				// The version is the text before the first dot, so "3.sql" gives 3; with
				// oldVersion 1, 2.sql and 3.sql run and 1.sql is skipped. A non-numeric prefix
				// throws NumberFormatException.
				int scriptVersion = Integer.parseInt(fileName.split("\\.")[0]);
				if (scriptVersion > oldVersion) {// 必须根据版本号来决定是否执行后面的更新语句
					readSqlAndExc("sqlite" + File.separator + fileName, db);
				}
			}
		}
	}

	/**
	 * 功能描述：扫描指定目录内的所有sql文件，获取文件名 <br>
	 * 
	 * @return
	 */
	private List<String> scanSqliteFile() {
		List<String> fileNameList = new ArrayList<String>();
		String[] fileNames = {};
		try {
			// If listing fails, fileNames stays an empty array, so an empty list is returned and
			// no script runs.
			fileNames = context.getAssets().list("sqlite");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (fileNames == null)
			return fileNameList;

		// Sorting happens before the ".sql" filter, so every asset name in the folder must have a
		// numeric prefix before its first dot.
		fileNames = sort(fileNames);// 排序，根据前缀序号

		for (String fileName : fileNames) {
			if (fileName.endsWith(".sql")) {// 以.sql结尾的表示sql文件
				fileNameList.add(fileName);
			}
		}
		return fileNameList;
	}

	/**
	 * 功能描述：选择排序 <br>
	 * 
	 * @param fileNames
	 * @return
	 */
	private String[] sort(String[] fileNames) {
		// An in-place selection sort on the integer prefix: ["10.sql", "2.sql"] becomes ["2.sql",
		// "10.sql"], which plain string order would reverse.
		for (int i = 0; i < fileNames.length - 1; i++) {
			String min = fileNames[i];
			int k = i;
			for (int x = i + 1; x < fileNames.length; x++) {
				int a = Integer.parseInt(min.substring(0, min.indexOf(".")));
				int b = Integer
						.parseInt(fileNames[x].substring(0, fileNames[x]
								.indexOf(".")));
				if (a > b) {
					// 记录目前能找到的最小值元素的下标
					min = fileNames[x];
					k = x;
				}
			}
			// 将找到的最小值和i位置所在的值进行交换
			String temp = fileNames[i];
			fileNames[i] = fileNames[k];
			fileNames[k] = temp;
		}
		return fileNames;
	}

	/**
	 * 功能描述：从指定文件读取sql并执行 <br>
	 * 
	 */
	private void readSqlAndExc(String filePath, SQLiteDatabase db) {
		List<String> sqls = readSqlFromFile(filePath);
		if (sqls.size() > 0) {
			for (String sql : sqls) {
				// Statements run one by one, and an exception from execSQL leaves the remaining
				// statements unexecuted and propagates out of onCreate or onUpgrade.
				db.execSQL(sql);
			}
		}
	}

	/**
	 * 功能描述：从指定路径读取sql<br>
	 * 
	 * @param filePath
	 * @return
	 */
	private List<String> readSqlFromFile(String filePath) {
		List<String> sqls = new ArrayList<String>();
		String line = "";
		StringBuilder sb = new StringBuilder();
		AssetManager am = context.getAssets();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				am.open(filePath)))) {
			while ((line = br.readLine()) != null) {
				if (StringUtil.isEmpty(line))
					continue;
				// Lines whose trimmed text starts with "--" or "#" are dropped whole; a comment
				// after code on the same line is kept.
				if (line.trim().startsWith("--") || line.trim().startsWith("#"))
					continue;
				// Lines are joined with no separator, so "CREATE TABLE t (" followed by "id
				// INTEGER);" becomes "CREATE TABLE t (id INTEGER);".
				sb = sb.append(line);
				// Text after the last line ending in ";" is never added as a statement.
				if (line.trim().endsWith(";")) {// 存在;说明当前语句是一个完整的语句，保存
					sqls.add(sb.toString());
					sb = new StringBuilder();
				}
			}
		} catch (IOException e) {
			// A read error is only logged, and statements gathered before it are still returned
			// and executed.
			e.printStackTrace();
		}
		return sqls;
	}

	/**
	 * 功能描述：去掉指定sql中的空格<br>
	 * 
	 * @param str
	 * @return
	 */
	public String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// Every whitespace character is removed, so "a b\tc" becomes "abc"; null input gives
			// "".
			dest = blankPattern.matcher(str).replaceAll("");
		}
		return dest;
	}
}
