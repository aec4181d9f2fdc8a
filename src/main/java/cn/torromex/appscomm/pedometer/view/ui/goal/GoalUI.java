/*
 * Shows and edits four activity goals (steps, distance, calories, sleep) on a settings page and
 * keeps them in step with a pedometer device. Each resume loads the stored goals from SpConfig,
 * shows them, and asks the device for its values. Tapping a row opens a wheel popup. After the
 * user confirms, the chosen value is sent through DeviceCommander, and the value and its type are
 * held in the submit fields. The success and failure callbacks then set the config fields,
 * recompute the wheel positions, refresh the labels and write all four goals back to SpConfig.
 */
package cn.torromex.appscomm.pedometer.view.ui.goal;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;
import cn.torromex.appscomm.pedometer.widget.TextWheelPopup;

/**
 * 描述: 目标设置页面. 包括步数目标 ,距离目标,能量目标,睡眠目标
 */
public class GoalUI extends BaseUI {

    /**
     * The class object itself is what every LogUtil call here receives as its tag.
     */
    private final static Class TAG = GoalUI.class;

    //目标选择
    private String[] stepGoals;
    /**
     * Each option array is built once in initData and reused on later resumes, because it is only
     * rebuilt while still null.
     */
    private String[] distanceGoals;
    private String[] caloriesGoals;
    private String[] sleepGoals;

    private ListViewItem clv_goal_step;
    private ListViewItem clv_goal_distance;
    private ListViewItem clv_goal_calories;
    private ListViewItem clv_goal_sleep;

    /**
     * These are the goals currently shown and persisted. They are replaced either by device values
     * or by a confirmed submit value, never directly by the wheel.
     */
    private int configStepGoal;
    private int configDistanceGoal;
    private int configCaloriesGoal;
    private int configSleepGoal;

    //提交类型
    private final int TYPE_STEP = 0;
    /**
     * The type codes serve as indexes into wheels and currentGoalItemIndex and are stored in
     * curSubmitType. The success callback matches on the literals 0 to 3, so these values must
     * stay aligned with it.
     */
    private final int TYPE_DISTANCE = 1;
    private final int TYPE_CALORIES = 2;
    private final int TYPE_SLEEP = 3;

    /**
     * These hold the value sent to the device. It is copied into the matching config field only by
     * the success callback.
     */
    int submitStepGoal;
    int submitDistanceGoal;
    int submitCaloriesGoal;
    int submitSleepGoal;
    
    /**
     * The starting value -1 matches no case in the success callback, so a confirmation before any
     * submit changes no goal.
     */
    int curSubmitType = -1;

    /**
     * This is the number of rows the TextWheelPopup is asked to display at once.
     */
    private final int SHOW_ITEM_COUNT = 8;

    /**
     * Each slot holds the wheel position of one goal type. setIndex derives it from the config
     * values, so a wheel opens on the current goal.
     */
    private int[] currentGoalItemIndex;
    private TextWheelPopup[] wheels;

