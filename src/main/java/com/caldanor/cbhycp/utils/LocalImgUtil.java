/*
 * Finds and removes MOBILE_UPLOADFILE rows by file name, and deletes an image file together with
 * its row. All queries go through one SqliteDBUtils, created the first time it is needed and kept
 * per instance. The SQL is built by concatenation, with single quotes in the name doubled.
 */
package com.caldanor.cbhycp.utils;

import com.caldanor.igm.plugins.jdbc.SqliteDBUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class LocalImgUtil {

	private SqliteDBUtils sqliteDBUtils = null;

	public String getLocalImgUrlFromUploadFileTable(String uploadFileFilename) {
		// 单引号转义,防止拼接进SQL时被截断
		StringBuffer sql = new StringBuffer()//
				.append(" SELECT UPLOADFILE_FILEPATH AS FILEPATH ")//
				.append(" FROM MOBILE_UPLOADFILE")//
				.append(" WHERE UPLOADFILE_FILENAME = '")
				.append(uploadFileFilename == null ? null : uploadFileFilename.replace("'", "''")).append("'");
		// A null name is appended as the text null, so it matches only a row stored with that
		// literal name. The path comes from the first row; when no rows match, the method returns
		// null.
		List<Map<String, String>> lstData = getSqliteDBUtils().queryResultList(sql.toString());
		if ((lstData == null) || (lstData.size() == 0)) {
			return null;
		}
		return lstData.get(0).get("FILEPATH");
	}

	public int deleteLocalImgUrlFromUploadFileTable(String uploadFileFilename) {
		// 单引号转义,防止拼接进SQL时被截断
		StringBuffer sql = new StringBuffer()//
				.append(" DELETE FROM MOBILE_UPLOADFILE ")//
				.append(" WHERE UPLOADFILE_FILENAME = '")
				.append(uploadFileFilename == null ? null : uploadFileFilename.replace("'", "''")).append("'");
		return getSqliteDBUtils().extSql(sql.toString());
	}

	public void deleteLocalImg(String localImgUrl) {
		File file = new File(localImgUrl);
		if (file.exists()) {
			file.delete();
			// The row is removed only when the file existed. The key is the text after the last
			// '/', so ".../photos/a.jpg" gives "a.jpg"; with no '/' the whole string is used.
			deleteLocalImgUrlFromUploadFileTable(localImgUrl.substring(localImgUrl.lastIndexOf("/") + 1));
		}
	}

	private SqliteDBUtils getSqliteDBUtils() {
		// Created on first use and reused by every later query on this instance.
		if (sqliteDBUtils == null) {
			sqliteDBUtils = new SqliteDBUtils();
		}
		return sqliteDBUtils;
	}
	
}
