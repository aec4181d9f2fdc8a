/*
 * Runs the editable profile screen for name, photo, gender, birthday, weight, height, country and
 * unit, filling its fields from SpConfig whenever onResume sees that the user came from the
 * settings, register, login or change-email screen. Wheel popups change in-memory fields such as
 * currentWeightInt, currentHeightDec and currentUnit. A unit change on the weight or height wheel
 * converts the other measurement at once, so both always share one unit system. Saving validates
 * the name and uploads all fields through AccountManager; outside registration it then pushes the
 * unit and goals to the pedometer. A photo goes through a camera or album intent, is copied to the
 * temp path and uploaded in the background, with results coming back through mHandler.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.account.AccountManager;
import cn.torromex.appscomm.pedometer.account.HttpRequestManager;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceCommander;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.DialogHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.common.UnitConverter;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.view.navigation.TitleBar;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.LoginUI;
import cn.torromex.appscomm.pedometer.view.ui.RegisterUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.CircleImageView;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;
import cn.torromex.appscomm.pedometer.widget.BirthdayWheelPopup;
import cn.torromex.appscomm.pedometer.widget.ChangeEmailView;
import cn.torromex.appscomm.pedometer.widget.HeightPickerPopup;
import cn.torromex.appscomm.pedometer.widget.TextWheelPopup;
import cn.torromex.appscomm.pedometer.widget.WeightWheelPopup;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * 我的档案
 */
public class SettingMyProfileUI extends BaseUI {
    /**
     * Class object passed to LogUtil as the log tag for every message here.
     */
    static final Class TAG = SettingMyProfileUI.class;
    /**
     * Bitmap shown in the avatar view; both showPhoto overloads recycle it before they decode a
     * new one.
     */
    private Bitmap picBitmap;
    /**
     * Request code used by both the camera and the album intent, so onActivityResult cannot tell
     * them apart and relies on photoUri instead.
     */
    private static final int REQUEST_CODE_IMAGE = 1000;
    private CircleImageView civ_photo_text_img;
    private EditText et_photo_text_name;
    private LinearLayout ll_my_profile_email;
    private ListViewItem clv_setting_myProfile_password;
    ListViewItem clv_setting_myProfile_gender, clv_setting_myProfile_birthday;private ListViewItem clv_setting_myProfile_height;
    private ListViewItem clv_setting_myProfile_weight;
    private LinearLayout ll_setting_myProfile_country;
    private TextView tv_setting_myProfile_submit;
    TextView af_text_country;

    /**
     * genderWheel is built once and reused; countryWheel is rebuilt on each tap so it opens at the
     * current selection.
     */
    private TextWheelPopup genderWheel, countryWheel;
    private BirthdayWheelPopup birthdayWheel;

    private TextView af_text_email;

