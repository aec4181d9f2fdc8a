/*
 * Builds its children in code instead of inflating a layout: a vertical column of an optional
 * label and one single-line EditText, whose hint and input type follow the hint argument. getText
 * reads the box back as a String.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;

/**
 * Label and input box shown inside the change-email dialogs. With a hint it takes an e-mail
 * address; without one (hint null) it is a password box for the current password.
 */
public class ChangeEmailView extends LinearLayout {

    private EditText editText;

    public ChangeEmailView(Context context, AttributeSet attrs, String hint, String label) {
        super(context, attrs);
        setOrientation(VERTICAL);

        // A null label adds no label view, so the box is then the only child.
        if (label != null) {
            TextView labelView = new TextView(context);
            labelView.setText(label);
            addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        editText = new EditText(context);
        editText.setSingleLine(true);
        if (hint != null) {
            editText.setHint(hint);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            // With hint null the hint comes from a string resource, and the password input type
            // masks what is typed.
            editText.setHint(R.string.s_change_email_current_password);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @return the text typed in, never null
     */
    public String getText() {
        return editText.getText().toString();
    }
}
