/*
 * Formats Dates by pattern or by integer type code, parses yyyy-MM-dd strings, gives Chinese
 * weekday names, compares yyyy-MM-dd HH:mm:ss strings, and tests whether the current time is
 * between 07:00 and 23:00. The type codes map to fixed patterns in dateToStr(Date, int). The
 * parsing helpers return a fallback string, null or 0 instead of throwing. isBetween07To23 builds
 * today's boundary strings and compares them with DateCompare. Each call creates its own
 * SimpleDateFormat in the default locale and time zone.
 */
package com.bellalio.dahuoji.sms;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	/**
	 * Type codes for dateToStr(Date, int); any other value makes it throw
	 * IllegalArgumentException.
	 */
	public static final int DEFAULT = 0;
	public static final int YM = 1;
	public static final int NO_SLASH = 2;
	public static final int YM_NO_SLASH = 3;
	public static final int DATE_TIME = 4;
	public static final int DATE_TIME_NO_SLASH = 5;
	public static final int DATE_HM = 6;
	public static final int TIME = 7;
	public static final int HM = 8;
	public static final int LONG_TIME = 9;
	public static final int SHORT_TIME = 10;
	public static final int YMR_SLASH = 11;
	public static final int DATE_TIME_LINE = 12;

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Saturday (7) to
	 * index 6.
	 */
	private final static String[] dayNames = { "星期日", "星期一", "星期二", "星期三",
			"星期四", "星期五", "星期六" };

	/**
	 * 将 Date 转换成为 String
	 * @param date
	 * @param pattern
	 * @return
	 */
	public static String dateToStr(Date date, String pattern) {
		// A null date returns null instead of a string.
		String returnValue = null;
		if (date != null && !date.equals("")) {
			SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			returnValue = formatter.format(date);
		}
		return returnValue;
	}

	/**
	 * 将Date对象转化成String(yyyy/MM/dd)
	 * 
	 * @param date
	 *            Date对象
	 * @return String
	 */
	public static String dateToStr(Date date) {
		return dateToStr(date, "yyyy/MM/dd");
	}

	/**
	 * 将Date对象转化成String输出
	 * @param date
	 *            Date对象
	 * @param type
	 *            0 默认输出yyyy/MM/dd; 1 输出yyyy/MM; 2 yyyyMMdd; 3 yyyyMM
	 */

	public static String dateToStr(Date date, int type) {
		String ret;
		// Each code selects a fixed pattern; for example, DATE_TIME_NO_SLASH gives 14 digits in
		// yyyyMMddHHmmss order.
		switch (type) {
		case DEFAULT: {
			ret = dateToStr(date);
			break;
		}
		case YM: {
			ret = dateToStr(date, "yyyy/MM");
			break;
		}
		case NO_SLASH: {
			ret = dateToStr(date, "yyyyMMdd");
			break;
		}
		case YM_NO_SLASH: {
			ret = dateToStr(date, "yyyyMM");
			break;
		}
		case DATE_TIME: {
			ret = dateToStr(date, "yyyy/MM/dd HH:mm:ss");
			break;
		}
		case DATE_TIME_NO_SLASH: {
			ret = dateToStr(date, "yyyyMMddHHmmss");
			break;
		}
		case DATE_HM: {
			ret = dateToStr(date, "yyyy/MM/dd HH:mm");
			break;
		}
		case TIME: {
			ret = dateToStr(date, "HH:mm:ss");
			break;
		}
		case HM: {
			ret = dateToStr(date, "HH:mm");
			break;
		}
		case LONG_TIME: {
			ret = dateToStr(date, "HHmmss");
			break;
		}
		case SHORT_TIME: {
			ret = dateToStr(date, "HHmm");
			break;
		}
		case YMR_SLASH: {
			// yyyy-MM-dd格式转换
			ret = dateToStr(date, "yyyy-MM-dd");
			break;
		}
		case DATE_TIME_LINE: {
			// yyyy-MM-dd HH:mm:ss 格式转换
			ret = dateToStr(date, "yyyy-MM-dd HH:mm:ss");
			break;
		}
		default:
			throw new IllegalArgumentException("Type undefined : " + type);
		}
		return ret;
	}

	/**
	 * 日期格式为yyyy-MM-dd转换
	 * 
	 * @param dateParam
	 * @param type
	 * @return
	 */

	public static String parseDateFormat(String dateParam, int type) {
		// Empty input returns "". A parse failure returns the placeholder text, and so does an
		// unknown type, because the catch also swallows the IllegalArgumentException from
		// dateToStr.
		if (TextUtils.isEmpty(dateParam)) {
			return "";
		}
		String dateString = "时间转化错误";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = sdf.parse(dateParam);
			dateString = dateToStr(date, type);

		} catch (Exception e) {
		}
		return dateString;
	}

	/**
	 * 获取星期，格式化显示为（星期日，星期一，....）
	 * 
	 * @param datechar
	 *            yyyy-MM-dd输入转换
	 * @return
	 */

	public static String getDayOfWeek(String datechar) {
		// Only ParseException is caught; unparseable text returns the placeholder text.
		SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		String ret = "时间转化异常";
		try {
			Date originDate = sdfInput.parse(datechar);
			calendar.setTime(originDate);
			// DAY_OF_WEEK runs from 1 to 7, so this gives 0 to 6 for dayNames; the clamp keeps the
			// index from going below zero.
			int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			if (day < 0) {
				day = 0;
			}
			ret = dayNames[day];
		} catch (ParseException e) {
		}
		return ret;
	}

	/**
	 * 得到指定日期的星期
	 * @param date
	 *            为Date类型
	 * @return
	 */
	public static String getDayOfWeek(Date date) {
		// Same mapping as the String version, starting from a Date that needs no parsing.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (day < 0) {
			day = 0;
		}
		return dayNames[day];
	}

	/**
	 * 将yyyy-MM-dd格式的日期转换为Date
	 * @param dateChar
	 * @return
	 */
	public static Date getDateFromChar(String dateChar) {
		// Returns null for empty or unparseable input.
		Date date = null;
		try {
			if (!TextUtils.isEmpty(dateChar)) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				date = df.parse(dateChar);
			}
		} catch (Exception e) {
		}
		return date;

	}


	/**
	 * 时间比较
	 * @param s1
	 *            为yyyy-MM-dd HH:mm:ss格式
	 * @param s2
	 * @return
	 */

	@SuppressLint("LongLogTag")
	public static long DateCompare(String s1, String s2) {
		// Returns s1 minus s2 in milliseconds, positive when s1 is later. For two strings on the
		// same day at 08:00:00 and 07:00:00 it returns 3,600,000. If either string fails to parse
		// it returns 0, which looks the same as equal times.
		long difference = 0;
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date1 = df.parse(s1);
			Date date2 = df.parse(s2);
			difference = date1.getTime() - date2.getTime();
			// 这样得到的差值是毫秒级别
		} catch (Exception e) {

		}
		return difference;
	}

	/**
	 * 判断当前时间是否在07:00 - 23:00之间
	 * 
	 * @return true / false true在07:00 - 23:00之间
	 */
	@SuppressLint("LongLogTag")
	public static boolean isBetween07To23(){
		// The strings keep only whole seconds, so the comparison works to the second. The bounds
		// are exclusive: at exactly 07:00:00 or 23:00:00 a difference is 0 and the result is
		// false. At 22:59:59, hour23 is -1000 and hour07 is positive, so the result is true.
		boolean isBetween = false;
			Date date = new Date();
			String currentTime = DateUtil.dateToStr(date,DateUtil.DATE_TIME_LINE);//获取当前日期，格式为yyyy-MM-dd HH:mm:ss
			String day_hour23 = DateUtil.dateToStr(date,DateUtil.YMR_SLASH) + " 23:00:00";
			String day_hour07 = DateUtil.dateToStr(date,DateUtil.YMR_SLASH) + " 07:00:00";

			// Calls new Date() again rather than reusing date, so the time compared can be a
			// moment later than the logged currentTime.
			long hour23 = DateUtil.DateCompare(DateUtil.dateToStr(new Date(),DateUtil.DATE_TIME_LINE), day_hour23);
			long hour07 = DateUtil.DateCompare(DateUtil.dateToStr(new Date(), DateUtil.DATE_TIME_LINE), day_hour07);
		    //一天24小时: 当当前时间小于23点 并且 大于7点
			Log.i("isBetween07To23 currentTime" , currentTime);
			Log.i("isBetween07To23 day_hour23", day_hour23);
			Log.i("isBetween07To23 day_hour07" , day_hour07);
			Log.i("isBetween07To23 hour23", hour23+"");
			Log.i("isBetween07To23 hour07" , hour07+"");
			// Before 23:00 gives a negative hour23, and after 07:00 gives a positive hour07; both
			// must hold.
			if(hour23 < 0 && hour07 > 0) {
				isBetween = true;
			}
		return  isBetween;
	}

}
