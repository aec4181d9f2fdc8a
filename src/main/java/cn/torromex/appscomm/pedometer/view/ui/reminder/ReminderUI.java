/*
 * Lists up to ten stored reminders in ten fixed rows and lets the user add, edit, switch on or
 * off, and delete them. onResume calls initDatas, which reloads the reminders from reminderDB,
 * leaves edit mode and redraws the rows; goEdit and goSave flip the rows between edit mode, with
 * delete and next views, and normal mode, with the switch shown. Clicks are routed by view tags
 * set in setListener. Switching and deleting first send a command to the device; the database and
 * the cached list change only in the success callback, which uses selectIndex and isDel to know
 * which row and which action were pending.
 */
package cn.torromex.appscomm.pedometer.view.ui.reminder;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.model.ReminderData;
import cn.torromex.appscomm.pedometer.view.navigation.TitleBar;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;

import java.util.ArrayList;
import java.util.List;

public class ReminderUI extends BaseUI {
  private static final Class TAG = ReminderUI.class;
  private boolean isEditStatus = false; //是否是编辑状态
  private int selectIndex; //当做刷新的时候 重设置第几条数据
  private boolean isDel; //是否是删除 true:是删除
  private LinearLayout ll_reminder_empty_tip;  // 空空如也显示的id
  /**
   * Ten row views in layout order; reminder i is drawn in row i, so selectIndex indexes both this
   * list and reminderDatas.
   */
  private List<ListViewItem> listViewItems;
  private List<ReminderData> reminderDatas;
  private LinearLayout ll_reminder_add;  // 添加提醒的id
  private int[] reminderIconID = null; // 提醒的图标资源
  private String[] weeks = null; // 周的字符串

  @Override public Page getID() {
    return Page.REMINDER;
  }

  public ReminderUI(Context context) {
    super(context);
  }

  @Override public void init() {
    middle = (ViewGroup)View.inflate(context, R.layout.ui_reminder, null);
    ll_reminder_empty_tip = (LinearLayout)findViewById(R.id.ll_reminder_empty_tip);
    listViewItems = new ArrayList<>();
    listViewItems.add((ListViewItem)findViewById(R.id.clv_reminder_item1));
    listViewItems.add((ListViewItem)findViewById(R.id.clv_reminder_item2));
    listViewItems.add((ListViewItem)findViewById(R.id.clv_reminder_item3));
    listViewItems.add((ListViewItem)findViewById(R.id.clv_reminder_item4));
    listViewItems.add((ListViewItem)findViewById(R.id.clv_reminder_item5));
    listViewItems.add((ListViewItem)findViewById(R.id.clv_reminder_item6));
    listViewItems.add((ListViewItem)findViewById(R.id.clv_reminder_item7));
    listViewItems.add((ListViewItem)findViewById(R.id.clv_reminder_item8));
    listViewItems.add((ListViewItem)findViewById(R.id.clv_reminder_item9));
    listViewItems.add((ListViewItem)findViewById(R.id.clv_reminder_item10));
    ll_reminder_add = (LinearLayout)findViewById(R.id.rl_reminder_add);
  }