    public GoalUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.GOAL;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_goal, null);
        clv_goal_step = (ListViewItem) findViewById(R.id.clv_goal_step);
        clv_goal_distance = (ListViewItem) findViewById(R.id.clv_goal_distance);
        clv_goal_calories = (ListViewItem) findViewById(R.id.clv_goal_calories);
        clv_goal_sleep = (ListViewItem) findViewById(R.id.clv_goal_sleep);
    }

    /**
     * 初始化数据
     */
    private void initData() {

        LogUtil.info(TAG, "stepGoals : " + (stepGoals != null));

        // The popup and index arrays are allocated once and kept across repeated onResume calls.
        if (wheels == null)
            wheels = new TextWheelPopup[4];
        if (currentGoalItemIndex == null)
            currentGoalItemIndex = new int[4];//几个选择就几个值

        if (null == stepGoals) {
            // Step options run from 1000 to 100000: i=0 gives "1000" and i=99 gives "100000".
            stepGoals = new String[100];
            for (int i = 0; i < stepGoals.length; i++) {
                stepGoals[i] = ((i + 1) * 1000) + "";
            }
        }

        if (null == distanceGoals) {
            // Distance options are 1 to 500 with no scaling, so the index is the value minus one.
            distanceGoals = new String[500];
            for (int i = 0; i < distanceGoals.length; i++) {
                distanceGoals[i] = (i + 1) + "";
            }
        }

        if (null == caloriesGoals) {
            // Calorie options step by 50, from "50" at i=0 to "5000" at i=99.
            caloriesGoals = new String[100];
            for (int i = 0; i < caloriesGoals.length; i++) {
                caloriesGoals[i] = ((i + 1) * 50) + "";
            }
        }

        if (null == sleepGoals) {
            // Sleep options are 1 to 24.
            sleepGoals = new String[24];
            for (int i = 0; i < sleepGoals.length; i++) {
                sleepGoals[i] = (i + 1) + "";
            }
        }

        //获取当前目标值
        configStepGoal = (Integer) SpConfig.getValue("goal_step", 2);
        configDistanceGoal = (Integer) SpConfig.getValue("goal_distance", 2);
        configCaloriesGoal = (Integer) SpConfig.getValue("goal_calories", 2);
        configSleepGoal = (Integer) SpConfig.getValue("goal_sleep", 2);

        // Stored values are shown first, so the page has content before the device answers. The
        // device request that follows can then overwrite them through the success callback.
        setIndex();
        //显示
        showGoalTextView();
        LogUtil.info(TAG, "准备获取设备目标值");
        // The page passes itself as the first argument of the request.
        DeviceCommander.getInstance().requestHistory(this);
    }

    @Override
    public void setListener() {
        clv_goal_step.setOnClickListener(this);
        clv_goal_distance.setOnClickListener(this);
        clv_goal_calories.setOnClickListener(this);
        clv_goal_sleep.setOnClickListener(this);
    }

    /**
     * 点击
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        //当前蓝牙是否已连接
        if (!BluetoothUtil.getInstance().isReady()) {
            LogUtil.error(TAG, "蓝牙未连接");
            Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }

        //准备工作(蓝牙是否安全)
        if (!DeviceHelper.checkBluetoothReady(context, true)) {
            return;
        }
        // Both connection checks above must pass before any wheel opens, so no goal can be picked
        // while the device is unavailable.
        switch (v.getId()) {

            case R.id.clv_goal_step:
                LogUtil.info(TAG, "目标:设置步数");
                showWheel(stepGoals, TYPE_STEP, currentGoalItemIndex[TYPE_STEP]);
                break;
            case R.id.clv_goal_distance:
                LogUtil.info(TAG, "目标:设置距离");
                showWheel(distanceGoals, TYPE_DISTANCE, currentGoalItemIndex[TYPE_DISTANCE]);
                break;
            case R.id.clv_goal_calories:
                LogUtil.info(TAG, "目标:设置卡路里");
                showWheel(caloriesGoals, TYPE_CALORIES, currentGoalItemIndex[TYPE_CALORIES]);
                break;
            case R.id.clv_goal_sleep:
                LogUtil.info(TAG, "目标:设置睡眠");
                showWheel(sleepGoals, TYPE_SLEEP, currentGoalItemIndex[TYPE_SLEEP]);
                break;
            default:
                break;
        }
    }

    /**
     * 返回
     */
    @Override
    public void goBack() {
        DialogHelper.handleBackPress(context);
    }

    @Override
    public void onResume() {
        // Running initData on every resume reloads the stored goals and queries the device again
        // each time the page is shown.
        initData();
    }

    private void setIndex(){
        // These lines reverse the option formulas. For example, a step goal of 8000 gives
        // 8000/1000-1 = 7, and stepGoals[7] is "8000". A calorie goal of 300 gives 300/50-1 = 5,
        // and caloriesGoals[5] is "300".
        currentGoalItemIndex[TYPE_STEP] = configStepGoal / 1000 - 1;
        currentGoalItemIndex[TYPE_DISTANCE] = configDistanceGoal - 1;
        currentGoalItemIndex[TYPE_CALORIES] = configCaloriesGoal / 50 - 1;
        currentGoalItemIndex[TYPE_SLEEP] = configSleepGoal - 1;
    }

    private void showGoalTextView() {
        // A unit setting of 0 selects the mile label and any other value selects km. Only the
        // label changes; the stored number is shown as is.
        int dis_unit = (Integer) SpConfig.getValue("unit", 2);
        clv_goal_step.setTextRightView(true, configStepGoal + "");
        clv_goal_distance.setTextRightView(true, configDistanceGoal + " " +
                (dis_unit == 0 ? context.getString(R.string.s_activity_unit_mile) :
                        context.getString(R.string.s_activity_unit_km)));
        clv_goal_calories.setTextRightView(true, configCaloriesGoal + " " +
                context.getString(R.string.s_activity_unit_kcal));
        clv_goal_sleep.setTextRightView(true, configSleepGoal + " " +
                context.getString(R.string.s_activity_unit_hour));
    }

    /**
     * 显示选择
     *
     * @param items
     * @param goalType
     * @param selectIndex
     */
    private void showWheel(final String[] items, final int goalType, int selectIndex) {
        // Any popup still open for this goal type is dismissed first, so two wheels of the same
        // type are never shown together.
        if (wheels[goalType] != null) {
            wheels[goalType].dismiss();
            wheels[goalType] = null;
        }
        wheels[goalType] = new TextWheelPopup(context, items, SHOW_ITEM_COUNT, selectIndex, new TextWheelPopup.OnTextSelectListener() {
            @Override
            public void callBack(final int index) {
                DialogHelper.showConfirmDialogRes(context, R.string.s_public_syn_device, new DialogHelper.OkCallback() {
                    @Override
                    public void onClickOK() {
                        // An index outside the option array shows a failure toast and sends
                        // nothing. The cast requires the page's context to be an Activity.
                        if (index >= items.length || index < 0) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            //显示Loading
                            DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
                            // The goal type is recorded before the command is sent, so the success
                            // callback knows which submit field to commit.
                            curSubmitType = goalType;
                            switch (goalType) {
                                case TYPE_STEP:
                                    // The option string is parsed back to an int; for example,
                                    // step index 9 yields 10000.
                                    submitStepGoal = Integer.parseInt(items[index]);
                                    DeviceCommander.getInstance().setActivityValueInHundreds(GoalUI.this, submitStepGoal);
                                    break;

                                case TYPE_DISTANCE:
                                    submitDistanceGoal = Integer.parseInt(items[index]);
                                    DeviceCommander.getInstance().setActivityValueTypeTwo(GoalUI.this, submitDistanceGoal);
                                    break;

                                case TYPE_CALORIES:
                                    submitCaloriesGoal = Integer.parseInt(items[index]);
                                    DeviceCommander.getInstance().setActivityValueTypeOne(GoalUI.this, submitCaloriesGoal);
                                    break;

                                case TYPE_SLEEP:
                                    submitSleepGoal = Integer.parseInt(items[index]);
                                    DeviceCommander.getInstance().setActivityValueTypeThree(GoalUI.this, submitSleepGoal);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
            }
        });
        // The popup is anchored at the bottom centre of the layout returned by UiManager, with no
        // offset.
        wheels[goalType].showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 保存配置
     */
    private void saveConfig(){
        // All four goals are written every time, under the same keys initData reads.
        SpConfig.putValue("goal_step", configStepGoal);
        SpConfig.putValue("goal_distance", configDistanceGoal);
        SpConfig.putValue("goal_calories", configCaloriesGoal);
        SpConfig.putValue("goal_sleep", configSleepGoal);
    }

    /**
     * 蓝牙回调
     *
     * @param response 回调
     */
    @Override
    public void onBluetoothSuccessCallBack(Object response) {
        // Dismissing dialogs first closes the progress dialog opened after confirmation. This also
        // happens for responses that are not a PedometerCommand.
        DialogHelper.dismissDialogs();
        if (response instanceof PedometerCommand) {
            PedometerCommand pedometerCommand = (PedometerCommand) response;
            byte theType = pedometerCommand.getCmdSubType();
            // Sub-type 112 copies all four goals from the static DeviceState fields, replacing
            // whatever the page held.
            if (theType == 112) {
               //获取目标
                configStepGoal = DeviceState.goalStep;//步数
                configDistanceGoal = DeviceState.goalDistance;//距离
                configCaloriesGoal = DeviceState.goalCalories;//卡路里
                configSleepGoal = DeviceState.goalSleep;//睡眠
            } else if (theType == 113) {
                // Sub-type 113 commits only the submit field chosen by curSubmitType and then
                // shows a success toast.
                switch (curSubmitType){
                    case 0:
                        // Raising a goal clears its stored achievement key, while lowering it or
                        // keeping it the same leaves the key in place. For example, moving the
                        // step goal from 8000 to 10000 removes the key, but moving it to 5000 does
                        // not.
                        if(submitStepGoal > configStepGoal){
                            SpConfig.removeValue("goal_achievement_step");
                        }
                        configStepGoal = submitStepGoal;
                        break;

                    case 1:
                        if(submitDistanceGoal > configDistanceGoal){
                            SpConfig.removeValue("goal_achievement_distance");
                        }
                        configDistanceGoal = submitDistanceGoal;
                        break;

                    case 2:
                        if(submitCaloriesGoal > configCaloriesGoal){
                            SpConfig.removeValue("goal_achievement_calories");
                        }
                        configCaloriesGoal = submitCaloriesGoal;
                        break;

                    case 3:
                        if(submitSleepGoal > configSleepGoal){
                            SpConfig.removeValue("goal_achievement_sleep");
                        }
                        configSleepGoal = submitSleepGoal;
                        break;

                    default:
                        break;
                }
                Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
            }
            LogUtil.info(TAG,"目标 step : " + configStepGoal +
                    " dis : "  + configDistanceGoal +
                    " cal : "  + configCaloriesGoal +
                    " sleep : "  +  configSleepGoal);
            // Both branches end by recomputing wheel positions, refreshing the labels and
            // persisting. For any other sub-type, the unchanged values are simply shown and saved
            // again.
            setIndex();
            showGoalTextView();
            saveConfig();
        }
    }

    /**
     * 蓝牙回调
     *
     * @param response 回调
     */
    @Override
    public void onBluetoothFailedCallBack(Object response) {
        // On failure the config fields stay as they were and the submitted value is dropped, so
        // the labels and saved goals keep the last accepted values.
        DialogHelper.dismissDialogs();
        setIndex();
        showGoalTextView();
        saveConfig();
        Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
    }
}
