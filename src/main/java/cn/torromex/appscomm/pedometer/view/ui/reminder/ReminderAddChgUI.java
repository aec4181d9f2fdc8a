/*
 * Screen that creates a new reminder or edits an existing one, choosing between the two in
 * initData on every onResume according to whether a bundle was passed. initData fills the type
 * radio buttons, the seven day toggles and currentHour/currentMin, and a click on the time label
 * opens a wheel dialog that writes back into those two fields. goSave checks the input, builds
 * reminderSave and hands it to DeviceCommander with this screen as the callback target. The local
 * reminder database is written only in onBluetoothSuccessCallBack, which relies on isAddFlag,
 * reminderEdit and reminderSave still holding the values goSave used.
 */
package cn.torromex.appscomm.pedometer.view.ui.reminder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.model.ReminderData;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.widget.TimeWheelDialog;

import java.util.ArrayList;
import java.util.List;

public class ReminderAddChgUI extends BaseUI {
  private static final Class TAG = ReminderAddChgUI.class;
  //新增及修改用的 类型常用
  private final int TYPE_HOUR = 1;
  private final int TYPE_MINUTES = 2;

  //界面中单选按钮的顺序
  private final int TYPE_SPORT = 0;    //运动
  private final int TYPE_SLEEP = 1;    //睡觉
  private final int TYPE_EAT = 2;      //吃饭
  private final int TYPE_MEDICINE = 3; //吃药
  private final int TYPE_AWAKE = 4;    //起床
  private final int TYPE_MEETING = 5;  //会议

  /**
   * Only one wheel dialog is kept, because onClick dismisses any previous one before it opens a
   * new one.
   */
  private TimeWheelDialog timeWheel;
  private RadioGroup rg_reminder_addchg;
  private List<RadioButton> radioButtons;
  private List<ToggleButton> toggleButtons;
  private TextView tv_reminder_addchg_time;
  private boolean isAddFlag; //是否是新增 true:新增  false:修改
  /**
   * reminderEdit is the record passed in for editing and is not set when adding; reminderSave is
   * rebuilt by every goSave and read again when the device answers.
   */
  private ReminderData reminderEdit, reminderSave;
  /**
   * Hour and minute shown on screen; they start as the current clock time when adding or as the
   * stored time when editing, and the wheel dialog changes them.
   */
  int currentHour, currentMin;

  @Override public Page getID() {
    return Page.REMINDER_ADD_CHG;
  }

  public ReminderAddChgUI(Context context) {
    super(context);
  }

  @Override public void init() {
    middle = (ViewGroup)View.inflate(context, R.layout.ui_reminder_add_chg, null);
    rg_reminder_addchg = (RadioGroup)findViewById(R.id.rg_reminder_addchg);
    // The radio buttons are added in on-screen type order, which both type mappings in this class
    // rely on.
    radioButtons = new ArrayList<>();
    radioButtons.add((RadioButton)findViewById(R.id.rb_reminder_addchg_sport));
    radioButtons.add((RadioButton)findViewById(R.id.rb_reminder_addchg_sleep));
    radioButtons.add((RadioButton)findViewById(R.id.rb_reminder_addchg_eat));
    radioButtons.add((RadioButton)findViewById(R.id.rb_reminder_addchg_medicine));
    radioButtons.add((RadioButton)findViewById(R.id.rb_reminder_addchg_awake));
    radioButtons.add((RadioButton)findViewById(R.id.rb_reminder_addchg_meeting));
    // The toggles run Monday to Sunday, so toggle i stands for bit i of the repeat mask, both when
    // reading and when building it.
    toggleButtons = new ArrayList<>();
    toggleButtons.add((ToggleButton)findViewById(R.id.tb_reminder_addchg_monday));
    toggleButtons.add((ToggleButton)findViewById(R.id.tb_reminder_addchg_tuesday));
    toggleButtons.add((ToggleButton)findViewById(R.id.tb_reminder_addchg_wednesday));
    toggleButtons.add((ToggleButton)findViewById(R.id.tb_reminder_addchg_thursday));
    toggleButtons.add((ToggleButton)findViewById(R.id.tb_reminder_addchg_friday));
    toggleButtons.add((ToggleButton)findViewById(R.id.tb_reminder_addchg_saturday));
    toggleButtons.add((ToggleButton)findViewById(R.id.tb_reminder_addchg_sunday));
    tv_reminder_addchg_time = (TextView)findViewById(R.id.tv_reminder_addchg_time);
  }

