/*
 * Composite activity bar that inflates a layout with an icon, a type label, value and goal texts
 * and an ActivityProgressImageBar, and forwards counts and colours to that inner bar. Goal calls
 * set the bar's maximum and value calls set its fill, so the goal should be set first, because the
 * bar clamps a value against whatever maximum it holds at that moment. Only the constructor with
 * attributes inflates the layout and applies the XML settings.
 */
package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;

public class ActivityProgressBar extends RelativeLayout{
	
	private ImageView iv_activity_icon;

	private TextView tv_activity_sport_type;

	private TextView tv_activity_sport_value;

	private TextView tv_activity_sport_goal;

	private ActivityProgressImageBar apib_activity_img;
	
	public ActivityProgressBar(Context context) {
		super(context);
	}
	
	public ActivityProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		initAttrs(attrs);
	}
	
	private void initView(Context context){
		View.inflate(context, R.layout.custom_activity_progressbar, this);
		apib_activity_img = (ActivityProgressImageBar) findViewById(R.id.apib_activity_img);
		iv_activity_icon = (ImageView) findViewById(R.id.iv_activity_icon);
		tv_activity_sport_type = (TextView) findViewById(R.id.tv_activity_sport_type);
		tv_activity_sport_value = (TextView) findViewById(R.id.tv_activity_sport_value);
		tv_activity_sport_goal = (TextView) findViewById(R.id.tv_activity_sport_goal);
	}
	
	private void initAttrs(AttributeSet attrs){
		// Each attribute is read as a resource ID, with -1 meaning it is absent; the two colour
		// IDs are resolved to colour values further down.
		int src = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "activityProgressIconSrc", -1);
		int strType = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "activityProgressSportType", -1);
		int colorBackground = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "activityProgressBackgroundColor", -1);
		int colorProgress = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "activityProgressProgressColor", -1);
		Log.i("ActivitySleepDetailSleepDayUI", "src : " + src + " sportType : " + strType + " bcolor : " + colorBackground + " pcolor : " + colorProgress);
		if(src != -1){
			iv_activity_icon.setBackgroundResource(src);
		}
		if(strType != -1){
			tv_activity_sport_type.setText(strType);
		}
		if(colorBackground != -1){
			// This goes through the override below, so the colour lands on the inner bar's track
			// and not on this layout.
			setBackgroundColor(getResources().getColor(colorBackground));
		}
		if(colorProgress != -1){
			setProgressColor(getResources().getColor(colorProgress));
		}
	}

	@Override
	public void setBackgroundColor(int color){
		apib_activity_img.setBackgroundColor(color);
	}
	
	public void setProgressColor(int color){
		apib_activity_img.setProgressColor(color);
	}
	
	public void setSportGoal(int sportGoal, String sportUnit){
		// Sets the bar's maximum and the goal label together; setSportGoalMax and setSportGoalShow
		// each do only one half.
		apib_activity_img.setMaxCount(sportGoal);
		tv_activity_sport_goal.setText(sportGoal + " " + sportUnit);
	}
	
	public void setSportGoalMax(int sportGoal){
		apib_activity_img.setMaxCount(sportGoal);
	}
	
	public void setSportGoalShow(String remark){
		tv_activity_sport_goal.setText(remark);
	}
	
	
	public void setSportValue(float sportValue, String value){
		apib_activity_img.setCurrentCount(sportValue);
		tv_activity_sport_value.setText(value);
		// An empty or null value string hides the label, while the bar still moves.
		tv_activity_sport_value.setVisibility(TextUtils.isEmpty(value)?View.GONE:View.VISIBLE);
	}
	
	/**
	 *
	 * @return  true:pass / false:noPass
	 */

	public boolean checkIsAchievementGoal(){
		// True once the current count is not below the goal; the bar caps the count at the goal,
		// so reaching it gives equality.
		return apib_activity_img.checkIsAchievementGoal();
	}
	
	
}
