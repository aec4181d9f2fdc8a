package cn.torromex.appscomm.pedometer.account;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.IOException;

import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.stubs.StandInCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HttpRequestManagerTest {

    private static StandInCloud cloud;

    @Before
    public void pointAtTheStandInCloud() throws IOException {
        if (cloud == null) {
            cloud = StandInCloud.start();
        }
        System.setProperty("pedometer.cloud", cloud.url());
    }

    /** Sends one request and returns the code and body handed to the callback. */
    private static Object[] send(String url, JSONObject json, String method, int type) {
        Object[] answer = new Object[2];
        HttpRequestManager.getInstance().sendRequest(url, json, method, type, new NetCallback() {
            @Override
            public void onNetHttpResultCallBack(int code, String body) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                answer[0] = code;
                answer[1] = body;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return answer;
    }

    @Test
    public void errorAnswersReachTheCallbackWithTheCodeOfTheirBody() throws Exception {
        cloud.addAccount("taken@mail.example", "secret1");
        JSONObject taken = new JSONObject().put("password", "secret1")
                .put("account_detail", new JSONObject().put("email", "taken@mail.example"));
        assertEquals(409, send("https://prod-api.example/v1/account/jwt", taken, "POST", 100)[0]);
        JSONObject wrong = new JSONObject().put("email", "taken@mail.example").put("password", "secret2");
        assertEquals(403, send("https://prod-api.example/v1/account/auth", wrong, "POST", 100)[0]);
        assertEquals(404, send("https://prod-api.example/v1/account/password/reset/nobody@mail.example", null, "GET", 100)[0]);
    }

    @Test
    public void anExpiredTokenIsRenewedByLoggingInAgain() {
        cloud.addAccount("renew@mail.example", "secret1");
        SpConfig.putValue("email", "renew@mail.example");
        SpConfig.putValue("password", "secret1");
        SpConfig.putValue("token", "Bearer expired");
        Object[] answer = send("https://prod-api.example/v1/data/personal", null, "GET", 101);
        assertEquals(-1, answer[0]);
        long end = System.currentTimeMillis() + 10000;
        while ("Bearer expired".equals(SpConfig.getValue("token", 1)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertNotEquals("Bearer expired", SpConfig.getValue("token", 1));
        assertEquals(0, send("https://prod-api.example/v1/data/personal", null, "GET", 101)[0]);
        assertTrue(((String) SpConfig.getValue("account_id", 1)).length() > 0);
    }
}