    public SettingMyProfileUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING_MY_PROFILE;
    }

    @Override
    public void init() {
        // Everything found below is looked up in this inflated layout, so it must be assigned
        // before the findViewById calls.
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_my_profile, null);

        civ_photo_text_img = (CircleImageView) findViewById(R.id.civ_photo_text_img);
        et_photo_text_name = (EditText) findViewById(R.id.et_photo_text_name);
        ll_my_profile_email = (LinearLayout) findViewById(R.id.ll_my_profile_email);
        clv_setting_myProfile_password = (ListViewItem) findViewById(R.id.clv_setting_myProfile_password);
        clv_setting_myProfile_gender = (ListViewItem) findViewById(R.id.clv_setting_myProfile_gender);
        clv_setting_myProfile_birthday = (ListViewItem) findViewById(R.id.clv_setting_myProfile_birthday);
        clv_setting_myProfile_weight = (ListViewItem) findViewById(R.id.clv_setting_myProfile_weight);
        clv_setting_myProfile_height = (ListViewItem) findViewById(R.id.clv_setting_myProfile_height);
        ll_setting_myProfile_country = (LinearLayout) findViewById(R.id.ll_setting_myProfile_country);
        tv_setting_myProfile_submit = (TextView) findViewById(R.id.tv_setting_myProfile_submit);
        af_text_email = (TextView) findViewById(R.id.af_text_email);
        af_text_country = (TextView) findViewById(R.id.af_text_country);

    }

    /**
     * Working copies of the profile: these fields, not SpConfig, are what goSave uploads, and the
     * wheel callbacks edit them in place.
     */
    String currentEmail;
    private String currentName, accountID;
    /**
     * 0 selects imperial display (lbs, feet and inches) and any other value selects metric (kg,
     * cm), as updateWeightView and updateHeightView show.
     */
    int currentUnit;
    /**
     * Unit captured when a weight or height wheel opens, so its callback can detect that the user
     * switched units and convert the other measurement.
     */
    int lastUnit;
    /**
     * Set by onResume from the previous screen's name; they choose the title, submit button,
     * navigation target and whether Bluetooth is required.
     */
    boolean lastIsSettingUI, lastIsRegisterUI;
    private boolean thirdPartyLogin;
    int currentGenderIndex, currentCountry;
    int currentBirthdayYear, currentBirthdayMonth, currentBirthdayDay;
    UnitConverter heightWeightUtil;
    /**
     * Loads every field from SpConfig and refreshes the views; onResume calls it on each
     * qualifying return, so any unsaved wheel edits are replaced by stored values.
     */
    private void initData() {
        heightWeightUtil = UnitConverter.getInstance();
        // The handler is created only on the first run, so repeated resumes reuse one instance
        // that showPhoto(Uri) hands to the background upload.
        if (mHandler == null) {
            mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    DialogHelper.dismissDialogs();
                    // Every message first dismisses open dialogs, including 13, which then opens a
                    // fresh progress dialog.
                    switch (msg.what) {
                        case 11:
                            // On success the temp photo is copied to <account_id>.jpg in external
                            // storage; initData loads that file on later visits.
                            String normalImagePath = DeviceHelper.externalStorageDir.getAbsolutePath() + "/" + SpConfig.getValue("account_id", 1) + ".jpg";
                            DateUtils.copyFile(DeviceHelper.tempPhotoPath, normalImagePath);
                            showPhoto(normalImagePath);
                            Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
                            break;
                        case 12:
                            Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
                            break;

                        case 13:
                            DialogHelper.showProgressDialog(context, context.getString(R.string.s_public_connect));
                            break;
                    }
                }
            };
        }
        // From settings the title bar's save button replaces the bottom submit button; from
        // anywhere else the submit button is shown.
        tv_setting_myProfile_submit.setVisibility(lastIsSettingUI ? View.GONE : View.VISIBLE);
        TitleBar.getInstance().setSaveVisible(lastIsSettingUI);
        // Passing null when not coming from register or login leaves the title to TitleBar.
        TitleBar.getInstance().setCenterTitle(lastIsRegisterUI ? context.getString(R.string.s_register_my_profile) : null);
        // Third-party accounts cannot open the change-email dialog or the password screen (see
        // onClick).
        thirdPartyLogin = (boolean) SpConfig.getValue("third_party_login", 4);
        currentName = (String) SpConfig.getValue("name", 1);


        et_photo_text_name.setVisibility(View.VISIBLE);
        // A stored name equal to the default placeholder is cleared during registration, so the
        // user types a real name instead of keeping it.
        if (currentName.equals(context.getString(R.string.s_register_name_default)) && lastIsRegisterUI) {
            et_photo_text_name.setText("");
        } else {
            et_photo_text_name.setText(currentName);
        }
        currentEmail = (String) SpConfig.getValue("email", 1);
        af_text_email.setText(currentEmail);
        accountID = (String) SpConfig.getValue("account_id", 1);
        // The local avatar file is named after the account id, so with no id there is nothing to
        // load.
        if (!TextUtils.isEmpty(accountID)) {
            File fileNormal = new File(DeviceHelper.externalStorageDir, accountID + ".jpg");
            LogUtil.info(TAG, "file : " + fileNormal.getAbsolutePath());
            if (fileNormal.exists()) {
                showPhoto(fileNormal.getAbsolutePath());
            }
        }
        // Stored gender is used directly as an index into genderOptions.
        currentGenderIndex = (int) SpConfig.getValue("gender", 2);

        clv_setting_myProfile_gender.setTextRightView(true, DeviceHelper.genderOptions[currentGenderIndex]);

        currentBirthdayYear = (int) SpConfig.getValue("birthday_year", 2);
        currentBirthdayMonth = (int) SpConfig.getValue("birthday_month", 2);
        currentBirthdayDay = (int) SpConfig.getValue("birthday_day", 2);
        // Month is stored 1-based, hence month - 1 into shortMonthOptions; e.g. 1990/3/15 shows as
        // "15 " + shortMonthOptions[2] + " 1990".
        clv_setting_myProfile_birthday.setTextRightView(true, "" + currentBirthdayDay + " " + DeviceHelper.shortMonthOptions[currentBirthdayMonth - 1] + " " + currentBirthdayYear);

        // Weight and height are stored in SpConfig in tenths of kg and cm; this branch splits them
        // into whole and tenth parts for the chosen display unit.
        currentUnit = (int) SpConfig.getValue("unit", 2);
        int dbWeight = (int) SpConfig.getValue("weight", 2);
        // Imperial: the tenths value is turned into kg (705 becomes 70.5), converted with the
        // string method, and the float method is used when that returns empty; the result is split
        // as e.g. 155.4 into 155 and 4.
        if (currentUnit == 0) {
            String weight = heightWeightUtil.metricToImperial("" + (float) dbWeight / 10);
            float tmp = TextUtils.isEmpty(weight) ? heightWeightUtil.metricToImperial((float) dbWeight / 10, true) : Float.parseFloat(weight);

            currentWeightInt = (int) (tmp);
            currentWeightDec = (int) (tmp * 10) % 10;
        } else {
            currentWeightInt = dbWeight / 10;
            currentWeightDec = dbWeight % 10;
        }
        updateWeightView();


        // Stored height is tenths of a centimetre, e.g. 1755 is 175.5 cm.
        int dbHeight = (int) SpConfig.getValue("height", 2);
        // Imperial: the whole part of cmToFeet becomes the feet and cmToInches modulo 12 becomes
        // the inches, so inches stay within 0 to 11.
        if (currentUnit == 0) {
            float cm = heightWeightUtil.cmToFeet((float) dbHeight / 10);
            currentHeightInt = (int) cm;
            currentHeightDec = heightWeightUtil.cmToInches((float) dbHeight / 10) % 12;

            // These two checks overwrite the computed inches for the stored value 2400 (240.0 cm)
            // and for a cmToFeet result exactly equal to 7.11.
            if (dbHeight == 2400)
                currentHeightDec = 10;

            if (cm == (float) 7.11)
                currentHeightDec = 11;

        } else {
            // Metric keeps the stored tenths split directly: 1755 becomes 175 and 5.
            currentHeightInt = dbHeight / 10;
            currentHeightDec = dbHeight % 10;
        }
        updateHeightView();

        LogUtil.info(TAG, "wi : " + currentWeightInt + " wd : " + currentWeightDec + " hi : " + currentHeightInt + " hd : " + currentHeightDec);

        String str = (String) SpConfig.getValue("country", 1);
        // Finds the index of the stored country code in localeSortedValues; the keys array at the
        // same index holds the name shown.
        for (int i = 0; i < DeviceHelper.localeSortedValues.length; i++) {
            if (DeviceHelper.localeSortedValues[i].equals(str)) {
                currentCountry = i;
                break;
            }
        }
        currentCountry = (currentCountry >= 0) ? currentCountry : 30;
        af_text_country.setText(DeviceHelper.localeSortedKeys[currentCountry]);
    }

    @Override
    public void setListener() {
        civ_photo_text_img.setOnClickListener(this);
        ll_my_profile_email.setOnClickListener(this);
        clv_setting_myProfile_password.setOnClickListener(this);
        clv_setting_myProfile_gender.setOnClickListener(this);
        clv_setting_myProfile_birthday.setOnClickListener(this);
        clv_setting_myProfile_weight.setOnClickListener(this);
        clv_setting_myProfile_height.setOnClickListener(this);
        ll_setting_myProfile_country.setOnClickListener(this);
        tv_setting_myProfile_submit.setOnClickListener(this);
    }

    private AlertDialog dialog = null;


    /**
     * 申请摄像头权限
     */
    private void requestPermission() {
        // The camera permission is checked before the image-source dialog is shown; if it is
        // missing, the system prompt is raised and onRequestPermissionsResult opens the dialog
        // after a grant.
        int hasCameraPermission = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            proImg();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code is logged but not checked; only the first grant result decides whether
        // the image dialog opens.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("TAG", "requestcode=" + requestCode);
        if (grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            proImg();
        } else {
            Log.e("TAG", "没有权限!");
        }
    }

    @Override
    public void onClick(View view) {
        // The avatar tap needs a network connection, since a chosen photo is uploaded straight
        // away in showPhoto(Uri).
        switch (view.getId()) {
            case R.id.civ_photo_text_img:
                LogUtil.info(TAG, "头像");
                if (HttpRequestManager.getInstance().isNetworkAvailable()) {
                    requestPermission();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.s_public_networkerror), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_my_profile_email:
                // Changing email first asks for the current password; third-party accounts never
                // get that dialog.
                if (!thirdPartyLogin)
                    showDialog();
                break;
            case R.id.clv_setting_myProfile_password:
                LogUtil.info(TAG, "密码");
                // The password screen opens only when coming from settings with a password
                // account; otherwise the tap does nothing.
                if (lastIsSettingUI && !thirdPartyLogin) {
                    UiManager.getInstance().showUI(SettingMPNewPasswordUI.class, bundle);
                }
                break;
            case R.id.clv_setting_myProfile_gender:
                LogUtil.info(TAG, "性别");
                showGenderWheel();
                break;
            case R.id.clv_setting_myProfile_birthday:
                LogUtil.info(TAG, "生日");
                showBirthdayWheel();
                break;
            case R.id.clv_setting_myProfile_weight:
                LogUtil.info(TAG, "体重");
                showWeightWheel();
                break;
            case R.id.clv_setting_myProfile_height:
                LogUtil.info(TAG, "身高");
                showHeightWheel();
                break;
            case R.id.ll_setting_myProfile_country:
                LogUtil.info(TAG, "国家");
                showCountryWheel();
                break;
            case R.id.tv_setting_myProfile_submit:
                LogUtil.info(TAG, "提交");
                // The submit button shares the save path used by the title bar's save button.
                goSave(null, null);
                break;
            default:
        }
    }

    @Override
    public void goBack() {
        // The keyboard is hidden before leaving so it does not stay over the next screen; the
        // target matches the one goSave uses after a successful save.
        closeInputMethod();
        UiManager.getInstance().navigateTo(lastIsRegisterUI ? SettingConnBindUnbindUI.class : (lastIsSettingUI ? SettingUI.class : ActivityUI.class));
    }

    @Override
    public void goSave(TextView textView, TextView textView1) {
        // Validates and uploads the profile; on success it syncs the device when not registering,
        // then navigates to the same screen as goBack.
        closeInputMethod();
        // During registration the profile is saved without a connected pedometer; otherwise saving
        // stops when Bluetooth is not ready.
        if (!lastIsRegisterUI) {
            if (!BluetoothUtil.getInstance().isReady()) {
                Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The name is trimmed before validation, so a name of only spaces counts as empty.
        currentName = et_photo_text_name.getText().toString().trim();
        if (TextUtils.isEmpty(currentName)) {
            Toast.makeText(context, R.string.s_public_no_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // The limit counts encoded bytes, not characters, so multi-byte characters use up the 32
        // faster.
        if (currentName.getBytes().length > 32) {
            Toast.makeText(context, R.string.s_setting_my_profile_username_length_tip, Toast.LENGTH_SHORT).show();
            return;
        }
        String countryAB = DeviceHelper.localeSortedValues[currentCountry];
        // An empty country code at the selected index is replaced with "CH" before uploading.
        countryAB = TextUtils.isEmpty(countryAB) ? "CH" : countryAB;
        AccountManager.getInstance().uploadPersonalInfo(context,
                currentName, currentGenderIndex, currentBirthdayYear, currentBirthdayMonth, currentBirthdayDay, currentWeightInt, currentWeightDec, currentHeightInt, currentHeightDec, currentUnit, countryAB, new NetCallback() {
                    @Override
                    public void onNetFinalResultCallBack(boolean isOkResult) {
                        // A failed upload leaves the screen open with the edited values.
                        if (isOkResult) {
                            if (!lastIsRegisterUI) {
                                // Unit and goals go to the pedometer only for an existing,
                                // connected account; onBluetoothSuccessCallBack stores the unit
                                // once the device confirms.
                                DeviceCommander.getInstance().setUnit(SettingMyProfileUI.this, currentUnit);
                                int gender = (int) SpConfig.getValue("gender", 2);
                                // Goal inputs are read back from SpConfig, not from the screen
                                // fields: age is the current year minus the birth year, and height
                                // is whole cm (1755 gives 175), while weight stays in tenths.
                                int age = Calendar.getInstance().get(Calendar.YEAR) - (int) SpConfig.getValue("birthday_year", 2);
                                int height = (int) SpConfig.getValue("height", 2) / 10;
                                int weight = (int) SpConfig.getValue("weight", 2);
                                DeviceCommander.getInstance().setGoals(SettingMyProfileUI.this, gender, age, height, weight);

                            }
                            UiManager.getInstance().navigateTo(lastIsRegisterUI ? SettingConnBindUnbindUI.class : (lastIsSettingUI ? SettingUI.class : ActivityUI.class));
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        // DeviceHelper.currentDeviceName is compared with these simple class names to learn which
        // screen led here.
        String thisUINameS = SettingUI.class.getSimpleName();
        String thisUINameR = RegisterUI.class.getSimpleName();
        String thisUINameL = LoginUI.class.getSimpleName();
        String changeEmail = SettingChangeEmailUI.class.getSimpleName();
        LogUtil.info(TAG, thisUINameS + " " + thisUINameR + " " + thisUINameL);
        // Data is reloaded only when arriving from settings, register, login or change email;
        // other returns, such as from the password screen, keep the current edits.
        if (DeviceHelper.currentDeviceName.equals(thisUINameS) || DeviceHelper.currentDeviceName.equals(thisUINameR)
                || DeviceHelper.currentDeviceName.equals(thisUINameL) || DeviceHelper.currentDeviceName.equals(changeEmail)) {
            // Login counts as the register flow; coming from change email sets both flags false.
            lastIsSettingUI = DeviceHelper.currentDeviceName.equals(thisUINameS);
            lastIsRegisterUI = DeviceHelper.currentDeviceName.equals(thisUINameR) || DeviceHelper.currentDeviceName.equals(thisUINameL);
            initData();
        }
    }

    /**
     * Set to the temp-file Uri for a camera capture and null for an album pick; onActivityResult
     * uses it to choose the image source.
     */
    Uri photoUri;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, so the current avatar stays.
        if (requestCode == REQUEST_CODE_IMAGE && resultCode == android.app.Activity.RESULT_OK) {
            LogUtil.info(TAG, "data : " + (data != null) + " photoUri : " + (photoUri != null));
            // A camera capture gives no usable data Uri when EXTRA_OUTPUT is set, so the saved
            // photoUri is used; for the album the returned data Uri is used.
            showPhoto(photoUri != null ? photoUri : data.getData());
        }
    }

    /**
     * Shows the camera-or-album chooser; the dialog is built once and then reused on later taps.
     */
    private void proImg() {
        if (dialog == null) {// 选择图片的对话框
            dialog = new AlertDialog.Builder(context)
                    .setItems(new String[]{context.getResources().getString(R.string.s_public_camera), context.getResources().getString(R.string.s_setting_my_profile_album)}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = null;
                            switch (which) {
                                case 0:
                                    // The camera writes straight to DeviceHelper.tempPhotoPath,
                                    // where showPhoto(Uri) expects the final photo to be.
                                    Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                                    photoUri = Uri.fromFile(new File(DeviceHelper.tempPhotoPath));
                                    getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
                                            photoUri);
                                    ((Activity) context).startActivityForResult(getImageByCamera, REQUEST_CODE_IMAGE);
                                    break;
                                case 1:
                                    // Clearing photoUri makes onActivityResult use the picked
                                    // item's Uri instead of a stale camera path.
                                    photoUri = null;
                                    try {
                                        // Falls back to the internal media store if building the
                                        // external-store intent throws; with no intent nothing is
                                        // started.
                                        intent = new Intent("android.intent.action.PICK", android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    } catch (Exception e) {
                                        try {
                                            intent = new Intent("android.intent.action.PICK", android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                                        } catch (Exception e1) {

                                        }
                                    }
                                    if (intent != null) {
                                        intent.setType("image/*");
                                        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_IMAGE);
                                    }
                                    break;
                            }
                        }
                    }).create();
        }
        // Avoids calling show again while the chooser is already on screen.
        if (!dialog.isShowing()) {
            dialog.show();
        }

    }

    /**
     * Height split into whole and decimal parts: feet and inches (0 to 11) in imperial, or cm and
     * tenths in metric.
     */
    int currentHeightInt, currentHeightDec;

    /**
     * Imperial shows e.g. 5'9" plus the ft/in label, and metric shows e.g. 175.5 plus the cm
     * label.
     */
    final void updateHeightView() {
        if (currentUnit == 0) {
            clv_setting_myProfile_height.setTextRightView(true, "" + currentHeightInt + "'" + currentHeightDec + "\" " + context.getString(R.string.s_setting_my_profile_unit_ft_in));
        } else {
            clv_setting_myProfile_height.setTextRightView(true, "" + currentHeightInt + "." + currentHeightDec + " " + context.getString(R.string.s_setting_my_profile_unit_cm));
        }
    }

    /**
     * Weight split into whole units and tenths, in lbs or kg according to currentUnit.
     */
    int currentWeightInt, currentWeightDec;

    /**
     * Both units print whole.tenth, e.g. 155.4 with the lbs label or 70.5 with the kg label.
     */
    final void updateWeightView() {
        if (currentUnit == 0) {
            clv_setting_myProfile_weight.setTextRightView(true, "" + currentWeightInt + "." + currentWeightDec + " " + context.getString(R.string.s_setting_my_profile_unit_lbs));
        } else {
            clv_setting_myProfile_weight.setTextRightView(true, "" + currentWeightInt + "." + currentWeightDec + " " + context.getString(R.string.s_setting_my_profile_unit_kg));
        }
    }

    /**
     * Recreated on each tap so they always open at the current values and unit.
     */
    private HeightPickerPopup heightWheel;
    private WeightWheelPopup weightWheel;

    /**
     * Selecting an entry stores its index as the gender and updates the row at once; nothing is
     * saved until goSave.
     */
    private void showGenderWheel() {
        if (genderWheel == null) {
            genderWheel = new TextWheelPopup(context, DeviceHelper.genderOptions, 8, currentGenderIndex, new TextWheelPopup.OnTextSelectListener() {
                @Override
                public void callBack(int index) {
                    currentGenderIndex = index;
                    clv_setting_myProfile_gender.setTextRightView(true, DeviceHelper.genderOptions[currentGenderIndex]);
                }
            });
        }
        genderWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Any older popup is dismissed and dropped so the new one opens at the current birthday.
     */
    private void showBirthdayWheel() {

        if (birthdayWheel != null) {
            birthdayWheel.dismiss();
            birthdayWheel = null;
        }
        // Wheel positions are zero-based offsets: year from 1900, month and day from 1, e.g. 15
        // Mar 1990 becomes 90, 2, 14.
        int index1 = currentBirthdayYear - 1900;
        int index2 = currentBirthdayMonth - 1;
        int index3 = currentBirthdayDay - 1;
        birthdayWheel = new BirthdayWheelPopup(context, index1, index2, index3, 8, new BirthdayWheelPopup.OnBirthdaySelectedListener() {
            @Override
            public void callBack(int year, int month, int day) {
                int tmYear = year + 1900;
                int tmMonth = month + 1;
                int tmDay = day + 1;
                LogUtil.info(TAG, "year : " + tmYear + " month : " + tmMonth + " day : " + tmDay);
                // Impossible dates such as 31 February show an error toast and leave the stored
                // birthday unchanged.
                if (DateUtils.isValidDate(tmYear, tmMonth, tmDay)) {
                    currentBirthdayYear = tmYear;
                    currentBirthdayMonth = tmMonth;
                    currentBirthdayDay = tmDay;
                    String birthday = currentBirthdayDay + " " + DeviceHelper.shortMonthOptions[currentBirthdayMonth - 1] + " " + currentBirthdayYear;
                    LogUtil.info(TAG, "birthday : " + birthday);
                    clv_setting_myProfile_birthday.setTextRightView(true, birthday);
                } else {
                    Toast.makeText(context, context.getString(R.string.s_setting_my_profile_set_time_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        birthdayWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void showWeightWheel() {
        // Records the unit before the popup opens so the callback can tell whether the user
        // switched units.
        lastUnit = currentUnit;
        if (weightWheel != null) {
            weightWheel.dismiss();
            weightWheel = null;
        }
        // The weight wheel starts at 70 in imperial and 30 in metric, so 70 kg maps to position 40
        // and 150 lbs to 80; the callback adds the same offset back.
        int index1 = currentUnit == 0 ? currentWeightInt - 70 : currentWeightInt - 30;
        int index2 = currentWeightDec;
        int unitIndex = currentUnit;
        weightWheel = new WeightWheelPopup(context, index1, index2, unitIndex, 8, new WeightWheelPopup.OnWeightSelectedListener() {
            @Override
            public void callBack(int index1, int index2, int unit) {
                currentWeightInt = unit == 0 ? index1 + 70 : index1 + 30;
                currentWeightDec = index2;
                currentUnit = unit;
                updateWeightView();
                // When the unit changed here, height is converted to the new unit so both rows
                // stay in one system.
                if (lastUnit != currentUnit) {
                    // The split height is joined as whole plus tenths, e.g. 175 and 5 become
                    // 175.5; this is the metric reading used when switching to imperial.
                    float height = (float) currentHeightInt + (float) currentHeightDec / 10;
                    float heightFinal;
                    if (currentUnit == 0) {
                        heightFinal = heightWeightUtil.cmToFeet(height);
                    } else {
                        heightFinal = heightWeightUtil.feetToCm(currentHeightInt, currentHeightDec);
                    }
                    currentHeightInt = (int) heightFinal;
                    currentHeightDec = (int) (heightFinal * 10) % 10;
                    // For imperial the inches are taken from cmToInches modulo 12 rather than the
                    // tenth digit of the feet value; metric keeps the tenth digit of feetToCm.
                    if (currentUnit == 0) {
                        currentHeightDec = heightWeightUtil.cmToInches(height) % 12;
                    }
                    updateHeightView();
                }
            }
        });
        weightWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }


    private void showHeightWheel() {
        // Same unit-change tracking as the weight wheel, with weight converted when the unit
        // switches.
        lastUnit = currentUnit;
        if (heightWheel != null) {
            heightWheel.dismiss();
            heightWheel = null;
        }
        // The height popup takes the raw whole and decimal parts and unit without any offset, and
        // returns them the same way.
        heightWheel = new HeightPickerPopup(context, currentHeightInt, currentHeightDec, currentUnit, 8, new HeightPickerPopup.OnHeightSelectListener() {
            @Override
            public void callBack(int index1, int index2, int unit) {
                currentHeightInt = index1;
                currentHeightDec = index2;
                currentUnit = unit;
                updateHeightView();
                // Weight is rebuilt as whole plus tenths, e.g. 70 and 5 become 70.5, then
                // converted to the new unit and split again.
                if (lastUnit != currentUnit) {
                    float weight = (float) currentWeightInt + (float) currentWeightDec / 10;
                    LogUtil.info(TAG, "heightWeightUtil : " + (heightWeightUtil != null));
                    String value;
                    if (currentUnit == 0) {
                        value = heightWeightUtil.metricToImperial("" + weight);
                    } else {
                        value = heightWeightUtil.imperialToMetric("" + weight);
                    }
                    // When the string converter returns empty, the float overload gives the value
                    // instead, so parseFloat always gets a converted number.
                    value = TextUtils.isEmpty(value) ? ((currentUnit == 0) ? ("" + heightWeightUtil.metricToImperial(weight, true)) : (heightWeightUtil.imperialToMetric(weight, true) + "")) : value;
                    float weightFinal = Float.parseFloat(value);
                    currentWeightInt = (int) weightFinal;
                    currentWeightDec = (int) (weightFinal * 10) % 10;
                    updateWeightView();
                }
            }
        });
        heightWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void showCountryWheel() {
        // A fresh country wheel each time starts at currentCountry; its key and value arrays share
        // indexes.
        if (countryWheel != null) {
            countryWheel.dismiss();
            countryWheel = null;
        }
        // The selection only changes currentCountry and the label; goSave turns the index into the
        // country code.
        countryWheel = new TextWheelPopup(context, DeviceHelper.localeSortedKeys, 16, currentCountry, new TextWheelPopup.OnTextSelectListener() {
            @Override
            public void callBack(int index) {
                currentCountry = index;
                LogUtil.info(TAG, "---countryAB : " + DeviceHelper.localeSortedValues[index] + " country : " + DeviceHelper.localeSortedKeys[index]);
                af_text_country.setText(DeviceHelper.localeSortedKeys[currentCountry]);
            }
        });
        countryWheel.showAtLocation(UiManager.getInstance().getLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 根据Uri设置显示图片
     *
     * @param uri
     */
    @SuppressWarnings("deprecation")
    private void showPhoto(Uri uri) {
        // Takes the picked or captured image, normalises it into the temp path, shows nothing yet,
        // and starts the upload; a null Uri only shows a failure toast.
        if (uri != null) {
            try {
                // The view is cleared before recycling so it never draws a recycled bitmap.
                if (picBitmap != null) {
                    civ_photo_text_img.setImageBitmap(null);
                    picBitmap.recycle();
                }
                String img_path = "";
                String urid = uri.toString();

                // A content Uri is resolved to a file path through the media store DATA column,
                // reading the first row.
                if (urid.startsWith("content://")) {
                    Cursor cursor = ((Activity) context).managedQuery(uri,
                            new String[]{MediaStore.Images.ImageColumns.DATA},
                            null, null, null);
                    int column_index = 0;
                    if (cursor != null) {
                        column_index = cursor
                                .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                        cursor.moveToFirst();
                        img_path = cursor.getString(column_index);
                    }
                } else if (urid.startsWith("file://")) {
                    img_path = urid.substring(7);
                }
                LogUtil.info(TAG, "选择图片成功,初始路径:" + img_path);
                // An album image lives elsewhere and is copied into the temp path; a camera photo
                // is already there and only has its EXIF date/time updated.
                if (!img_path.equals(DeviceHelper.tempPhotoPath)) {
                    LogUtil.info(TAG, "照片不在路径(" + DeviceHelper.tempPhotoPath + ")下,现在复制过去...!!!");
                    DateUtils.copyFile(img_path, DeviceHelper.tempPhotoPath);
                } else {
                    // An EXIF write failure is only logged, so the photo is still decoded and
                    // uploaded.
                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(img_path);
                        exif.setAttribute(ExifInterface.TAG_DATETIME, DateUtils.formatDate(System.currentTimeMillis(), 21));
                        exif.saveAttributes();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // From here on the temp path is the single source, whatever the original location
                // was.
                img_path = DeviceHelper.tempPhotoPath;
                picBitmap = DateUtils.decodeBitmap(img_path);
                // The decoded bitmap is saved and not put on the avatar view here; the view is
                // updated by handler case 11 from the copied account file.
                DateUtils.saveBitmap(picBitmap);

                LogUtil.info(TAG, "上传图片，最终路径 : " + img_path);
                // Message 13 shows the progress dialog before the background work starts; without
                // a network only a failure toast appears and the temp file stays.
                if (HttpRequestManager.getInstance().isNetworkAvailable()) {
                    mHandler.sendEmptyMessage(13);
                    AccountManager.getInstance().initInBackground(mHandler);
                } else {
                    Toast.makeText(context, context.getString(R.string.s_public_failed), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 根据path设置显示图片
     *
     * @param path
     */
    private void showPhoto(String path) {
        // Loads an image file into the avatar view, used for the saved account photo in initData
        // and after a successful upload.
        if (picBitmap != null)
            picBitmap.recycle();
        picBitmap = DateUtils.decodeBitmap(path);
        civ_photo_text_img.setImageBitmap(picBitmap);
        LogUtil.info(TAG, "图片路径:" + path);
    }

    /**
     * 关闭软盘
     */
    final void closeInputMethod() {
        // Uses the name field's window token, the only text input on this screen.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_photo_text_name.getWindowToken(), 0);
    }

    @Override
    public void onBluetoothSuccessCallBack(Object objData) {
        // Only a success for command type 12 stores the current unit, so the saved unit changes
        // after the device accepts it.
        if (objData instanceof PedometerCommand && ((PedometerCommand) objData).getCmdType() == 12) {
            SpConfig.putValue("unit", currentUnit);
        }
    }

    /**
     * Asks for the current password before email change; invalid input reopens a fresh dialog,
     * while a correct password stores the new token and opens the change-email screen.
     */
    public void showDialog() {
        final ChangeEmailView view = new ChangeEmailView(context, null, null, null);
        DialogHelper.showCustomDialog(context, context.getString(R.string.s_change_email), view, context.getString(R.string.s_ok_capital), context.getString(R.string.s_wheel_cancel), false, new DialogHelper.OkCallback() {
            @Override
            public void onClickOK() {
                // Empty input shows a toast and reopens the dialog, because the dialog closes on
                // OK.
                if (TextUtils.isEmpty(view.getText())) {
                    Toast.makeText(context, R.string.s_login_password_null, Toast.LENGTH_SHORT).show();
                    showDialog();
                } else if (view.getText().length() < 6 || view.getText().length() > 16) {
                    Toast.makeText(context, R.string.s_login_password_length, Toast.LENGTH_SHORT).show();
                    showDialog();
                } else {
                    closeInputMethod();
                    DialogHelper.showProgressDialogRes(context, R.string.s_public_connect);
                    // Authenticates with the stored email and the typed password; the progress
                    // dialog opened here is closed in each result branch.
                    AccountManager.getInstance().authenticate(context, currentEmail, view.getText(), new NetCallback() {
                        @Override
                        public void onNetHttpResultCallBack(int resultCode, String result) {
                            switch (resultCode) {
                                // Result 0 means success: the token from the JSON body is stored
                                // and the change-email screen opens; a JSON error only logs and
                                // stays here.
                                case 0:
                                    LogUtil.info(TAG, "验证成功");
                                    try {
                                        DialogHelper.dismissDialogs();
                                        closeInputMethod();
                                        JSONObject jo = new JSONObject(result);
                                        String tokenStr = jo.getString("token");
                                        LogUtil.info(TAG, "登录token:" + !TextUtils.isEmpty(tokenStr));
                                        if (!TextUtils.isEmpty(tokenStr)) {
                                            // The token is stored with the "Bearer " prefix
                                            // already added.
                                            SpConfig.putValue("token", "Bearer " + tokenStr);
                                        }
                                        UiManager.getInstance().navigateTo(SettingChangeEmailUI.class);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                default:
                                    DialogHelper.dismissDialogs();
                                    closeInputMethod();
                                    // 密码错误
                                    switch (resultCode) {
                                        // 403 and 422 both mean a wrong password and get a dialog;
                                        // any other code gets a general failure toast.
                                        case 403:
                                        case 422:
                                            DialogHelper.showSingleButtonDialog(context, context.getString(R.string.s_password_is_incorerct), context.getString(R.string.s_ok_capital), null);
                                            break;
                                        default:
                                            Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                        }
                    });
                }
            }
        }, new DialogHelper.CancelCallback() {
            @Override
            public void onClickCancel() {

            }
        });
    }

}
