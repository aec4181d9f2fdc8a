/*
 * Full-width bottom popup shown when a goal is reached. The constructor inflates the layout, and
 * populateViews fills it from stored settings according to selectType (0 steps, 1 distance, 2
 * calories, 3 sleep). That type picks the goal number, unit label, text colour and icon, and the
 * stored gender picks the figure image. The close button goes through DismissClickListener, which
 * dismisses the popup and then calls the given OnFinishListener.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.SpConfig;

public class GoalAchievementPopup extends PopupWindow {
    private Context context;
    private View contentView;
    private ImageView closeView;
    private ImageView iconView;
    private TextView goalText;
    private TextView unitText;
    private ImageView genderView;

    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * populateViews runs before setContentView, so every text and image is set before the popup
     * can be shown. A selectType outside 0..3 leaves the goal at 0, the unit empty and the
     * layout's own colour.
     */
    public GoalAchievementPopup(Context context, int selectType, OnFinishListener onFinishListener) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.custom_goal_achievement, null);
        populateViews(selectType, onFinishListener);

        setContentView(contentView);

        setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        // Alpha 0x55 over black gives a light translucent backdrop behind the content.
        ColorDrawable dw = new ColorDrawable(0x55000000);
        setBackgroundDrawable(dw);
    }

    private void populateViews(int selectType, final OnFinishListener onFinishListener) {
        closeView = (ImageView) contentView.findViewById(R.id.iv_goal_achievement_close);
        iconView = (ImageView) contentView.findViewById(R.id.iv_goal_achievement_icon);
        goalText = (TextView) contentView.findViewById(R.id.tv_goal_achievement_goal);
        unitText = (TextView) contentView.findViewById(R.id.tv_goal_achievement_unit);
        genderView = (ImageView) contentView.findViewById(R.id.iv_goal_achievement_gender);

        closeView.setOnClickListener(new DismissClickListener(this, onFinishListener));

        int goal = 0;
        String unit = "";
        // -1 marks that no colour resource was chosen, so the colour step below is skipped for an
        // unknown type.
        int color = -1;
        int gender = (int) SpConfig.getValue("gender", 2);
        // 0 = step, 1 = distance, 2 = calories, 3 = sleep
        switch (selectType) {
            case 0:
                goal = (int) SpConfig.getValue("goal_step", 2);
                unit = "STEPS";
                color = R.color.color_activity_detail_step;
                iconView.setBackgroundResource(R.mipmap.goal_achievement_step_icon);
                break;
            case 1:
                goal = (int) SpConfig.getValue("goal_distance", 2);
                // Distance unit setting: 0 shows MILES and any other value shows KM.
                int unitDis = (int) SpConfig.getValue("unit", 2);
                unit = (unitDis == 0) ? "MILES" : "KM";
                iconView.setBackgroundResource(R.mipmap.goal_achievement_distance_icon);
                color = R.color.color_activity_detail_distance;
                break;
            case 2:
                goal = (int) SpConfig.getValue("goal_calories", 2);
                unit = "KCAL";
                color = R.color.color_activity_detail_calories;
                iconView.setBackgroundResource(R.mipmap.goal_achievement_calories_icon);
                break;
            case 3:
                goal = (int) SpConfig.getValue("goal_sleep", 2);
                unit = "HOURS";
                color = R.color.color_activity_detail_sleep;
                iconView.setBackgroundResource(R.mipmap.goal_achievement_sleep_icon);
                break;

            default:
                break;
        }

        if (color != -1) {
            goalText.setTextColor(context.getResources().getColor(color));
        }
        // Appending an empty string turns the int into its decimal text, e.g. 10000 becomes
        // "10000".
        goalText.setText(goal + "");
        unitText.setText(unit);
        // Only gender 0 gets the boy image; every other stored value, such as 1 or 2, gets the
        // girl image.
        genderView.setBackgroundResource((gender == 0)? R.mipmap.goal_achievement_boy : R.mipmap.goal_achievement_girl);
    }
}
