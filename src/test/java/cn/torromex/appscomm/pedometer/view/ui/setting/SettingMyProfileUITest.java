/*
 * Tests the profile page's traffic with the cloud and the watch: uploading name, gender and birth
 * date after registration, uploading and downloading the avatar, keeping an imperial height,
 * changing the e-mail behind a password check, and sending the unit and profile bytes to a bound
 * watch. Values the app chose itself are read back from SpConfig to build the expected cloud and
 * watch data. That way the tests do not depend on the app's default choices.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingMyProfileUITest extends AppTestSupport {

    /**
     * Registers a fresh account; registration lands on the profile page, where most tests here
     * start.
     */
    private String registerToProfilePage() {
        String email = newEmail();
        register(email, "secret1");
        awaitPage(SettingMyProfileUI.class);
        return email;
    }

    @Test
    public void theProfileGoesToTheCloud() throws Exception {
        String email = registerToProfilePage();
        type(R.id.et_photo_text_name, "Ann Lee");
        click(R.id.tv_setting_myProfile_submit);
        awaitPage(SettingConnBindUnbindUI.class);
        JSONObject profile = cloud.account(email).profile;
        assertEquals("Ann Lee", profile.getString("nickname"));
        // Gender 0 is expected as MALE and any other value as FEMALE. The birth date is expected
        // as year-month-day joined without zero padding, for example 1990-4-1.
        assertEquals((int) SpConfig.getValue("gender", 2) == 0 ? "MALE" : "FEMALE", profile.getString("gender"));
        assertEquals(SpConfig.getValue("birthday_year", 2) + "-" + SpConfig.getValue("birthday_month", 2) + "-"
                + SpConfig.getValue("birthday_day", 2), profile.getString("dateOfBirth"));
    }

    @Test
    public void aNewPhotoIsUploaded() throws Exception {
        String email = registerToProfilePage();
        shadowOf(GlobalApp.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.civ_photo_text_img);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // camera
        // The camera result carries no data, so the photo is written to the app's temporary path
        // before the result is delivered. The bytes uploaded must equal that file's bytes.
        File photo = new File(DeviceHelper.tempPhotoPath);
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera intent is taken from the activity's started-for-result queue and answered
        // with RESULT_OK.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        await(() -> string(R.string.s_public_successful).equals(toast()));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), cloud.account(email).avatar);
    }

    @Test
    public void thePhotoComesBackAfterLogIn() throws Exception {
        String email = newEmail();
        String id = cloud.addAccount(email, "secret1");
        cloud.account(email).profile = new JSONObject("{\"nickname\":\"Ann\",\"gender\":\"FEMALE\",\"country\":\"DE\","
                + "\"dateOfBirth\":\"1990-4-1\",\"height\":\"170.0\",\"heightUnit\":\"METRIC\",\"weight\":\"60.0\"}");
        cloud.account(email).avatar = new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // After log-in, the avatar is expected byte for byte in the external storage directory,
        // named by the account id plus .jpg.
        File avatar = new File(DeviceHelper.externalStorageDir, id + ".jpg");
        logIn(email, "secret1");
        await(avatar::exists);
        assertArrayEquals(cloud.account(email).avatar, Files.readAllBytes(avatar.toPath()));
        assertEquals("Ann", SpConfig.getValue("name", 1));
    }

    @Test
    public void anImperialHeightKeepsItsTenInches() throws Exception {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        cloud.account(email).profile = new JSONObject("{\"nickname\":\"Ann\",\"gender\":\"FEMALE\",\"country\":\"DE\","
                + "\"dateOfBirth\":\"1990-4-1\",\"height\":\"70\",\"heightUnit\":\"IMPERIAL\",\"weight\":\"150.0\"}");
        logIn(email, "secret1");
        await(() -> "Ann".equals(SpConfig.getValue("name", 1)));
        assertEquals(1778, (int) SpConfig.getValue("height", 2), 1);   // 5 ft 10 in is 177.8 cm
        boundWatch("TorroMex3");
        linkOnDashboard();                                              // saving needs the watch
        show(SettingUI.class);
        shadowOf(GlobalApp.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.clv_setting_myProfile);
        awaitPage(SettingMyProfileUI.class);
        assertEquals("5'10\" " + string(R.string.s_setting_my_profile_unit_ft_in),
                ((ListViewItem) view(R.id.clv_setting_myProfile_height)).getTextRightValue());
        click(R.id.tv_setting_myProfile_submit);
        awaitPage(SettingUI.class);
        // Submitting sends the height back as the same 70 inches, and the stored 1778 stays within
        // 1.
        assertEquals("70", cloud.account(email).profile.getString("height"));
        assertEquals(1778, (int) SpConfig.getValue("height", 2), 1);
    }

    @Test
    public void theEmailIsChangedAfterThePasswordIsChecked() {
        String email = registerToProfilePage();
        String changed = newEmail();
        click(R.id.ll_my_profile_email);
        enterInDialog("secret2");                       // wrong password
        await(() -> string(R.string.s_password_is_incorerct).equals(dialogTitle()));
        // Closing the wrong-password dialog leaves the profile page open for a second try.
        pressDialogButton(true);

        click(R.id.ll_my_profile_email);
        enterInDialog("secret1");
        awaitPage(SettingChangeEmailUI.class);
        type(R.id.et_new_email, changed);
        click(R.id.tv_title_right_save);
        awaitPage(SettingMyProfileUI.class);
        assertEquals(string(R.string.s_email_has_been_updated), dialogTitle());
        assertEquals(changed, SpConfig.getValue("email", 1));
        // The cloud account is now found under the new e-mail and keeps the id the app stored at
        // registration.
        assertEquals(changed, cloud.account(changed).email);
        assertTrue(cloud.account(changed).id.equals(SpConfig.getValue("account_id", 1)));
    }

    @Test
    public void theUnitAndTheProfileGoToTheBoundWatch() {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        logIn(email, "secret1");
        StandInWatch watch = boundWatch("TorroMex3");
        linkOnDashboard();
        await(() -> watch.unit == 1);                                   // imperial, as stored
        show(SettingUI.class);
        shadowOf(GlobalApp.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.clv_setting_myProfile);
        awaitPage(SettingMyProfileUI.class);

        // The weight popup's wheels are reached by numeric ids. Choosing kg, 80 and .5 gives 80.5
        // kg, stored as 805.
        click(R.id.clv_setting_myProfile_weight);
        View wheels = shadowOf(GlobalApp.getInstance()).getLatestPopupWindow().getContentView();
        turnWheel(wheels.findViewById(3), 1);          // the popup numbers its wheels: 3 unit (kg)
        turnWheel(wheels.findViewById(1), 50);         // 1 whole (80)
        turnWheel(wheels.findViewById(2), 5);          // 2 tenths (.5)
        wheels.findViewById(R.id.WeightWheelSave).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));    // the popup saves a moment later
        click(R.id.tv_setting_myProfile_submit);
        awaitPage(SettingUI.class);
        // The watch's unit becoming 0 and its weight byte becoming non-zero show that the profile
        // write has landed.
        await(() -> watch.unit == 0 && watch.profile[3] != 0);
        assertEquals(805, (int) SpConfig.getValue("weight", 2));
        // Expected profile bytes are gender, then age as this year minus the birth year, then
        // height in whole centimetres (1778 / 10 = 177). Weight follows low byte first: 805 is
        // 0x0325, so the bytes are 0x25 then 0x03.
        int age = Calendar.getInstance().get(Calendar.YEAR) - (int) SpConfig.getValue("birthday_year", 2);
        int height = (int) SpConfig.getValue("height", 2) / 10;
        assertArrayEquals(new byte[]{(byte) (int) SpConfig.getValue("gender", 2), (byte) age, (byte) height, (byte) 805, (byte) (805 >> 8)},
                watch.profile);
        assertEquals(1, (int) SpConfig.getValue("unit", 2));
    }
}