  //有值 修改  无值 新增
  private void initData() {
    // Runs from onResume, so the form is reset each time the screen is shown: a null bundle means
    // add, with no type, no days and the current time; otherwise the reminder stored under
    // "reminderEdit" is loaded.
    if (bundle == null) {
      LogUtil.info(TAG, "新增...!!!");
      isAddFlag = true;
      rg_reminder_addchg.clearCheck();
      for (ToggleButton toggleButton : toggleButtons) {
        toggleButton.setChecked(false);
      }
      // The result of format style 4 is split on ':' and its first two parts are parsed as hour
      // and minute, so it must give at least two numeric parts.
      String nowTime = DateUtils.formatDate(System.currentTimeMillis(), 4);
      currentHour = Integer.parseInt((nowTime.split(":"))[0]);
      currentMin = Integer.parseInt((nowTime.split(":"))[1]);
      LogUtil.info(TAG, "时:" + currentHour + " 分:" + currentMin);
    } else {
      isAddFlag = false;
      reminderEdit = (ReminderData)bundle.getSerializable("reminderEdit");
      LogUtil.info(TAG, "修改 : reminderData : " + reminderEdit.toString());
      int index = 0;

      //界面中是按 运动 睡觉 吃饭 吃药 起床 会议的顺序排 但是数据库中的类型值是 吃饭0 吃药1 睡觉3 起床4 运动5 会议6 需要转化
      switch (reminderEdit.type) {
        case 0:
          index = 2;
          break;
        case 1:
          index = 3;
          break;
        case 3:
          index = 1;
          break;
        case 4:
          index = 4;
          break;
        case 5:
          index = 0;
          break;
        case 6:
          index = 5;
          break;
        default:
          index = 0;
          break;
      }
      radioButtons.get(index).setChecked(true);
      int wheelValue = 1;
      // Bit i of repeat checks toggle i. Example: repeat 65 = 1 + 64 checks Monday (bit 0) and
      // Sunday (bit 6) and clears the other five.
      for (int i = 0; i < toggleButtons.size(); wheelValue <<= 1, i++) {
        if ((reminderEdit.repeat & wheelValue) >  0) {
          toggleButtons.get(i).setChecked(true);
        } else {
          toggleButtons.get(i).setChecked(false);
        }
      }
      currentHour = reminderEdit.hour;
      currentMin = reminderEdit.minute;
    }
    setTimeView();
  }

