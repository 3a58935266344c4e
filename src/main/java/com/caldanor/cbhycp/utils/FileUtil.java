/*
 * Builds the app's folder tree under the external storage path and offers byte-level file reading,
 * writing, copying, moving and deleting, plus SharedPreferences and content-Uri lookups. init must
 * run first: it fills the public static path fields, which newFile and readFile resolve names
 * against, and it creates each folder that is missing. The root comes from PublicTools.getSDPath()
 * joined with Global.getAppName(Locale.ENGLISH). Most methods report failures by printing the
 * stack trace and returning null, false or partial results. writeFile, readFile and readAssetsFile
 * pass IOException on to the caller.
 */
package com.caldanor.cbhycp.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class FileUtil {
	public static void init() {
		// The root is the storage path plus the English app name, so every folder below is named
		// after the app.
		ROOT_FOLDER = PublicTools.getSDPath() + File.separator + Global.getAppName(Locale.ENGLISH);
		File file = new File(ROOT_FOLDER);
		if (!file.exists())
			file.mkdirs();
		// Each *_URL value is its folder path plus a trailing separator, so a file name can be
		// appended directly.
		ROOT_URL = ROOT_FOLDER + File.separator;
		PHOTO_FOLDER = ROOT_FOLDER + File.separator + "photos";
		File photoDir = new File(PHOTO_FOLDER);
		if (!photoDir.exists())
			photoDir.mkdirs();
		SIGN_PICTURE_FOLDER = ROOT_FOLDER + File.separator + "pictures";
		file = new File(ROOT_FOLDER);
		if (!file.exists())
			file.mkdirs();
		PHOTO_URL = PHOTO_FOLDER + File.separator;

		AUDIO_FOLDER = ROOT_FOLDER + File.separator + "audios";
		File fl = new File(AUDIO_FOLDER);
		if (!fl.exists()) {
			fl.mkdirs();
		}
		AUDIO_URL = AUDIO_FOLDER + File.separator;

		VIDEO_FOLDER = ROOT_FOLDER + File.separator + "videos";
		fl = new File(VIDEO_FOLDER);
		if (!fl.exists()) {
			fl.mkdirs();
		}
		VIDEO_URL = VIDEO_FOLDER + File.separator;

		CACHE_FOLDER = ROOT_FOLDER + File.separator + "cache";
		File df = new File(CACHE_FOLDER);
		if (!df.exists()) {
			df.mkdirs();
		}
		CACHE_URL = CACHE_FOLDER + File.separator;

		// The web and xml caches are nested inside cache; mkdirs also creates any missing parents.
		CACHE_WEB_FOLDER = ROOT_FOLDER + File.separator + "cache" + File.separator + "web";
		df = new File(CACHE_WEB_FOLDER);
		if (!df.exists()) {
			df.mkdirs();
		}
		CACHE_WEB_URL = CACHE_WEB_FOLDER + File.separator;
		
		CACHE_XML_FOLDER = ROOT_FOLDER + File.separator + "cache" + File.separator + "xml";
		df = new File(CACHE_XML_FOLDER);
		if (!df.exists()) {
			df.mkdirs();
		}
		CACHE_XML_URL = CACHE_XML_FOLDER + File.separator;

		LOG_FOLDER = ROOT_FOLDER + File.separator + "log";
		df = new File(LOG_FOLDER);
		if (!df.exists()) {
			df.mkdirs();
		}
		LOG_URL = LOG_FOLDER + File.separator;

		// This is only a file name, not a path under ROOT_FOLDER.
		SQLITE_FILE = Global.getAppName(Locale.ENGLISH) + ".sqlite";
	}

	// 把文件数据读成byte数组,读取出错时返回已读出的部分
	public static byte[] getByte(String filePath) {
		// Reads one byte at a time into a buffer that grows by 1024 bytes whenever it fills, then
		// trims it to the bytes read. For a 2500-byte file the buffer grows 1024 → 2048 → 3072 and
		// is trimmed to 2500. An empty file gives an empty array. A missing file throws
		// FileNotFoundException before result is set, so the method returns null.
		byte[] result = null;
		int nextByte;
		try {
			InputStream is = new FileInputStream(filePath);
			byte[] buffer = new byte[1024];
			result = buffer;

			int offset = 0;
			int numRead = 0;
			int length = buffer.length;
			while ((nextByte = is.read()) != -1) {
				buffer[offset] = (byte) nextByte;
				offset++;
				numRead = offset;
				// The buffer grows as soon as it is full, so the next byte always has room.
				if (numRead >= length) {
					length += 1024;
					byte[] tmp = new byte[length];
					System.arraycopy(buffer, 0, tmp, 0, numRead);
					buffer = tmp;
					result = buffer;
				}
			}
			// Drops the unused tail of the last 1024-byte step.
			result = Arrays.copyOf(buffer, numRead);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds a 12-character name from year minus 2000, month, day, hour, minute and second, each
	 * padded to two digits. Two calls within the same second return the same name.
	 */
	public static String randomFileName() {
		Calendar calendar = Calendar.getInstance();
		// MONTH is zero-based, hence + 1.
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		if (month.length() == 1)
			month = "0" + month;
		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		if (day.length() == 1)
			day = "0" + day;

		String h = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		if (h.length() == 1)
			h = "0" + h;
		String m = String.valueOf(calendar.get(Calendar.MINUTE));
		if (m.length() == 1)
			m = "0" + m;
		String s = String.valueOf(calendar.get(Calendar.SECOND));
		if (s.length() == 1)
			s = "0" + s;

		StringBuffer fileName = new StringBuffer();

		// The year offset is appended as it is, without the zero padding used for the other
		// fields.
		fileName.append(calendar.get(Calendar.YEAR) - 2000);

		fileName.append(month);
		fileName.append(day);
		fileName.append(h);

		fileName.append(m);
		fileName.append(s);

		return fileName.toString();
	}
	
	/**
	 * 读取SharePreferences文件中的值
	 * @param context 上下文对象
	 * @param configName SharePreferences文件名称
	 * @param key 要读取的键
	 * @param defValue 默认值
	 * @return 返回值类型由defValue决定,当前支持float,int,long,string
	 */
	public static Object redInfo(Context context,String configName,String key,Object defValue) {
		// Tries float, int, long and then String. A step is skipped when defValue is not that
		// wrapper type, or when the stored value has another type, since both throw
		// ClassCastException. For example, with an Integer default of 5, the Float cast fails and
		// getInt returns the stored int or 5. If every step fails, the result is "".
		SharedPreferences prefs = context.getSharedPreferences(configName, Context.MODE_PRIVATE);
		String rString = "";
		try{
			return prefs.getFloat(key, (Float)defValue);
		}catch(ClassCastException e){
		}
		try{
			return prefs.getInt(key, (Integer)defValue);
		}catch(ClassCastException e){
		}
		try{
			return prefs.getLong(key, (Long)defValue);
		}catch(ClassCastException e){
		}
		try {
			rString = prefs.getString(key,(String)defValue);
			return rString;
		} catch (ClassCastException e) {
		}
		return rString;
	}

	// 在SD卡的自定义文件夹中，建立文件
	public static File newFile(String fileName) {
		File f = null;
		try {
			// The name resolves against ROOT_FOLDER. An existing file is deleted first, so the
			// returned file is new and empty. If createNewFile fails, the error is only printed
			// and the File is still returned.
			f = new File(FileUtil.ROOT_FOLDER, fileName);

			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return f;
	}

	// 向文件里写字节
	public static void writeFile(File f, byte[] b, int begin, int length) throws IOException {
		// Opens in append mode, so repeated calls add to the end of the file; use newFile first to
		// start from an empty file.
		FileOutputStream fileOut = new FileOutputStream(f, true);
		fileOut.write(b, begin, length);
		fileOut.flush();
		fileOut.close();
	}

	// 从文件里读出字节
	public static byte[] readFile(String fileName) throws IOException {
		File f = new File(FileUtil.ROOT_FOLDER, fileName);
		// When the parent folder is missing, it is created together with an empty file, so the
		// read below returns zero bytes instead of throwing.
		if (f.getParentFile().exists() == false) {
			f.getParentFile().mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileInputStream fileIn = new FileInputStream(f);
		BufferedInputStream in = new BufferedInputStream(fileIn);
		// The array is sized by available() and filled by a single read call.
		byte[] b = new byte[in.available()];
		in.read(b, 0, b.length);
		in.close();
		return b;

	}

	public static byte[] readAssetsFile(Context context, String fileName) throws IOException {
		final AssetManager assetManager = context.getAssets();
		InputStream istr = assetManager.open(fileName);
		BufferedInputStream in = new BufferedInputStream(istr);
		// The asset bytes are read the same way as in readFile: sized by available() and filled by
		// one read.
		byte[] b = new byte[in.available()];
		in.read(b, 0, b.length);
		in.close();
		return b;
	}

	// 移动文件,将sourceFile 文件移动到 targeFile,源文件会被删除
	public static boolean movefile(File sourceFile, File targeFile) {
		// The source is deleted only after a successful copy; override is true, so an existing
		// target is replaced.
		if (copyfile(sourceFile, targeFile, true)) {
			sourceFile.delete();
			return true;
		} else {
			return false;
		}
	}

	// 复制文件,将sourceFile 文件copy 到 targeFile
	public static boolean copyfile(File sourceFile, File targeFile) {
		return copyfile(sourceFile, targeFile, true);
	}

	// 复制文件,将sourceFile 文件copy 到 targeFile,目标文件已存在时仅在override为true时覆盖
	public static boolean copyfile(File sourceFile, File targeFile, Boolean override) {
		// 源文件不存在
		if (!sourceFile.exists()) {
			return false;
		}
		// 源文件不是文件
		if (!sourceFile.isFile()) {
			return false;
		}
		// 源文件不可读
		if (!sourceFile.canRead()) {
			return false;
		}
		// Creates the target's missing parent folders before writing.
		if (!targeFile.getParentFile().exists()) {
			targeFile.getParentFile().mkdirs();
		}

		// 目标文件已存在时，不允许覆盖则不复制，允许覆盖则先删除
		if (targeFile.exists()) {
			// An existing target with override false makes the method return false without
			// changing the target.
			if (!override) {
				return false;
			}
			// FileOutputStream recreates the target after the delete.
			targeFile.delete();
		} else if (!targeFile.exists()) {
			try {
				targeFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			java.io.FileInputStream input = new java.io.FileInputStream(sourceFile);

			java.io.FileOutputStream output = new java.io.FileOutputStream(targeFile);

			byte[] buffer = new byte[1024];
			int byteRead;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((byteRead = input.read(buffer)) > 0) {
				output.write(buffer, 0, byteRead);
			}

			output.flush();
			input.close();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while copying returns false; a target file that was already opened may
			// be left partly written.
			return false;
		}
		return true;
	}

	/**
	 * Writes xml as UTF-8 and replaces any existing file. Errors are printed and not returned. The
	 * finally block closes the writer, which also closes the file stream.
	 */
	public static void writeXMLFile(String xml, String toLocFile) {
		OutputStreamWriter ow = null;
		try {
			try {
				File file = new File(toLocFile);
				FileOutputStream fo = new FileOutputStream(file);
				ow = new OutputStreamWriter(fo, "utf-8");
				ow.write(xml);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} finally {
			if (ow != null) {
				try {
					ow.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 删除文件夹及里面所有文件,若 dir 是个文件,则只删除文件
	public static boolean deleteDir(File dir) {
		// Deletes depth-first. After the first child that fails to delete, the loop stops, and the
		// final delete then fails too because the folder is not empty, so false reaches every
		// caller up the recursion.
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			// 递归删除目录中的子目录,遇到删除失败即停止
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(children[i]);
				if (!success) {
					break;
				}
			}
		}
		return dir.delete();
	}

	// 删除文件夹下的直接子文件,不删除子文件夹及文件夹本身
	public static void deleteOnlyFile(File dir) {
		// Only plain files directly inside dir are deleted; subfolders and their contents stay.
		if (dir.isDirectory()) {
			File[] aFile = dir.listFiles();
			for (int i = 0; i < aFile.length; i++) {
				if (aFile[i].isFile())
					aFile[i].delete();
			}
		}
	}

	/**
	 * A null Uri returns null. A Uri with no scheme, or the file scheme, returns its path. The
	 * content scheme returns the MediaStore DATA column of the first row. Any other scheme returns
	 * null.
	 */
	public static String getRealFilePathFromUri(Context context, Uri contentUri) {
		if (null == contentUri)
			return null;
		final String scheme = contentUri.getScheme();
		String data = null;
		if (scheme == null)
			data = contentUri.getPath();
		else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
			data = contentUri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
			Cursor cursor = context.getContentResolver().query(contentUri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				// The cursor is closed whether or not a row or column was found.
				cursor.close();
			}
		}
		return data;
	}

	// cbhycp 根目录
	public static String ROOT_FOLDER;
	// cbhycp 照片存放文件夹
	public static String PHOTO_FOLDER;
    // cbhycp 签名图片存放文件夹
    public static String SIGN_PICTURE_FOLDER;
	// cbhycp 音频存放文件夹
	public static String AUDIO_FOLDER;
	// cbhycp 视频存放文件夹
	public static String VIDEO_FOLDER;
	// cbhycp 缓存文件夹
	public static String CACHE_FOLDER;
	// cbhycp 日志文件夹
	public static String LOG_FOLDER;
	// cbhycp 不同的存储url路径
	public static String ROOT_URL;
	/**
	 * Like ROOT_URL, these are set only by init, and each ends with a separator.
	 */
	public static String PHOTO_URL;
	public static String AUDIO_URL;
	public static String VIDEO_URL;
	public static String CACHE_URL;
	public static String LOG_URL;
	// cbhycp 缓存的web路径文件夹
	public static String CACHE_WEB_URL;
	/**
	 * A folder inside CACHE_FOLDER; CACHE_XML_FOLDER below is nested the same way.
	 */
	public static String CACHE_WEB_FOLDER;
	// cbhycp 缓存的xml路径文件夹
	public static String CACHE_XML_URL;
	public static String CACHE_XML_FOLDER;
	// cbhycp 存储 Sqlite 文件
	public static String SQLITE_FILE;

}