  //初始化数据
  private void initDatas() {
    // Called here with false; onClick calls it with true and returns early when it reports not
    // ready.
    DeviceHelper.checkBluetoothReady(context, false);

    LogUtil.info(TAG,
        "weeks : " + (weeks != null) + " reminderIconID : " + (reminderIconID != null) + " reminderDatas : " + (reminderDatas != null));
    // Each reload drops edit mode, so the rows are drawn with switches and without delete or next
    // views.
    isEditStatus = false;
    reminderDatas = reminderDB.getAll();
    LogUtil.info(TAG, "提醒的条数:" + reminderDatas.size());
    // With no reminders the empty tip is shown and all right title buttons are hidden; otherwise
    // only the second of them is shown.
    if (reminderDatas.size() == 0) {
      ll_reminder_empty_tip.setVisibility(View.VISIBLE);
      TitleBar.getInstance().setRightButtonsVisible(false, false, false, false, false);
    } else {
      ll_reminder_empty_tip.setVisibility(View.GONE);
      TitleBar.getInstance().setRightButtonsVisible(false, true, false, false, false);
    }

    // Built once; index i matches bit i of repeat, with Monday first.
    if (weeks == null) {
      weeks = new String[] {
          context.getString(R.string.s_activity_detail_mon),
          context.getString(R.string.s_activity_detail_tues),
          context.getString(R.string.s_activity_detail_wed),
          context.getString(R.string.s_activity_detail_thu),
          context.getString(R.string.s_activity_detail_fri),
          context.getString(R.string.s_activity_detail_sat),
          context.getString(R.string.s_activity_detail_sun)
      };
    }
    LogUtil.info(TAG, "--------提醒条数:" + reminderDatas.size());
    if (reminderIconID == null) {
      // 按数据库中的类型值排列的图标
      reminderIconID = new int[] {
          R.mipmap.reminder_eat,
          R.mipmap.reminder_medicine,
          -1,
          R.mipmap.reminder_sleep,
          R.mipmap.reminder_awake,
          R.mipmap.reminder_sport,
          R.mipmap.reminder_meeting,
          -1
      };
    }

    if (listViewItems == null || reminderDatas == null) return;
    // Rows past the number of reminders are hidden; any reminder past the tenth has no row.
    for (int i = 0; i < listViewItems.size(); i++) {
      if (i < reminderDatas.size()) {
        ListViewItem clv = listViewItems.get(i);
        ReminderData reminderData = reminderDatas.get(i);
        clv.setVisibility(View.VISIBLE);
        clv.setDelView(isEditStatus);
        // The icon array is indexed directly by stored type, so type 5, for example, takes the
        // sport icon.
        clv.setIconView(reminderIconID[reminderData.type]);
        clv.setTextTopView(true, DateUtils.formatTwoDigits(reminderData.hour) + ":" + DateUtils.formatTwoDigits(reminderData.minute));
        clv.setTextBottomView(true, getRemindDay(reminderData.repeat));
        clv.setNextView(isEditStatus);
        clv.setSwitchViewAndChecked(!isEditStatus, reminderData.enabled);
      } else {
        listViewItems.get(i).setVisibility(View.GONE);
      }
    }
  }

  @Override public void setListener() {
    // Tags encode the row and the part clicked: row i gets i, its delete view i + 100 and its
    // switch i + 1000, so row 4 gives 4, 104 and 1004.
    for (int i = 0; i < listViewItems.size(); i++) {
      ListViewItem clv = listViewItems.get(i);
      clv.setOnClickListener(this);
      clv.getDelImageView().setOnClickListener(this);
      clv.getSwitchToggleButton().setOnClickListener(this);
      clv.setTag(i);
      clv.getDelImageView().setTag(i + 100);
      clv.getSwitchToggleButton().setTag(i + 1000);
    }
    ll_reminder_add.setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    // No click, the add button included, does anything unless the Bluetooth check passes.
    if (!DeviceHelper.checkBluetoothReady(context, true)) return;
    if (v.getId() == R.id.rl_reminder_add) {
      UiManager.getInstance().navigateTo(ReminderAddChgUI.class);
    } else {
      int index = 0, isRemidner = 0;
      int position = (int)v.getTag();
      boolean isDelete = false;
      boolean isSwitch = false;
      // Thresholds are tested from the highest down, because a switch tag is also at least 100.
      if (position >= 1000) {
        isSwitch = true;
      } else if (position >= 100) {
        isDelete = true;
      } else {
        isRemidner = 1;
      }
      // Modulo 10 recovers the row for all three kinds of tag, so 1004 and 104 both give 4; this
      // holds for rows 0 to 9.
      selectIndex = position % 10;
      LogUtil.info(TAG,
          "现在操作第" + selectIndex + "条(" + (isSwitch ? "开关)" : "") + (isDelete ? "删除)" : "") + (isRemidner == 1
              ? "条目)" : ""));
      // A row click opens the edit screen only in edit mode, under the key "reminderEdit" that
      // ReminderAddChgUI reads; in normal mode a row click only logs.
      if (isEditStatus && isRemidner == 1) {
        isEditStatus = false;
        Bundle data = new Bundle();
        data.putSerializable("reminderEdit", reminderDatas.get(selectIndex));
        UiManager.getInstance().showUI(ReminderAddChgUI.class, data);
      } else if (isSwitch) { //开关
        isDel = false;
        // The switch's current state is taken as the requested value and stored in the cached
        // reminder, while the row is redrawn with the opposite state until the device replies; the
        // success callback then redraws the row from enabled.
        boolean isChecked = listViewItems.get(selectIndex).getSwitchChecked();
        reminderDatas.get(selectIndex).enabled = isChecked;
        listViewItems.get(selectIndex).setSwitchViewAndChecked(true, !isChecked);

        //上传到设备端
        DialogHelper.showProgressDialog(context, context.getString(R.string.s_public_connect));
        DeviceCommander.getInstance().setAlarmEnabled(this, reminderDatas.get(selectIndex), isChecked);
      } else if (isDelete) { //删除
        // isDel tells both callbacks whether the pending reply belongs to a delete or to a switch.
        isDel = true;
        DialogHelper.showProgressDialog(context, context.getString(R.string.s_public_connect));
        DeviceCommander.getInstance().deleteAlarm(this, reminderDatas.get(selectIndex));
      }
    }
  }

