/*
 * Wraps a title-less platform dialog whose vertical layout is built in code: a title, a message
 * and a row of two equal-width buttons, negative on the left and positive on the right. Callers
 * set texts and listeners, then call show. The click listeners do not close the dialog by
 * themselves, so they must call dismiss.
 */
package com.caldanor.cbhycp.view.alertDialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 带标题、内容和“确定/取消”两个按钮的提示框
 */
public class CustomDialog {

	private Dialog dialog;
	private TextView titleView;
	private TextView msgView;
	private Button positiveButton;
	private Button negateButton;

	public CustomDialog(Context context) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 16 dp converted to pixels, so 32 px at density 2.0. It is used for the outer padding and
		// the gap above and below the message.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);
		titleView = new TextView(context);
		titleView.setTextSize(18);
		msgView = new TextView(context);
		msgView.setPadding(0, padding, 0, padding);
		LinearLayout buttons = new LinearLayout(context);
		// Zero width with weight 1 makes the two buttons share the row equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		negateButton = new Button(context);
		positiveButton = new Button(context);
		buttons.addView(negateButton, lp);
		buttons.addView(positiveButton, lp);
		root.addView(titleView);
		root.addView(msgView);
		root.addView(buttons);
		dialog.setContentView(root);
	}

	/**
	 * 状态"0"：必须点按钮作答，返回键和点击外部不关闭
	 */
	public void setState(String state) {
		// Any value other than "0", including null, leaves the dialog cancelable.
		dialog.setCancelable(!"0".equals(state));
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setMsg(String msg) {
		msgView.setText(msg);
	}

	public void setPositiveListener(String text, View.OnClickListener listener) {
		positiveButton.setText(text);
		positiveButton.setOnClickListener(listener);
	}

	public void setNegateListener(String text, View.OnClickListener listener) {
		negateButton.setText(text);
		negateButton.setOnClickListener(listener);
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
