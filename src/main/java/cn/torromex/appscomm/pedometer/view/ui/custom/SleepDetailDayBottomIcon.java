/*
 * Labelled sleep-phase icon that inflates a layout with an icon, a caption and a time text, and
 * fills them from XML attributes during construction. Callers can then replace the time text
 * either with a ready-made string or with a minute count formatted into hours and minutes.
 */
package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;

public class SleepDetailDayBottomIcon extends LinearLayout{
	
	private ImageView iv_activity_detail_sleep_day_bottom_icon;
	private TextView tv_activity_detail_sleep_day_bottom_text;
	private TextView tv_activity_detail_sleep_day_bottom_time;
	
	public SleepDetailDayBottomIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		initAttrs(attrs);
	}
	
	private void initView(Context context){
		View.inflate(context, R.layout.custom_sleep_detail_day_icon, this);
		iv_activity_detail_sleep_day_bottom_icon = (ImageView) findViewById(R.id.iv_activity_detail_sleep_day_bottom_icon);
		tv_activity_detail_sleep_day_bottom_text = (TextView) findViewById(R.id.tv_activity_detail_sleep_day_bottom_text);
		tv_activity_detail_sleep_day_bottom_time = (TextView) findViewById(R.id.tv_activity_detail_sleep_day_bottom_time);
	}
	
	private void initAttrs(AttributeSet attrs){
		// sleepDayText and sleepDayIcon are -1 when absent, and the setters below use them
		// directly as resource IDs, so the XML is expected to provide both.
		int dayText = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "sleepDayText", -1);
		String dayTime = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "sleepDayTime");
		int dayIcon = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "sleepDayIcon", -1);
		setSleepDayText(dayText);
		setSleepDayTime(dayTime);
		setSleepDayIcon(dayIcon);
	}
	
	private void setSleepDayIcon(int dayIcon){
		// The same drawable is set as both the background and the image.
		iv_activity_detail_sleep_day_bottom_icon.setBackgroundResource(dayIcon);
		iv_activity_detail_sleep_day_bottom_icon.setImageResource(dayIcon);
	}
	
	private void setSleepDayText(int dayText){
		tv_activity_detail_sleep_day_bottom_text.setText(getContext().getString(dayText));
	}
	
	private void setSleepDayTime(String dayTime){
		tv_activity_detail_sleep_day_bottom_time.setText(dayTime);
	}
	
	public void setText(int totalMinute){
		// Example: 135 gives "2 h 15 min" and 120 gives "2 h 0 min", with the unit strings in
		// place of h and min; 45 gives "45 min" because a zero hour part is dropped.
		int h = totalMinute /60;
		String hStr = h==0?"":h+" "+getContext().getString(R.string.s_activity_detail_unit_h)+" ";
		String m = totalMinute%60+" "+getContext().getString(R.string.s_activity_detail_unit_min);
		String time = hStr + m;
		tv_activity_detail_sleep_day_bottom_time.setText(time);

	}
	
	public void setText(String text){
		tv_activity_detail_sleep_day_bottom_time.setText(text);
	}
	
}
