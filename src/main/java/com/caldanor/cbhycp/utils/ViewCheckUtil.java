package com.caldanor.cbhycp.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.caldanor.igm.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ViewCheckUtil {
	/**
	 * Holds only the window from the most recent showPopUp call; each call replaces the reference
	 * with a new window.
	 */
	private static PopupWindow popupWindow;

	public static final int RIGHT_LOCATION = 0;
	public static final int DOWN_LOCATION = 1;

	/**
	 * Any location other than RIGHT_LOCATION, including unknown values, drops the popup below
	 * targetView.
	 */
	public static void showPopUp(Activity context, View targetView, String msg, int location) {
		// 先关闭上一次的提示窗
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		View popupWindow_view = context.getLayoutInflater().inflate(R.layout.check_popup_window, null);
		popupWindow = new PopupWindow(popupWindow_view,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		TextView msgView = (TextView) popupWindow_view.findViewById(R.id.msg);
		msgView.setText(msg);
		msgView.setTextColor(Color.BLACK);
		msgView.setTextSize(16);

		// Not focusable, so the EditText under validation keeps focus and the soft keyboard.
		// Outside-touchable plus a non-null background lets a touch outside dismiss the popup; on
		// older Android versions that dismissal only works once a background is set.
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(true);
		// 透明背景
		ColorDrawable dw = new ColorDrawable();
		// 设置弹出窗体的背景
		popupWindow.setBackgroundDrawable(dw);
		// Screen coordinates are used because showAtLocation with NO_GRAVITY positions from the
		// screen origin. A target at x 100 with width 200 puts the popup at x 300, level with the
		// target's top.
		int[] location2d = new int[2];
		targetView.getLocationOnScreen(location2d);
		switch (location) {
		case RIGHT_LOCATION:
			// 显示在目标控件右侧
			popupWindow.showAtLocation(targetView, Gravity.NO_GRAVITY,
					location2d[0] + targetView.getWidth(), location2d[1]);
			break;
		case DOWN_LOCATION:
			// 显示在目标控件下方
			popupWindow.showAsDropDown(targetView);
			break;
		default:
			popupWindow.showAsDropDown(targetView);
			break;
		}

	}

	/**
	 * 判断EditText不为空
	 *
	 * @param context 上下文
	 * @param view EditText
	 * @return true为不为空
	 */
	public static boolean isNotEmptyCheckForEditText(Activity context, View view) {
		String text = String.valueOf(((EditText) view).getText());
		if (StringUtil.isEmpty(text)) {
			showPopUp(context, view, "不能为空！", DOWN_LOCATION);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 判断EditText不为空
	 *
	 * @param context 上下文
	 * @param view EditText
	 * @return true为不为空
	 */
	public static boolean isNotEmptyCheckForEditText(Activity context, View view, String msg, int location) {
		String text = String.valueOf(((EditText) view).getText());
		if (StringUtil.isEmpty(text)) {
			showPopUp(context, view, msg, location);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 判断长度
	 * @param context
	 * @param view EditText
	 * @param msg
	 * @param location
	 * @param min
	 * @param max
	 * @return
	 */
	public static boolean CheckStringSize(Activity context, View view, String msg, int location, int min, int max) {
		String text = "";
		EditText editText = ((EditText) view);
		// A null Editable is turned into "", so the length rule in StringUtil.CheckStringSize sees
		// an empty string.
		if (editText.getText() != null) {
			text = editText.getText().toString();
		}
		if (StringUtil.CheckStringSize(text, min, max)) {
			return true;
		} else {
			showPopUp(context, view, msg, location);
			return false;
		}
	}

	/**
	 * 判断view1>=view2
	 *
	 * @param context 上下文
	 * @param view1 EditText
	 * @param view2 EditText
	 * @param msg 提示
	 * @param location 提示信息位置
	 * @param isEqual 是否可以相等
	 * @return true为view1>view2
	 */
	public static boolean isBiggerCheckForEditText(Activity context, View view1, View view2, String msg, int location,
			boolean isEqual) {
		String text1 = String.valueOf(((EditText) view1).getText());
		String text2 = String.valueOf(((EditText) view2).getText());
		// On failure the popup is anchored to view1.
		if (StringUtil.isBigger(text1, text2, isEqual)) {
			return true;
		} else {
			showPopUp(context, view1, msg, location);
			return false;

		}
	}

	/**
	 * 判断多个EditText内容相同
	 *
	 * @param context 上下文
	 * @param list 要判断的文本框的信息
	 * @param msg 提示
	 * @param location 提示信息位置
	 * @return true为相同
	 */
	public static boolean isSameCheckForEditText(Activity context, List<View> list, String msg, int location) {
		// A null, empty or single-item list passes. Every field is compared with the first one,
		// and the popup is anchored to the last field whichever field differs.
		if (list == null || list.size() <= 1) {
			return true;
		}
		String text = String.valueOf(((EditText) list.get(0)).getText());// 记录第一个文本框的内容;
		for (int i = 1; i < list.size(); i++) {
			EditText et = (EditText) list.get(i);
			if (null == text || !text.equals(String.valueOf(et.getText()))) {
				showPopUp(context, list.get(list.size() - 1), msg, location);
				return false;
			}
		}
		return true;
	}

	public static boolean isEmptyCheckForImageView(Activity context, ImageView imageView, View view, String msg,
			int location) {
		// An ImageView with no background drawable counts as empty. The popup is anchored to the
		// separate view argument.
		if (imageView.getBackground() == null) {
			showPopUp(context, view, msg, location);
			return false;
		} else {
			return true;
		}
	}

	public static boolean isEmptyCheckForImageView(Activity context, ImageView imageView, View view, String text, String msg,
			int location) {
		// A text of "0" counts as empty here. The popup is anchored to view, not to the image.
		if ("0".equals(text)) {
			showPopUp(context, view, msg, location);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 判断RadioGroup 是否有且只有一个勾选
	 *
	 * @param context
	 * @param rg
	 * @param msg
	 * @param location
	 * @return
	 */
	public static boolean isCheckedCheckForRadioGroup(Activity context, RadioGroup rg, String msg, int location) {
		// Groups with fewer than two children always pass. Children that are not RadioButtons are
		// skipped, and exactly one checked button is required: 0 or 2 checked fails.
		int count = rg.getChildCount();
		if (count > 1) {
			int checkedCount = 0;
			for (int i = 0; i < count; i++) {
				View view = rg.getChildAt(i);
				if (view instanceof RadioButton) {
					if (((RadioButton) view).isChecked()) {
						checkedCount++;
					}
				}
			}
			if (checkedCount != 1) {
				showPopUp(context, rg, msg, location);
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断LinearLayout 是否存在至少一个imageView;
	 *
	 * @param context
	 * @param ll
	 * @param msg
	 * @param location
	 * @return
	 */
	public static boolean isExistImageViewForLinearLayout(Activity context, LinearLayout ll, String msg, int location) {
		// Returns at the first ImageView child. A layout with no children or no ImageView shows the
		// popup at ll and returns false.
		int count = ll.getChildCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				View view = ll.getChildAt(i);
				if (view instanceof ImageView) {
					return true;
					// 存在至少一个imageView;
				}
			}
		}
		showPopUp(context, ll, msg, location);
		return false;
	}

	/**
	 * 判断list中的EditText都不为空
	 *
	 * @param context 上下文
	 * @param view EditText
	 * @return true为不为空
	 */
	public static boolean isOtherNotEmptyCheckForEditText(Activity context, View view, List<EditText> list, String msg,
			int location) {
		// Only lists with at least two fields are checked, so a single-field list passes
		// unchecked. The loop keeps going after an empty field, so every empty field gets its own
		// popup.
		if (list != null && list.size() > 1) {
			int flag = 1;
			for (int i = 0; i < list.size(); i++) {
				EditText et = list.get(i);
				String text = String.valueOf(et.getText());
				if (StringUtil.isEmpty(text)) {
					flag = 0;
					showPopUp(context, list.get(i), msg, location);
				}
			}
			if (flag == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断EditText全部是数字
	 *
	 * @param context
	 * @param view EditText
	 * @return
	 */
	public static boolean isALLNumberCheckForEditText(Activity context, View view, boolean isEmpty) {
		// isEmpty true lets a blank field pass; otherwise the text may hold only digits, with no
		// sign or decimal point.
		String text = String.valueOf(((EditText) view).getText());
		if (StringUtil.isEmpty(text)) {
			if (isEmpty) {
				return true;
			} else {
				showPopUp(context, view, "不能为空！", DOWN_LOCATION);
				return false;
			}
		}
		if (!isNumeric(text)) {
			showPopUp(context, view, "必须全部是数字！", DOWN_LOCATION);
			return false;
		} else {
			return true;
		}
	}

	public static boolean isALLNumberCheckForEditText(Activity context, View view, String msg, int location,
			boolean isEmpty) {
		String text = String.valueOf(((EditText) view).getText());
		if (StringUtil.isEmpty(text)) {
			if (isEmpty) {
				return true;
			} else {
				showPopUp(context, view, msg, location);
				return false;
			}
		}
		if (!isNumeric(text)) {
			showPopUp(context, view, msg, location);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 整段文字都须是日期，日期后多出的字符不算合法
	 */
	private static Date parseWhole(SimpleDateFormat sdf, String text) throws ParseException {
		ParsePosition end = new ParsePosition(0);
		Date date = sdf.parse(text, end);
		if (date == null || end.getIndex() < text.length()) {
			throw new ParseException(text, end.getIndex());
		}
		return date;
	}

	/**
	 * 判断EditText时间日期yyyy-MM-dd或 HH:mm
	 *
	 * @param context 上下文
	 * @param view EditText
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isDateCheckForEditText(Activity context, View view, String pattern, boolean isEmpty) {
		String text = String.valueOf(((EditText) view).getText());
		if (StringUtil.isEmpty(text)) {
			if (isEmpty) {
				return true;
			} else {
				showPopUp(context, view, "不能为空！", DOWN_LOCATION);
				return false;
			}
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
		// Non-lenient parsing rejects out-of-range fields. "2023-02-30" throws instead of rolling
		// over to March 2.
		sdf.setLenient(false);//解决输入非法字符时不报错
		try {
			Date date = parseWhole(sdf, text);
			sdf.format(date);
			return true;
		} catch (Exception e) {
			showPopUp(context, view, "不是合适的时间日期！例如：" + pattern, DOWN_LOCATION);
			return false;
		}
	}

	/**
	 * 判断EditText时间日期yyyy-MM-dd或 HH:mm
	 *
	 * @param context 上下文
	 * @param view EditText
	 * @param msg 提示信息
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isDateCheckForEditText(Activity context, View view, String msg, String pattern, int location,
			boolean isEmpty) {
		String text = String.valueOf(((EditText) view).getText());
		if (StringUtil.isEmpty(text)) {
			if (isEmpty) {
				return true;
			} else {
				showPopUp(context, view, msg, location);
				return false;
			}
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
		sdf.setLenient(false);//解决输入非法字符时不报错
		try {
			Date date = parseWhole(sdf, text);
			sdf.format(date);
			return true;
		} catch (Exception e) {
			showPopUp(context, view, msg, location);
			return false;
		}
	}
	
	
	/**
	 * 判断EditText是百分数(0-100,最多三位小数)
	 *
	 * @param context
	 * @param view EditText
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isPercentNumberCheckForEditText(Activity context, View view, boolean isEmpty) {
		// Matches 0 to 99 with one to three decimals, or exactly 100 with only zero decimals.
		// "99.999" and "100.000" pass, "100.5" and "05" fail. String.matches needs the whole text
		// to match, so every accepted string fits one of the two alternatives.
		String pattern = "^((([1-9]{1}\\d{0,1})|([0]{1}))(\\.(\\d){1,3})?)|(100(\\.(0){1,3})?)$";
		return isRegexCheckForEditText(context, view, pattern, "不是合适的温度数值！例如：23.21", DOWN_LOCATION, isEmpty);
	}
	/**
	 * 判断EditText是百分数(0-100,最多三位小数)
	 *
	 * @param context
	 * @param view EditText
	 * @param msg 提示信息
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isPercentNumberCheckForEditText(Activity context, View view, String msg, int location,
			boolean isEmpty) {
		String text = String.valueOf(((EditText) view).getText());
		if (StringUtil.isEmpty(text)) {
			if (isEmpty) {
				return true;
			} else {
				showPopUp(context, view, msg, location);
				return false;
			}
		}
		String pattern = "^((([1-9]{1}\\d{0,1})|([0]{1}))(\\.(\\d){1,3})?)|(100(\\.(0){1,3})?)$";
		if (!text.matches(pattern)) {
			showPopUp(context, view, msg, location);
			return false;
		}
		return true;
	}
	/**
	 * @param value 百分数
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isPercentNumberCheckForString(String value, boolean isEmpty) {
		String pattern = "^((([1-9]{1}\\d{0,1})|([0]{1}))(\\.(\\d){1,3})?)|(100(\\.(0){1,3})?)$";
		return isRegexCheckForString(value, pattern,isEmpty);
	}

	/**
	 * 判断EditText是温度(最多三位整数,一位小数)
	 *
	 * @param context
	 * @param view EditText
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isTemperatureCheckForEditText(Activity context, View view, boolean isEmpty) {
		// Optional minus sign, one to three integer digits with no leading zero, and at most one
		// decimal. "-273.1" and "0.5" pass, "1000" and "007" fail.
		String pattern = "^-?(([1-9]{1}\\d{0,2})|([0]{1}))(\\.(\\d){1,1})?$";
		return isRegexCheckForEditText(context, view, pattern, "不是合适的温度数值！例如：23.21", DOWN_LOCATION, isEmpty);
	}
	/**
	 * 判断EditText是温度(最多三位整数,一位小数)
	 *
	 * @param context
	 * @param view EditText
	 * @param msg 提示信息
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isTemperatureCheckForEditText(Activity context, View view, String msg, int location,
			boolean isEmpty) {
		String text = String.valueOf(((EditText) view).getText());
		if (StringUtil.isEmpty(text)) {
			if (isEmpty) {
				return true;
			} else {
				showPopUp(context, view, msg, location);
				return false;
			}
		}
		String pattern = "^-?(([1-9]{1}\\d{0,2})|([0]{1}))(\\.(\\d){1,1})?$";
		if (!text.matches(pattern)) {
			showPopUp(context, view, msg, location);
			return false;
		}
		return true;
	}
	/**
	 * @param value 温度
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isTemperatureCheckForString(String value, boolean isEmpty) {
		// This String variant allows up to three decimals, while the EditText temperature checks
		// allow one. "23.21" passes here but fails there.
		String pattern = "^-?(([1-9]{1}\\d{0,2})|([0]{1}))(\\.(\\d){1,3})?$";
		return isRegexCheckForString(value, pattern,isEmpty);
	}

	/**
	 * 判断EditText,包含负数(m)
	 *
	 * @param context
	 * @param view EditText
	 * @param msg 提示信息
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isNumberCheckForEditText(Activity context, View view, String msg, int location,
			boolean isEmpty) {
		/**
		 ^-?(([1-9]{1}\d{0,9} ) |([0]{1}))(\.(\d){1,3})?$
		 ^					匹配输入字符串开始的位置                                       
		 -? 					允许有负号                                         
		 (
		 [1-9]{1}\d{0,9} 		第一位数字不能为零(小数点左边,最多10位数字)                                       
		 |					或者                                         
		 ([0]{1}) 				就是零,接下来必须是小数点                                       
		 )
		 (
		 \. 					小数点
		 (\d){1,3}  			小数点后面1-3位数字
		 )?					这一段是可以没有的,因为可以是整数
		 $					匹配输入字符串结束的位置
		 **/
		String pattern = "^-?(([1-9]{1}\\d{0,9})|([0]{1}))(\\.(\\d){1,3})?$";
		// Allows up to ten integer digits and up to three decimals. "0.5" passes, while "00.5",
		// ".5" and "1." fail. "-0" is accepted.
		return isRegexCheckForEditText(context, view, pattern, msg, location, isEmpty);
	}
	/**
	 * @param value 数字
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isNumberCheckForString(String value, boolean isEmpty) {
		String pattern = "^-?(([1-9]{1}\\d{0,9})|([0]{1}))(\\.(\\d){1,3})?$";
		return isRegexCheckForString(value, pattern,isEmpty);
	}
	
	/**
	 * 判断EditText,不包含负数(m)
	 *
	 * @param context
	 * @param view EditText
	 * @param msg 提示信息
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isNumberAndNotNegativeCheckForEditText(Activity context, View view, String msg, int location,
			boolean isEmpty) {
		/**
		 ^ (([1-9]{1}\d{0,9} ) |([0]{1}))(\.(\d){1,3})?$
		 ^					匹配输入字符串开始的位置                                       
		 (
		 [1-9]{1}\d{0,9} 		第一位数字不能为零(小数点左边,最多10位数字)                                       
		 |					或者                                         
		 ([0]{1}) 				就是零,接下来必须是小数点                                       
		 )
		 (
		 \. 					小数点
		 (\d){1,3}  			小数点后面1-3位数字
		 )?					这一段是可以没有的,因为可以是整数
		 $					匹配输入字符串结束的位置
		 **/
		String pattern = "^(([1-9]{1}\\d{0,9})|([0]{1}))(\\.(\\d){1,3})?$";
		return isRegexCheckForEditText(context, view, pattern, msg, location, isEmpty);
	}
	/**
	 * @param value 数字
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isNumberAndNotNegativeCheckForString(String value, boolean isEmpty) {
		String pattern = "^(([1-9]{1}\\d{0,9})|([0]{1}))(\\.(\\d){1,3})?$";
		return isRegexCheckForString(value, pattern,isEmpty);
	}
	/**
	 * 判断EditText是金额(最多13位)
	 *
	 * @param context
	 * @param view EditText
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isMoneyCheckForEditText(Activity context, View view, boolean isEmpty) {
		// No sign, up to thirteen integer digits, at most two decimals. "1123.56" passes, "1.234"
		// and "-1" fail.
		String pattern = "^(([1-9]{1}\\d{0,12})|([0]{1}))(\\.(\\d){1,2})?$";
		return isRegexCheckForEditText(context, view, pattern, "不是合适的金额数值！例如：1123.56", DOWN_LOCATION, isEmpty);
	}
	/**
	 * 判断EditText是金额(最多13位)
	 *
	 * @param context
	 * @param view EditText
	 * @param msg 提示信息
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isMoneyCheckForEditText(Activity context, View view, String msg, int location,
			boolean isEmpty) {
		String text = String.valueOf(((EditText) view).getText());
		if (StringUtil.isEmpty(text)) {
			if (isEmpty) {
				return true;
			} else {
				showPopUp(context, view, msg, location);
				return false;
			}
		}
		String pattern = "^(([1-9]{1}\\d{0,12})|([0]{1}))(\\.(\\d){1,2})?$";
		if (!text.matches(pattern)) {
			showPopUp(context, view, msg, location);
			return false;
		}
		return true;
	}
	/**
	 * @param value 金额
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isMoneyCheckForString(String value, boolean isEmpty) {
		String pattern = "^(([1-9]{1}\\d{0,12})|([0]{1}))(\\.(\\d){1,2})?$";
		return isRegexCheckForString(value, pattern,isEmpty);
	}
	
	/**
	 * 判断EditText是IP地址
	 *
	 * @param context
	 * @param view EditText
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isIPCheckForEditText(Activity context, View view, boolean isEmpty) {
		String pattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
		return isRegexCheckForEditText(context, view, pattern, "不是合适的IP地址！例如：255.255.123.123", DOWN_LOCATION, isEmpty);
	}
	/**
	 * 判断EditText是IP地址
	 *
	 * @param context
	 * @param view EditText
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isIPCheckForEditText(Activity context, View view,String msg,int location, boolean isEmpty) {
		String text = String.valueOf(((EditText) view).getText());
		if (StringUtil.isEmpty(text)) {
			if (isEmpty) {
				return true;
			} else {
				showPopUp(context, view, msg, location);
				return false;
			}
		}
		String pattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
		if (!text.matches(pattern)) {
			showPopUp(context, view, msg, location);
			return false;
		}
		return true;
	}
	/**
	 * @param value ip地址
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isIPCheckForString(String value, boolean isEmpty) {
		String pattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
		return isRegexCheckForString(value, pattern,isEmpty);
	}
	
	/**
	 * 判断EditText邮箱
	 *
	 * @param context
	 * @param view EditText
	 * @param msg 提示信息
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isEMailCheckForEditText(Activity context, View view, String msg, int location,
			boolean isEmpty) {
		/**
		 ^[_A-Za-z0-9-]+(\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\.[A-Za-z0-9]+)*(\.[A-Za-z]{2,})$
		 邮箱格式判断       
		 第一部分：允许的字符可以是小写英文字母，大写英文字母，数字，下划线，短线（减号）
		 第二部分：允许有多个以小数点开头的部分，但是小数点的后面必须有字符，也就是小数点不能放在结尾
		 第三部分：必须符合 @符号 邮箱地址@邮箱地址
		 第四部分：允许多个邮箱地址，但是必须以小数点开头的，如.com之类的
		 第五部分：以小数点开头的字符后面，至少有两个字符或以上，即最短的域名是.tw                                       
		 **/
		String pattern = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		return isRegexCheckForEditText(context, view, pattern, msg, location, isEmpty);
	}
	/**
	 * @param value 邮箱
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isEMailCheckForString(String value, boolean isEmpty) {
		String pattern = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		return isRegexCheckForString(value, pattern,isEmpty);
	}
	
	/**
	 * 判断EditText是字母或数字或字母数字组合
	 *
	 * @param context
	 * @param view EditText
	 * @param msg 提示信息
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isLetterOrNumberCheckForEditText(Activity context, View view, String msg, int location,
			boolean isEmpty) {
		String pattern = "^[A-Za-z0-9]+$";
		return isRegexCheckForEditText(context, view, pattern, msg, location, isEmpty);
	}
	/**
	 * 字母或数字或字母数字组合
	 * @param value
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isLetterOrNumberCheckForString(String value, boolean isEmpty) {
		String pattern = "^[A-Za-z0-9]+$";
		return isRegexCheckForString(value, pattern,isEmpty);
	}
	
	/**
	 * 对照正则式判断
	 *
	 * @param context
	 * @param view EditText
	 * @param pattern 正则式
	 * @param msg 提示信息
	 * @param isEmpty 是否可以为空
	 * @param location
	 * @return
	 */
	public static boolean isRegexCheckForEditText(Activity context, View view, String pattern, String msg, int location,
			boolean isEmpty) {
		// Shared by the regex checks. The same msg is shown for an empty field when isEmpty is
		// false and for a mismatch. The pattern must match the whole text.
		String text = String.valueOf(((EditText) view).getText());
		if (StringUtil.isEmpty(text)) {
			if (isEmpty) {
				return true;
			} else {
				showPopUp(context, view, msg , location);
				return false;
			}
		}
		if (!text.matches(pattern)) {
			showPopUp(context, view, msg , location);
			return false;
		}
		return true;
	}
	/**
	 * 正则式判断
	 * @param value
	 * @param pattern
	 * @param isEmpty 是否可以为空
	 * @return
	 */
	public static boolean isRegexCheckForString(String value, String pattern, boolean isEmpty) {
		// Same rules as the EditText version, but it shows no popup.
		if (StringUtil.isEmpty(value)) {
			if (isEmpty) {
				return true;
			} else {
				return false;
			}
		}
		if (!value.matches(pattern)) {
			return false;
		}
		return true;
	}
	
	/**
	 * 判断CheckBox已经通过
	 *
	 * @param context 上下文
	 * @param checkbox CheckBox
	 * @param flag 是否已经通过(true 通过 false未通过)
	 * @return true已经通过
	 */
	public static boolean isCheckedCheckForCheckBox(Activity context, CheckBox checkbox, boolean flag) {
		// If flag is true the box must be checked; if false it must be unchecked. Each case has
		// its own fixed message.
		if (flag) {
			// true 通过
			if (!checkbox.isChecked()) {
				// 没有打钩
				showPopUp(context, checkbox, "必须勾选！", DOWN_LOCATION);
				return false;
			} else {
				return true;
			}
		} else {
			// false未通过
			if (checkbox.isChecked()) {
				// 通过钩
				showPopUp(context, checkbox, "不能勾选！", DOWN_LOCATION);
				return false;
			} else {
				return true;
			}
		}
	}
	/**
	 * 判断List<CheckBox>至少有一个勾选
	 *
	 * @param context 上下文
	 * @param list 要判断的文本框的信息
	 * @return true已经通过
	 */
	public static boolean isCheckedCheckForCheckBox(Activity context, List<CheckBox> list) {
		// Lists with fewer than two boxes always pass.
		if (list != null && list.size() > 1) {
			int checkedCount = 0;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).isChecked()) {
					checkedCount++;
				}
			}
			if (checkedCount == 0) {
				showPopUp(context, list.get(list.size() - 1), "至少选择1个！", DOWN_LOCATION);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @param editTexts
	 * @param decimal 小数点位数
	 */
	public static void decimalFormatForEditText(List<EditText> editTexts, int decimal) {
		// "#" patterns drop trailing zeros and round half-even. With decimal 2, "3.10" becomes
		// "3.1" and "0.125" becomes "0.12". Text that does not parse as a double is left unchanged
		// and the stack trace is printed.
		for (int i = 0; i < editTexts.size(); i++) {
			EditText editText = editTexts.get(i);
			String value = String.valueOf(editText.getText());
			if (!StringUtil.isEmpty(value)) {
				DecimalFormat df = null;
				switch (decimal) {
				case 0:
					df = new DecimalFormat("#");
					break;
				case 1:
					df = new DecimalFormat("#.#");
					break;
				case 2:
					df = new DecimalFormat("#.##");
					break;
				case 3:
					df = new DecimalFormat("#.###");
					break;
				}
				try {
					value = df.format(Double.parseDouble(value));
					editText.setText(value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Shared static formatters. DecimalFormat is not synchronized, so these must not be used from
	 * several threads at once. The "0" patterns keep trailing zeros: with df2, 2 gives "2.00".
	 */
	final static public DecimalFormat df0 = new DecimalFormat("0");
	final static public DecimalFormat df1 = new DecimalFormat("0.0");
	final static public DecimalFormat df2 = new DecimalFormat("0.00");
	final static public DecimalFormat df3 = new DecimalFormat("0.000");
	
	/**
	 * @param value
	 * @param decimal 小数点位数
	 */
	public static String decimalFormatForString(String value, int decimal) {
		// Empty input gives "". A decimal outside 0 to 3 falls back to three places, and
		// unparseable text also gives "".
		if (StringUtil.isEmpty(value)) {
			return "";
		}
		DecimalFormat df = null;
		switch (decimal) {
		case 0:
			df = df0;
			break;
		case 1:
			df = df1;
			break;
		case 2:
			df = df2;
			break;
		case 3:
			df = df3;
			break;
		default:
			df = df3;
			break;
		}
		try {
			value = df.format(Double.parseDouble(value));
		} catch (Exception e) {
			value = "";
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * 判断List<CheckBox>勾选个数在可勾选范围内
	 *
	 * @param context 上下文
	 * @param list 要判断的文本框的信息
	 * @param msg 提示
	 * @param location 提示信息位置
	 * @param maxSize 最多选择个数
	 * @param minSize 至少选择个数
	 * @return true为通过
	 */
	public static boolean isCheckedCheckForCheckBox(Activity context, List<CheckBox> list, String msg, int location,
			int maxSize, int minSize) {
		if (list != null && list.size() > 1) {
			int listSize = list.size();
			// A list shorter than minSize can never be satisfied, so it is reported as a
			// configuration error before any boxes are counted.
			if (listSize < minSize) {
				// 配置错误
				showPopUp(context, list.get(listSize - 1), "配置错误，请联系相关负责人！", location);
				return false;
			}
			int checkedCount = 0;
			// Counting stops once the count passes maxSize. With maxSize 2 and three boxes
			// checked, the method fails at the third one.
			for (int i = 0; i < listSize; i++) {
				if (list.get(i).isChecked()) {
					checkedCount++;
					if (checkedCount > maxSize) {
						showPopUp(context, list.get(listSize - 1), msg, location);
						return false;
					}
				}
			}
			if (checkedCount < minSize) {
				showPopUp(context, list.get(listSize - 1), msg, location);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 判断RadioButton 至少有一个勾选
	 * 
	 * @param context
	 * @param list
	 * @return
	 */
	public static boolean isCheckedCheckForRadioButton(Activity context, List<RadioButton> list) {
		// Lists with fewer than two buttons always pass.
		if (list != null && list.size() > 1) {
			int checkedCount = 0;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).isChecked()) {
					checkedCount++;
				}
			}
			if (checkedCount == 0) {
				showPopUp(context, list.get(list.size() - 1), "至少选择1个！", DOWN_LOCATION);
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断RadioButton 判断可勾选范围
	 *
	 * @param context
	 * @param list
	 * @return
	 */
	public static boolean isCheckedCheckForRadioButton(Activity context, List<RadioButton> list, String msg, int location, int maxSize, int minSize) {
		if (list != null && list.size() > 1) {
			int listSize = list.size();
			if (listSize < minSize) {
				// 配置错误
				showPopUp(context, list.get(listSize - 1), "配置错误，请联系相关负责人！", location);
				return false;
			}
			int checkedCount = 0;
			for (int i = 0; i < listSize; i++) {
				if (list.get(i).isChecked()) {
					checkedCount++;
					if (checkedCount > maxSize) {
						// The limit is appended to msg. With maxSize 2, the text shown is msg +
						// "最多选择2个！".
						showPopUp(context, list.get(listSize - 1), msg + "最多选择" + maxSize + "个！", location);
						return false;
					}
				}
			}
			if (checkedCount < minSize) {
                showPopUp(context, list.get(listSize - 1), msg + "至少选择" + minSize + "个！", location);
				return false;
			}
			
		}
		return true;
	}
	/**
	 * 判断str是否全是数字
	 *
	 * @param str String
	 * @return true为全是数字
	 */
	public static boolean isNumeric(String str) {
		// Walks from the last character down. An empty string returns true. Character.isDigit also
		// accepts non-ASCII Unicode digits, and signs or decimal points fail.
		for (int i = str.length(); --i >= 0;) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断str是否全是数字,且不为空
	 * 
	 * @param str String
	 * @return true为全是数字
	 */
	public static boolean isNumericAndNotEmpty(String str) {
		// Same digit rule as isNumeric, except that an empty string fails.
		if(StringUtil.isEmpty(str)){
			return false;
		}
		for (int i = str.length(); --i >= 0;) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	/**
	 * 判断str是否全是数字,且可以为空
	 * 
	 * @param str String
	 * @return true为全是数字
	 */
	public static boolean isNumericOrEmpty(String str) {
		// Same digit rule as isNumeric; an empty string passes.
		if(StringUtil.isEmpty(str)){
			return true;
		}
		for (int i = str.length(); --i >= 0;) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNumberOrEmpty(String str) {
		if(StringUtil.isEmpty(str)){
			return true;
		}
		// Allows up to eleven integer digits, one more than the number checks above, with up to
		// three decimals and no sign.
		String pattern ="^(([1-9]{1}\\d{0,10})|([0]{1}))(\\.(\\d){1,3})?$";
		if ( str.matches(pattern) ){
			return true;
		}
		return false;
	}
	/**
	 * 判断str是否包含某个字段
	 * 
	 * @param str
	 * @param subStr
	 * @return
	 */
	public static boolean isContain(String str, String subStr) {
		// An empty str returns false. An empty subStr is found at index 0, so any non-empty str
		// contains it. A null subStr makes indexOf throw.
		if (StringUtil.isEmpty(str) || str.indexOf(subStr) == -1) {
			return false;
		} else {
			return true;
		}
	}
	

}
