/*
 * Builds a small screen on HeadBaseActivity and runs the ViewCheckUtil checks under Robolectric.
 * FormActivity sets a layout through the header base, gives it a title and adds one EditText to
 * the content container. The first test reads the header back and presses its back button. The
 * second feeds that field to the EditText checks and reads the popup they show. The third calls
 * the string checks and number formatting directly, with no activity.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caldanor.cbhycp.utils.ViewCheckUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the app's other screens call: the header base activity and the form checks. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLibraryTest {

    /** A screen built on HeadBaseActivity, as the app's other screens are. */
    public static class FormActivity extends HeadBaseActivity {
        /**
         * Stays null until onCreate runs, so the tests reach it only after setup() has gone
         * through creation.
         */
        EditText field;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The container looked up below is expected to come from this call, so it must run
            // after super.onCreate and before findViewById.
            setContentViewWithHealder(R.layout.check_popup_window);
            setTitle("表单");
            field = new EditText(this);
            ((LinearLayout) findViewById(R.id.core_layout_container)).addView(field);
        }
    }

    @Test
    public void headerHoldsTheScreenTitleAndBackCloses() {
        ActivityController<FormActivity> controller = Robolectric.buildActivity(FormActivity.class).setup();
        FormActivity activity = controller.get();
        assertEquals("表单", ((TextView) activity.findViewById(R.id.maintext)).getText().toString());
        LinearLayout container = activity.findViewById(R.id.core_layout_container);
        // msg is a grandchild of core_layout_container, so the passed layout is placed inside the
        // container under the header rather than replacing it.
        assertSame(container, activity.findViewById(R.id.msg).getParent().getParent());
        activity.findViewById(R.id.btnGoBack).performClick();
        // isFinishing becomes true only once finish() is called, so the back button must finish
        // the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedCheckShowsItsMessageInThePopup() {
        FormActivity activity = Robolectric.buildActivity(FormActivity.class).setup().get();
        // The field is still empty, so the check fails and shows a popup; Robolectric's latest
        // popup is that one, and its msg view holds the failure text.
        assertFalse(ViewCheckUtil.isNotEmptyCheckForEditText(activity, activity.field));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("不能为空！", ((TextView) popup.getContentView().findViewById(R.id.msg)).getText().toString());

        activity.field.setText("2024-02-30");
        // The date check is strict: a day past the month's end fails rather than rolling into the
        // next month, while a leap day in a leap year passes.
        assertFalse(ViewCheckUtil.isDateCheckForEditText(activity, activity.field, "yyyy-MM-dd", false));
        activity.field.setText("2024-02-29");
        assertTrue(ViewCheckUtil.isDateCheckForEditText(activity, activity.field, "yyyy-MM-dd", false));
        activity.field.setText("2024-02-29 晚");
        // Text after a valid date also fails, so the whole field must match the pattern.
        assertFalse("text after the date", ViewCheckUtil.isDateCheckForEditText(activity, activity.field, "yyyy-MM-dd", false));
        activity.field.setText("");
        // The last argument lets an empty field pass the money check.
        assertTrue("may be empty", ViewCheckUtil.isMoneyCheckForEditText(activity, activity.field, true));
    }

    @Test
    public void valueRules() {
        assertTrue(ViewCheckUtil.isMoneyCheckForString("1123.56", false));
        // Three decimals fail, and so does a leading zero before another digit.
        assertFalse(ViewCheckUtil.isMoneyCheckForString("1.234", false));
        assertFalse(ViewCheckUtil.isMoneyCheckForString("01", false));
        assertTrue(ViewCheckUtil.isIPCheckForString("255.255.123.123", false));
        // Each dotted part is limited to 0 to 255, so 256 fails.
        assertFalse(ViewCheckUtil.isIPCheckForString("256.1.1.1", false));
        assertTrue(ViewCheckUtil.isEMailCheckForString("ops.team@mail.example.org", false));
        assertFalse(ViewCheckUtil.isEMailCheckForString("ops@example.", false));
        assertEquals("3.14", ViewCheckUtil.decimalFormatForString("3.14159", 2));
        // Non-numeric input gives an empty string instead of an exception; numeric input is cut to
        // the given digits, so 3.14159 with 2 gives 3.14.
        assertEquals("", ViewCheckUtil.decimalFormatForString("abc", 2));
    }
}
