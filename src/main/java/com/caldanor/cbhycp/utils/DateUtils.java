/*
 * Formats the current moment and caller-supplied dates as strings, and converts date strings
 * between the patterns held in the constants below. Every method builds a new SimpleDateFormat per
 * call, so no formatter instance is shared between calls or threads. The week helpers both start
 * from getMondayPlus, which gives the day offset from today back to this week's Monday, with
 * Monday counted as the first day of the week. getNextDay parses an eight-character yyyyMMdd
 * string itself and shifts it with Calendar, and getPreviousDay only negates its offset before
 * delegating.
 */
package com.caldanor.cbhycp.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 日期时间工具类
 */
public abstract class DateUtils {
	/**
	 * 时间转化格式
	 */
	public static final String TIME_FORMAT_CHINA = "yyyy年MM月dd日   HH:mm:ss";
	/**
	 * Output pattern of getCurrentDateTime and of modifyLrsj.
	 */
	public static final String TIME_FORMAT_LINE = "yyyy-MM-dd HH:mm:ss";
	public static final String TIME_FORMAT_NOLINE = "yyyyMMdd HHmmss";
	/**
	 * In SimpleDateFormat, "SS" is the millisecond field padded to at least two digits, so 5 ms
	 * prints as "05" and 123 ms prints as "123", and the string length varies.
	 */
	public static final String TIME_FORMAT_MILLISECOND = "yyyyMMddHHmmssSS";
	public static final String YMDHM_FORMAT_NOLINE = "yyyyMMdd HHmm";
	public static final String TIME_FORMAT_SECOND = "yyyyMMddHHmmss";

	/**
	 * 日期转化格式
	 */
	public static final String DATE_FORMAT_NOLINE = "yyyyMMdd";
	/**
	 * Output pattern of getCurrentCalendar, the month and week helpers and both modifyTxrq
	 * overloads.
	 */
	public static final String DATE_FORMAT_LINE = "yyyy-MM-dd";

	/**
	 * Both bounds are written in the DATE_FORMAT_LINE form.
	 */
	public static final String MAX_DATE = "2037-12-31";
	public static final String MIN_DATE = "1970-01-01";

	/** 获取当前时间 YYYY-MM-DD HH:mm:ss **/
	public static String getCurrentDateTime() {
		Date d = new Date();

		SimpleDateFormat sf = new SimpleDateFormat(TIME_FORMAT_LINE);

		return sf.format(d);
	}

	/** 获取当前日期 YYYY-MM-DD **/
	public static String getCurrentCalendar() {
		Date d = new Date();
		SimpleDateFormat sf = new SimpleDateFormat(DATE_FORMAT_LINE);

		return sf.format(d);
	}

	/**
	 * <b>getCurrentDateTimeStr</b> <br/>
	 * <b>说明: 按指定格式获取当前时间</b>
	 * 
	 * @param format
	 *            时间格式
	 */
	public static String getCurrentDateTimeStr(String format) {
		// An unknown pattern letter in format makes the SimpleDateFormat constructor throw
		// IllegalArgumentException, and this method does not catch it.
		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}

	// 获取月份中的第一天
	public static String getMonthFirstDay() {
		// 获得当前日期
		Calendar c = Calendar.getInstance();
		// 获取当前日期为月份中的第一天
		c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
		// c still carries the current time of day, but the pattern prints only the date.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_LINE);
		String beginDate = format.format(c.getTime());
		return beginDate;
	}

	// 获取月份中的最后一天
	public static String getMonthLastDay() {
		// 获得当前日期
		Calendar c = Calendar.getInstance();
		// 获取当前日期月份中的最大值
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		// 定义日期的格式
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_LINE);

