/*
 * Settings-style list row that inflates a layout with an icon, four text views, a next arrow, a
 * toggle switch and a delete icon, and lets callers show, hide and fill each one. The constructor
 * with attributes reads optional XML attributes and routes each one through the same public
 * setters, so XML and code give the same result. Hidden parts are set to GONE, so they take no
 * space.
 */
package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.torromex.appscomm.pedometer.R;

public class ListViewItem extends RelativeLayout{
	
	private ImageView iv_lv_next;
	private ImageView iv_lv_icon;
	private TextView tv_lv_text_top;
	private TextView tv_lv_text_left;
	private TextView tv_lv_text_bottom;
	private TextView tv_lv_text_right;
	private ToggleButton tb_lv_switch;
	private ImageView iv_lv_del;
	private static final String TAG = "ListViewItem";
	
	/**
	 * Stores the tag on the switch so a shared listener can tell rows apart; a negative tag leaves
	 * the switch untouched and returns null.
	 */
	public ToggleButton setToggleButtonIdByTag(int tag){
		ToggleButton toggleButton = null;
		if(tag >= 0) {
			tb_lv_switch.setTag(tag);
			toggleButton = tb_lv_switch;
		}
		return toggleButton;
	}
	
	public ImageView getDelImageView(){
		return iv_lv_del;
	}
	
	public ToggleButton getSwitchToggleButton(){
		return tb_lv_switch;
	}
	
	public ListViewItem(Context context) {
		super(context);
	}

	public ListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		initAttrs(attrs);

	}

	private void initView(Context context) {
		View.inflate(context, R.layout.custom_listview_item, this);
		iv_lv_del = (ImageView) findViewById(R.id.iv_lv_del);
		iv_lv_icon = (ImageView) findViewById(R.id.iv_lv_icon);
		tv_lv_text_left = (TextView) findViewById(R.id.tv_lv_text_left);
		tv_lv_text_top = (TextView) findViewById(R.id.tv_lv_text_top);
		tv_lv_text_bottom = (TextView) findViewById(R.id.tv_lv_text_bottom);
		tv_lv_text_right = (TextView) findViewById(R.id.tv_lv_text_right);
		iv_lv_next = (ImageView) findViewById(R.id.iv_lv_next);
		tb_lv_switch = (ToggleButton) findViewById(R.id.tb_lv_switch);
	}
	
	private void initAttrs(AttributeSet attrs) {
		// The icon, the left text and the right colour are resource IDs with -1 meaning absent;
		// the top, bottom and right texts are literal strings and are null when absent.
		int iconSrc = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "iconSrc", -1);
		int textLeft = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "textLeft", -1);
		String textTop = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "textTop");
		String textBottom = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "textBottom");
		String textRight = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "textRight");
		int textRightColor = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "textRightColor", -1);
		// The next arrow and the switch both default to hidden.
		boolean isShowNext = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "isShowNext", false);
		boolean isShowSwitch = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "isShowSwitch", false);
		boolean switchChecked = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "switchChecked", false);

		// Each text is shown only when its attribute was given, because the show flag comes from
		// the same presence check.
		setTextLeftView(textLeft != -1, textLeft);
		setTextTopView(!TextUtils.isEmpty(textTop), textTop);
		setTextBottomView(!TextUtils.isEmpty(textBottom), textBottom);
		setTextRightView(!TextUtils.isEmpty(textRight), textRight);
		setTextRightColor(textRightColor);
		setNextView(isShowNext);
		setSwitchViewAndChecked(isShowSwitch, switchChecked);
		setIconView(iconSrc);
	}

	/**
	 * -1 keeps the layout's own colour; any other value is resolved as a colour resource.
	 */
	private void setTextRightColor(int textRightColor) {
		if(textRightColor != -1){
			tv_lv_text_right.setTextColor(getResources().getColor(textRightColor));
		}
	}

	/**
	 * -1 hides the icon; any other value is used as a drawable resource for its background.
	 */
	public void setIconView(int src) {
		if(src == -1){
			iv_lv_icon.setVisibility(View.GONE);
		}else{
			iv_lv_icon.setVisibility(View.VISIBLE);
			iv_lv_icon.setBackgroundResource(src);
		}
	}
	
	public void setDelView(boolean isShow){
		iv_lv_del.setVisibility(isShow?View.VISIBLE:View.GONE);
	}

	public void setTextLeftView(boolean isShow, String text) {
		tv_lv_text_left.setVisibility(isShow?View.VISIBLE:View.GONE);
		// Null text is shown as an empty string.
		tv_lv_text_left.setText(TextUtils.isEmpty(text)?"":text);
	}
	
	/**
	 * -1 hides the label whatever isShow says; otherwise the string resource is loaded, and a
	 * string over 28 characters lowers the text size to 5 sp.
	 */
	public void setTextLeftView(boolean isShow, int text) {
		if(text == -1){
			tv_lv_text_left.setVisibility(View.GONE);
		}else{
			tv_lv_text_left.setVisibility(isShow?View.VISIBLE:View.GONE);
			tv_lv_text_left.setText(getContext().getString(text));
			String strTextLeft = tv_lv_text_left.getText().toString();
			if(strTextLeft.length() > 28) {
				tv_lv_text_left.setTextSize(5.0F);
			}
		}
	}

	public void setTextTopView(boolean isShow, String text) {
		tv_lv_text_top.setVisibility(isShow?View.VISIBLE:View.GONE);
		tv_lv_text_top.setText(TextUtils.isEmpty(text)?"":text);
	}

	public void setTextBottomView(boolean isShow, String text) {
		tv_lv_text_bottom.setVisibility(isShow?View.VISIBLE:View.GONE);
		tv_lv_text_bottom.setText(TextUtils.isEmpty(text)?"":text);
	}

	public void setTextRightView(boolean isShow, String text) {
		tv_lv_text_right.setVisibility(isShow ? View.VISIBLE : View.GONE);
		tv_lv_text_right.setText(TextUtils.isEmpty(text)?"":text);
	}
	
	/**
	 * Trimmed, so spaces around the shown text are not returned.
	 */
	public String getTextRightValue(){
		return tv_lv_text_right.getText().toString().trim();
	}

	public void setNextView(boolean isShow) {
		iv_lv_next.setVisibility(isShow?View.VISIBLE:View.GONE);
	}
	
	public void setSwitchViewAndChecked(boolean isShow, boolean switchChecked) {
		tb_lv_switch.setVisibility(isShow?View.VISIBLE:View.GONE);
		// The checked state is set even when the switch is hidden, so getSwitchChecked still
		// reports it.
		tb_lv_switch.setChecked(switchChecked);
	}
	
	/**
	 * Changes visibility only and keeps the checked state.
	 */
	public void setSwitchView(boolean isShow) {
		tb_lv_switch.setVisibility(isShow?View.VISIBLE:View.GONE);
	}

	public boolean getSwitchChecked() {
		return tb_lv_switch.isChecked();
	}

}