  @Override public void setListener() {
    tv_reminder_addchg_time.setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    if (v.getId() == R.id.tv_reminder_addchg_time) {
      if (timeWheel != null) {
        timeWheel.dismiss();
        timeWheel = null;
      }

      // The callback copies the picked time into currentHour/currentMin and refreshes the label;
      // nothing is saved until goSave.
      timeWheel = new TimeWheelDialog(context, 6,
          currentHour, currentMin, new TimeWheelDialog.OnTimeSetListener() {
        @Override public void callBack(int targetHour, int targetMinutes) {
          currentHour = targetHour;
          currentMin = targetMinutes;
          setTimeView();
        }
      });
      timeWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
  }

  /** Title返回按钮监听 */
  @Override public void goBack() {
    UiManager.getInstance().navigateTo(ReminderUI.class);
  }

  @Override public void goSave(TextView leftButton, TextView rightButton) {
    // type is -1 when no radio button is checked, and cycle is 0 when no day is toggled.
    int type = getReminderType();
    int cycle = getReminderCycle();
    // A saved reminder is always built as enabled, whatever the enabled flag of the edited record
    // was.
    reminderSave = new ReminderData(type, currentHour, currentMin, cycle, true, "");
    LogUtil.info(TAG, "type : " + type + " cycle : " + cycle);
    // When adding, the checks run in this order: no days, time clash, ten stored reminders, no
    // type; only the first one that fails is reported.
    if (cycle == 0) {
      Toast.makeText(context, R.string.s_reminder_toast_no_reminder_day, Toast.LENGTH_SHORT).show();
    } else {
      if (isAddFlag) { //新增
        // -1 is passed as the id to leave out of the clash check; editing passes the reminder's
        // own id instead.
        if (reminderDB.hasConflict(currentHour, currentMin, cycle, -1)) {
          Toast.makeText(context, R.string.s_reminder_toast_time_same, Toast.LENGTH_SHORT).show();
        } else if (reminderDB.getCount() >= 10) {
          Toast.makeText(context, R.string.s_reminder_toast_max_count, Toast.LENGTH_SHORT).show();
        } else if (type == -1) {
          Toast.makeText(context, R.string.s_reminder_toast_no_reminder_type, Toast.LENGTH_SHORT).show();
        } else {
          DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
          DeviceCommander.getInstance().setUserProfile(this, reminderSave);
        }
      } else { //修改
        // The clash check runs only when hour, minute or repeat changed; a change of type alone
        // goes straight to the device.
        if (reminderEdit.hour != currentHour || reminderEdit.minute != currentMin || reminderEdit.repeat != cycle) {
          if (reminderDB.hasConflict(currentHour, currentMin, cycle, reminderEdit.reminderId)) {
            Toast.makeText(context, R.string.s_reminder_toast_time_same, Toast.LENGTH_SHORT).show();
          } else {
            DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
            DeviceCommander.getInstance().setDualAlarm(this, reminderEdit, reminderSave);
          }
        } else { //时间信息一样的情况下 就直接更新
          DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
          DeviceCommander.getInstance().setDualAlarm(this, reminderEdit, reminderSave);
        }
      }
    }
  }

  @Override public void onResume() {
    initData();
  }

  /** 设置时间显示 */
  final void setTimeView() {
    // Builds the label as hour:minute from currentHour and currentMin, passing each through
    // formatTwoDigits.
    tv_reminder_addchg_time.setText(DateUtils.formatTwoDigits(currentHour) + ":" + DateUtils.formatTwoDigits(
        currentMin));
  }

  //获取提醒类型 (数据库中的类型值, 未选择时为-1)
  private int getReminderType() {
    // Takes the first checked button and then maps screen order to stored type values. Example:
    // index 0 gives 5, and no selection stays -1 through the default branch.
    int index = -1;
    for (int i = 0; i < radioButtons.size(); i++) {
      if (radioButtons.get(i).isChecked()) {
        index = i;
        break;
      }
    }

    //界面中是按 运动 睡觉 吃饭 吃药 起床 会议的顺序排 但是数据库中的类型值是 吃饭0 吃药1 睡觉3 起床4 运动5 会议6 需要转化
    switch (index) {
      case 0:
        index = 5;
        break;
      case 1:
        index = 3;
        break;
      case 2:
        index = 0;
        break;
      case 3:
        index = 1;
        break;
      case 4:
        index = 4;
        break;
      case 5:
        index = 6;
        break;
      default:
        index = -1;
        break;
    }
    return index;
  }

  //获取提醒天
  private int getReminderCycle() {
    // Adds bit i for each checked toggle i. Example: Monday, Wednesday and Friday checked give 1 +
    // 4 + 16 = 21.
    int cycle = 0;
    int wheelValue = 1;
    for (int i = 0; i < toggleButtons.size(); wheelValue <<= 1, i++) {
      if (toggleButtons.get(i).isChecked()) {
        cycle += wheelValue;
      }
    }
    return cycle;
  }

  /**
   * The progress dialog is dismissed for any reply, but only a reply whose command type is -110 is
   * acted on.
   */
  @Override public void onBluetoothSuccessCallBack(Object obj) {
    DialogHelper.dismissDialogs();
    if (obj instanceof PedometerCommand) {
      PedometerCommand command = (PedometerCommand)obj;
      byte type = command.getCmdType();
      if (type == -110) {
        // Adding saves reminderSave as a new row; editing overwrites the row that has
        // reminderEdit's id. In both cases the list screen is shown again afterwards.
        if (isAddFlag) { // 新增
          LogUtil.info(TAG, "新增提醒:更新到设备成功...!!!");
          reminderDB.saveReminder(reminderSave);
        } else { // 修改
          LogUtil.info(TAG, "修改提醒:更新到设备成功...!!!");
          reminderDB.updateReminder(reminderEdit.reminderId, reminderSave);
        }
        Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
        UiManager.getInstance().navigateTo(ReminderUI.class);
      }
    }
  }

  /**
   * On failure nothing is written locally and the form keeps its values, so saving can be tried
   * again.
   */
  @Override public void onBluetoothFailedCallBack(Object obj) {
    DialogHelper.dismissDialogs();
    Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
  }
}