		// 获取最后一天的日期并格式化
		String lastDate = format.format(c.getTime());
		return lastDate;
	}

	/**
	 * <b>getMondayOFWeek</b> <br/>
	 * <b>说明: 获取本周周一日期</b>
	 */
	public static String getMondayOFWeek() {
		// mondayPlus is zero or negative, so adding it moves back to this week's Monday; on a
		// Wednesday it is -2.
		int mondayPlus = getMondayPlus();
		GregorianCalendar currentDate = new GregorianCalendar();
		currentDate.add(GregorianCalendar.DATE, mondayPlus);
		Date monday = currentDate.getTime();

		DateFormat formatter = new SimpleDateFormat(DATE_FORMAT_LINE);

		return formatter.format(monday);
	}

	// 获得当前日期与本周一相差的天数
	private static int getMondayPlus() {
		// 获得当前日期
		Calendar cd = Calendar.getInstance();
		// 获得今天是一周的第几天，星期日是第一天，星期一是第二天......
		int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK) - 1;
		// 星期日是本周的第七天
		if (dayOfWeek == 0) {
			// Calendar gives Sunday the value 1, which becomes 0 after the subtraction; mapping it
			// to 7 puts Sunday at the end of the week that began six days earlier.
			dayOfWeek = 7;
		}

		// 因为按中国礼拜一作为第一天所以这里减1
		if (dayOfWeek == 1) {
			// Today is Monday, so no shift is needed.
			return 0;
		} else {
			// DAY_OF_WEEK minus one runs from 1 for Monday to 7 for Sunday. Wednesday gives 3,
			// so 1 - 3 = -2; Sunday gives 1 - 7 = -6.
			return 1 - dayOfWeek;
		}
	}

	// 获得本周日的日期
	public static String getCurrentWeekday() {
		// Sunday is Monday plus 6; on a Sunday the offset is -6 + 6 = 0, which is today.
		int mondayPlus = getMondayPlus();
		// 日历对象
		GregorianCalendar currentDate = new GregorianCalendar();
		// 周一再加6天即为周日
		currentDate.add(GregorianCalendar.DATE, mondayPlus + 6);
		// 日历对象转时间对象
		Date sunday = currentDate.getTime();

		// 定义日期格式
		DateFormat formatter = new SimpleDateFormat(DATE_FORMAT_LINE);
		// 转字符串
		return formatter.format(sunday);
	}

	/**
	 * convertDateToString() 将时间转化为字符串
	 * 
	 * @param date
	 *            DATE 要转化的时间
	 * @param formatString
	 *            String 要使用的时间格式，例如"yyyyMMDDhh:mm:ss"
	 * @return String 转化的字符串
	 */
	public static String convertDateToString(Date date, String formatString) {
		// Any exception, such as a null date or a bad pattern, is swallowed, and the method
		// returns null.
		String returnString = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(formatString);
			returnString = formatter.format(date);
		} catch (Exception e) {
			;
		}
		return returnString;
	}

	/**
	 * After hyphens are removed, the input is read as yyyyMMdd, one separator character at index
	 * 8, and the hour at indexes 9 to 10; "yyyy-MM-dd HH:mm" becomes "yyyyMMdd HH:mm" (14
	 * characters), which passes the length check of 13. Shorter input returns a blank template
	 * meant to be filled in by hand.
	 */
	public static String formatDateWithHStr(String str) {
		if (!StringUtil.isEmpty(str)) {
			str = str.replaceAll("-", "");
		}
		if (!StringUtil.isEmpty(str) && (str.length() >= 13)) {
			return str.substring(0, 4) + "年" + str.substring(4, 6) + "月"
					+ str.substring(6, 8) + "日" + str.substring(9, 11) + "时";
		} else {
			return "    年  月  日 时 分";
		}
	}

	/**
	 * Same as formatDateWithHStr, but only the first eight characters are needed, as yyyyMMdd.
	 */
	public static String formatDateStr(String str) {
		if (!StringUtil.isEmpty(str)) {
			str = str.replaceAll("-", "");
		}
		if (!StringUtil.isEmpty(str) && (str.length() >= 8)) {
			return str.substring(0, 4) + "年" + str.substring(4, 6) + "月"
					+ str.substring(6, 8) + "日";
		} else {
			return "    年  月  日";
		}
	}

	/**
	 * SimpleDateFormat is lenient by default, so a month of 13 rolls into the next year instead of
	 * failing; only unparseable text returns null.
	 */
	public static String modifyTxrq(String time) {
		try {
			Date date = new SimpleDateFormat(DATE_FORMAT_NOLINE).parse(time);
			return new SimpleDateFormat(DATE_FORMAT_LINE).format(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The same conversion as the one-argument overload, but the caller supplies the source
	 * pattern.
	 */
	public static String modifyTxrq(String time, String format) {
		try {
			Date date = new SimpleDateFormat(format).parse(time);
			return new SimpleDateFormat(DATE_FORMAT_LINE).format(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Converts "yyyyMMdd HHmmss" text to "yyyy-MM-dd HH:mm:ss", returning null when it cannot be
	 * parsed.
	 */
	public static String modifyLrsj(String time) {
		try {
			Date date = new SimpleDateFormat(TIME_FORMAT_NOLINE).parse(time);
			return new SimpleDateFormat(TIME_FORMAT_LINE).format(date);
		} catch (ParseException e) {
			return null;
		}
	};

	/**
	 * <b>getPreviousDay</b> <br/>
	 * <b>说明: 获取n天前(-n是之后)的日期</b>
	 * 
	 * @param date
	 * @param n
	 * @param dateFormat
	 *            返回的日期格式
	 */
	public static String getPreviousDay(String date, int n, String dateFormat) {
		// Going n days back is the same as going -n days forward.
		return getNextDay(date, -n, dateFormat);
	}

	/**
	 * <b>getNextDay</b> <br/>
	 * <b>说明: 获取nDay后(-n是之前)的日期</b>
	 * 
	 * @param date
	 * @param nDay
	 * @param dateFormat
	 *            返回的日期格式
	 */
	public static String getNextDay(String date, int nDay, String dateFormat) {
		// Only the length is checked here; non-digit characters surface later as a
		// NumberFormatException, which is then wrapped.
		if (date == null || "".equals(date) || date.length() != 8) {
			throw new RuntimeException("由于缺少必要的参数,系统无法进行日期换算.");
		}

		// 如果dateFormat为空设置默认值
		if (StringUtil.isEmpty(dateFormat)) {
			// An empty output pattern falls back to the same yyyyMMdd form that the input uses.
			dateFormat = "yyyyMMdd";
		}

		// 准备
		int year = 0;
		int month = 0;
		int day = 0;
		try {
			year = Integer.parseInt(date.substring(0, 4));
			month = Integer.parseInt(date.substring(4, 6));
			day = Integer.parseInt(date.substring(6, 8));

			// 初始化日期类
			Calendar c = Calendar.getInstance();
			// Calendar months are zero-based, hence month - 1. The Calendar is lenient, so add()
			// carries across month and year ends: the 31st of a 31-day month plus 1 gives the 1st
			// of the next month.
			c.set(year, month - 1, day);
			c.add(Calendar.DATE, nDay);
			return new SimpleDateFormat(dateFormat).format(c.getTime());
		} catch (Exception e) {
			// Parse failures and bad output patterns are both rethrown as RuntimeException, with
			// the cause text appended.
			throw new RuntimeException("进行日期运算时输入得参数不符合系统规格." + e);
		}
	}


}
