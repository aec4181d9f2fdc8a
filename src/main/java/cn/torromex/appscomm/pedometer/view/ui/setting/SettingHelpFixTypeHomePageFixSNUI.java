/*
 * Repairs the watch ID on the paired device: the user types an ID, which is checked against the
 * account's pairings on the server. onResume builds a Handler once and clears the input. Tapping
 * next hides the keyboard, posts message 13 to show progress, then queries all pairings through
 * AccountManager. When an entry's id equals the typed text, a WriteWatchIdCommand is queued on
 * Bluetooth, and its result arrives in the Bluetooth callbacks. Every outcome becomes message 11
 * (success) or 12 (failure), and all dialogs and navigation run inside the Handler.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.AccountManager;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.a.a.device.WriteWatchIdCommand;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户填写WatchID修复的界面
 *
 */
public class SettingHelpFixTypeHomePageFixSNUI extends BaseUI {
    
    /**
     * Holds the text read from the input on the last tap. The network callback compares pairing
     * ids against this field, not against a local copy.
     */
    String curWatchID;   
    
    //Layout
    private EditText et_setting_help_fix_type_home_page_fix_sn;
    private TextView tv_setting_help_fix_type_home_page_fix_sn_next;
    

    static final Class TAG = SettingHelpFixTypeHomePageFixSNUI.class;
    
    /**
     * 构造函数
     * @param context 上下文
     */
    public SettingHelpFixTypeHomePageFixSNUI(Context context) {
        super(context);
    }
    
    @Override
    public Page getID() {
        return Page.SETTING_HELP_FIX_TYPE_HOME_PAGE_FIX_SN;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_help_fix_type_home_page_fix_sn, null);          
        