  @Override public void goSave(TextView leftButton, TextView rightButton) {
    // Leaves edit mode: switches come back and delete and next views are hidden on all ten rows,
    // hidden rows included.
    isEditStatus = false;
    leftButton.setVisibility(View.GONE);
    rightButton.setVisibility(View.VISIBLE);
    for (ListViewItem item : listViewItems) {
      item.setDelView(false);
      item.setNextView(false);
      item.setSwitchView(true);
    }
  }

  /**
   * Enters edit mode; after this a row click opens the edit screen instead of only logging.
   */
  @Override public void goEdit(TextView leftButton, TextView rightButton) {
    isEditStatus = true;
    leftButton.setVisibility(View.VISIBLE);
    rightButton.setVisibility(View.GONE);
    for (ListViewItem item : listViewItems) {
      item.setDelView(true);
      item.setNextView(true);
      item.setSwitchView(false);
    }
  }

  @Override public void goBack() {
    DialogHelper.handleBackPress(context);
  }

  @Override public void onResume() {
    LogUtil.info(TAG, "onResume");
    initDatas();
  }

  /**
   * 获取信息提醒天
   * @param repeatWeekMonth 提醒的星期 byte数据
   */
  private String getRemindDay(int repeatWeekMonth) {
    // Appends the name of each day whose bit is set, each followed by a space. Example: 5 = 1 + 4
    // gives the Monday and Wednesday names, and 0 gives an empty string.
    String weekStr = "";

    int wheelValue = 1;
    for (int i = 0; i < weeks.length; i++, wheelValue <<= 1) {
      if ((repeatWeekMonth & wheelValue) > 0) { //解析获取提醒哪几天
        weekStr += weeks[i] + " ";
      }
    }
    // Seven space-separated names mean all seven bits (127) are set, so the every-day text is
    // returned instead.
    if (weekStr.split(" ").length == 7) {
      return context.getString(R.string.s_reminder_every_day);
    }
    return weekStr;
  }

  @Override public void onBluetoothSuccessCallBack(Object obj) {
    DialogHelper.dismissDialogs();
    if (obj instanceof PedometerCommand) {
      PedometerCommand command = (PedometerCommand)obj;
      byte type = command.getCmdType();
      byte subType = command.getCmdSubType();
      // Only command type -110 is handled; sub type 112 is only logged, and any other sub type
      // finishes the pending delete or switch.
      if (type == -110) {
        if (subType == 112) {
          LogUtil.info(TAG, "查询所有提醒成功...!!!");
        } else {
          if (isDel) { // 是删除
            LogUtil.info(TAG, "删除提醒成功...!!!");
            // The index is checked against the cached list before the row is deleted by
            // reminderId; initDatas then reloads from the database and redraws every row.
            if (reminderDatas.size() > 0 && reminderDatas.size() > selectIndex) {
              reminderDB.deleteById(reminderDatas.get(selectIndex).reminderId);
              reminderDatas.remove(selectIndex);
            }
            initDatas();
          } else {
            LogUtil.info(TAG, "修改提醒开关成功...!!!");
            // The row is redrawn from the value stored in onClick, and that reminder is written to
            // the database.
            listViewItems.get(selectIndex).setSwitchViewAndChecked(true, reminderDatas.get(selectIndex).enabled);
            reminderDB.updateReminder(reminderDatas.get(selectIndex));
          }
          Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  @Override public void onBluetoothFailedCallBack(Object obj) {
    DialogHelper.dismissDialogs();
    if (obj instanceof PedometerCommand) {
      PedometerCommand command = (PedometerCommand)obj;
      byte type = command.getCmdType();
      byte subType = command.getCmdSubType();
      if (type == -110) {
        if (subType == 112) {
          LogUtil.info(TAG, "查询所有提醒失败...!!!");
        } else {
          if (isDel) { // 是删除
            LogUtil.info(TAG, "删除提醒失败...!!!");
          } else {
            LogUtil.info(TAG, "修改提醒开关失败...!!!");
            //还原
            reminderDatas.get(selectIndex).enabled = listViewItems.get(selectIndex).getSwitchChecked();
          }
          // A failed delete changes nothing; both failure paths show the failed toast, while
          // replies of any other command type only dismiss the dialog.
          Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }
}