        et_setting_help_fix_type_home_page_fix_sn = (EditText) findViewById(R.id.et_setting_help_fix_type_home_page_fix_sn);
        tv_setting_help_fix_type_home_page_fix_sn_next = (TextView) findViewById(R.id.tv_setting_help_fix_type_home_page_fix_sn_next);
    }
    
    private void initData(){
        // The Handler is created only while mHandler is still null and is reused afterwards. Built
        // without a Looper argument, it runs its messages on the thread that called onResume, so
        // dialogs and navigation stay on that thread even when results come from network or
        // Bluetooth callbacks.
        if(mHandler == null){
            // 11：修复成功，12：修复失败，13：修复中
            mHandler = new Handler(){

                @Override
                public void handleMessage(Message msg) {
                    switch(msg.what){
                    case 13:
                        LogUtil.info(TAG, "修复中...");
                        DialogHelper.showProgressDialog(context, context.getString(R.string.s_setting_help_fix_type_home_page_sn_fix_ing));
                        break;
                    case 12:
                        LogUtil.info(TAG, "修复失败!!!");
                        DialogHelper.dismissDialogs();
                        // OK leaves the user on this page to correct the ID. Cancel restarts the
                        // Bluetooth service and returns to the settings page.
                        DialogHelper.showOptionDialog(context, context.getString(R.string.s_setting_help_fix_type_home_page_sn_fix_faild), new DialogHelper.OptionCallback(){

                            @Override
                            public void onClickOK() {
                                
                            }

                            @Override
                            public void onClickCancel() {
                                BluetoothUtil.getInstance().restartService();
                                UiManager.getInstance().navigateTo(SettingUI.class);
                            }

                        });
                        break;
                    case 11:
                        LogUtil.info(TAG, "修复成功!!!");
                        DialogHelper.dismissDialogs();
                        // On success the Bluetooth service is restarted before navigating away,
                        // and the confirmation dialog is shown after the navigation.
                        BluetoothUtil.getInstance().restartService();
                        UiManager.getInstance().navigateTo(SettingUI.class);
                        DialogHelper.showMessageDialog(context, context.getString(R.string.s_setting_help_fix_type_home_page_sn_fix_ok));
                        break;
                    }
                    
                }
                
            };
        }

        // The input is cleared on every resume, so a previously typed ID never carries over.
        et_setting_help_fix_type_home_page_fix_sn.setText("");
    }

    @Override
    public void setListener() {
        tv_setting_help_fix_type_home_page_fix_sn_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_setting_help_fix_type_home_page_fix_sn_next:
            LogUtil.info(TAG, "修复WatchID");
            closeInputMethod();
            curWatchID = et_setting_help_fix_type_home_page_fix_sn.getText().toString();
            // An empty entry fails at once through message 12, without any network request.
            if(TextUtils.isEmpty(curWatchID)){
                LogUtil.info(TAG, "没有输入SN");
                mHandler.sendEmptyMessage(12);
            }else{
                mHandler.sendEmptyMessage(13);
                // The result is read as a JSON array of pairing objects, each with an "id" string.
                // A non-zero code, an empty body, an empty array, no matching id or any parsing
                // exception all end in message 12.
                AccountManager.getInstance().queryAllPairings(new NetCallback(){

                    @Override
                    public void onNetHttpResultCallBack(int code, String result) {
                        LogUtil.info(TAG, "code : " + code + " result : " + result);
                        if(code == 0 && !TextUtils.isEmpty(result)){
                            try {
                                JSONArray pairs = new JSONArray(result);
                                if(pairs != null && pairs.length() > 0){
                                    boolean isFind = false;
                                    for(int i=0; i<pairs.length(); i++){
                                        JSONObject object = pairs.getJSONObject(i);
                                        String userId = object.getString("id");
                                        // The match is exact and case-sensitive, and only the
                                        // first matching entry is written.
                                        if(!TextUtils.isEmpty(userId) && userId.equals(curWatchID)){
                                            //发送写WatchID指令到设备
                                            isFind = true;
                                            // The id is sent as US-ASCII bytes, and the command
                                            // length is 4 plus the byte count; a 6-character id
                                            // gives 10.
                                            byte[] dataBytes = userId.getBytes("US-ASCII");
                                            // No success message is sent here. Message 11 comes
                                            // only when the device answers in
                                            // onBluetoothSuccessCallBack.
                                            BluetoothUtil.getInstance().addCommand(
                                                    new WriteWatchIdCommand(SettingHelpFixTypeHomePageFixSNUI.this, 4 + dataBytes.length , dataBytes));
                                            break;
                                        }
                                    }
                                    if(!isFind){
                                        LogUtil.info(TAG, "没有找到该WatchID");
                                        mHandler.sendEmptyMessage(12);
                                    }
                                }else{
                                    LogUtil.info(TAG, "该用户没有绑定过任何设备");
                                    mHandler.sendEmptyMessage(12);
                                }
                            } catch (Exception e) {
                                LogUtil.info(TAG, "异常");
                                mHandler.sendEmptyMessage(12);
                                e.printStackTrace();
                            }
                        }else{
                            LogUtil.info(TAG, "服务器请求失败");
                            mHandler.sendEmptyMessage(12);
                        }
                    }
                    
                });
            }
            break;
        }
        
        
    }

    @Override
    public void goBack() {
        UiManager.getInstance().navigateTo(SettingHelpFixTypeHomePageUI.class);
    }
    
    @Override
    public void onResume() {
        initData();
    }
    
    private void closeInputMethod(){
        // Hides the soft keyboard tied to the input field's window before the progress or failure
        // dialog appears.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_setting_help_fix_type_home_page_fix_sn.getWindowToken(),0);
    }

    @Override
    public void onBluetoothSuccessCallBack(Object obj) {
        if (obj instanceof PedometerCommand) {
            PedometerCommand command = (PedometerCommand) obj;
            byte cmdType = command.getCmdType();
            // Only replies with command type -1 are treated as the watch ID write, and other
            // command replies reaching this page are ignored.
            if(cmdType == -1){
                LogUtil.info(TAG, "写WatchID成功");
                mHandler.sendEmptyMessage(11);
            }
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object obj) {
        if (obj instanceof PedometerCommand) {
            PedometerCommand command = (PedometerCommand) obj;
            byte cmdType = command.getCmdType();
            // A failed write of type -1 leads to the same failure dialog as a missing id, with the
            // choice to stay or leave.
            if(cmdType == -1){
                LogUtil.info(TAG, "写WatchID失败");
                mHandler.sendEmptyMessage(12);
            }
        }
    }
    
}
