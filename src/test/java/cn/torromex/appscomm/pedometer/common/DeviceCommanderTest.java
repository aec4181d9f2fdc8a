/*
 * Checks that each settings setter on the shared DeviceCommander queues the frame the watch
 * expects in BluetoothUtil's command list. It then checks that feeding the matching read reply to
 * the read command's parseResponse sets the DeviceState field that the setter's screen shows. The
 * queued helper rebuilds an expected frame byte by byte and asks BluetoothUtil whether exactly
 * that array is queued. Each test therefore clears the queue before every setter, then probes
 * every possible bit or record number to find the one the setter used. setUp stores the device
 * type in SpConfig and empties the queue before every test.
 */
package cn.torromex.appscomm.pedometer.common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import cn.torromex.appscomm.pedometer.a.a.settings.FlagsCommand;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.command.device.QueryActivitySummaryCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The settings screens' writes as the watch reads them back: what a setter puts in its frame
 * must come back, in the watch's read reply, in the field the same screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommanderTest {

    /**
     * getInstance() hands every test the same object, so only the command queue is reset between
     * tests, not the commander itself.
     */
    private final DeviceCommander dc = DeviceCommander.getInstance();

    @Before
    public void setUp() {
        SpConfig.putValue("device_type", "TorroMex3");
        BluetoothUtil.getInstance().clearCommands();
    }

    /**
     * The frame is data.length + 6 bytes: 0x6F, the command, 0x71, the data length, a zero left at
     * index 4, the data from index 5, and 0x8F last. For example, queued(0x90, 1, 3, 1) looks for
     * 6F 90 71 03 00 01 03 01 8F. Each int is cast to byte, so only its low 8 bits count.
     */
    private static boolean queued(int cmd, int... data) {
        byte[] packet = new byte[data.length + 6];
        packet[0] = 0x6F;
        packet[1] = (byte) cmd;
        packet[2] = 0x71;
        packet[3] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            packet[5 + i] = (byte) data[i];
        }
        packet[packet.length - 1] = (byte) 0x8F;
        return BluetoothUtil.getInstance().containsCommand(packet);
    }

    /** Each switch turned on sets one bit; the 0x90 read with that bit alone turns on its own field only. */
    @Test
    public void eachSwitchSetterSetsTheBitItsScreenReadsBack() {
        // Setter i must turn on fields[i] and no other field, so this list and the fields array
        // below must stay in the same order when an entry is added.
        List<Consumer<Boolean>> setters = List.of(
                on -> dc.setReminderA(null, on),        // call
                on -> dc.setReminderB(null, on),        // missed call
                on -> dc.setReminderC(null, on),        // SMS
                on -> dc.setReminderD(null, on),        // e-mail
                on -> dc.setReminderE(null, on),        // social
                on -> dc.setReminderF(null, on),        // calendar
                on -> dc.setReminderG(null, on),        // anti-lost
                on -> dc.setReminderH(null, on),        // preset sleep
                on -> dc.setExtraReminder(null, on));   // raise to wake
        BooleanSupplier[] fields = {
                () -> DeviceState.pushCall, () -> DeviceState.pushMissedCall, () -> DeviceState.pushSms,
                () -> DeviceState.pushEmail, () -> DeviceState.pushSocial, () -> DeviceState.pushCalendar,
                () -> DeviceState.pushAnti, () -> DeviceState.presetSleepSwitch, () -> DeviceState.raiseWakeSwitch,
        };
        for (int i = 0; i < setters.size(); i++) {
            // Clearing before each setter keeps a frame from the previous setter from matching
            // this setter's probe.
            BluetoothUtil.getInstance().clearCommands();
            setters.get(i).accept(true);
            // bit stays -1 when no 0x90 frame with data [1, b, 1] is queued for any b from 0 to
            // 15; if several matched, the highest one found would win.
            int bit = -1;
            for (int b = 0; b < 16; b++) {
                if (queued(0x90, 1, b, 1)) {
                    bit = b;
                }
            }
            assertTrue("switch " + i + " sends no 0x90 write", bit >= 0);

            // The mask goes into the two reply bytes low byte first: bit 10 gives 1024 and the
            // reply {0, 4}. The test expects parseResponse to return 0 for this 2-byte reply.
            int mask = 1 << bit;
            assertEquals(0, new FlagsCommand(null, 1, 0).parseResponse(2, new byte[]{(byte) mask, (byte) (mask >> 8)}));
            // Every field is checked, not only the expected one: the reply carries a single bit,
            // so a field other than fields[i] reading true means two switches share a bit.
            for (int j = 0; j < fields.length; j++) {
                assertEquals("switch " + i + " (bit " + bit + ") read back into field " + j, i == j, fields[j].getAsBoolean());
            }
        }
    }

    /** Each goal goes out as [type][value LE2][1]; the 0x50 read with record [type] set gives back that goal. */
    @Test
    public void eachGoalSetterIsReadBackAsTheSameGoal() {
        int[] values = {30000, 350, 12, 8};   // steps, calories, distance, sleep: as GoalUI sends them
        List<Consumer<Integer>> setters = List.of(
                v -> dc.setActivityValueInHundreds(null, v),   // step goal
                v -> dc.setActivityValueTypeOne(null, v),      // calorie goal
                v -> dc.setActivityValueTypeTwo(null, v),      // distance goal
                v -> dc.setActivityValueTypeThree(null, v));   // sleep goal
        IntSupplier[] fields = {
                () -> DeviceState.goalStep, () -> DeviceState.goalCalories,
                () -> DeviceState.goalDistance, () -> DeviceState.goalSleep,
        };
        for (int i = 0; i < setters.size(); i++) {
            BluetoothUtil.getInstance().clearCommands();
            setters.get(i).accept(values[i]);
            // The step goal goes out in hundreds, so 30000 is sent as 300 while the other goals go
            // as they are. Because the read-back is compared with values[i], goalStep must come
            // back as 30000 from a reply holding 300.
            int sent = i == 0 ? values[i] / 100 : values[i];
            int type = -1;
            // Tries record types 0 to 3 with the value low byte first and a trailing 1. For steps,
            // 300 gives the data [t, 44, 1, 1], since 300 = 1 * 256 + 44.
            for (int t = 0; t < 4; t++) {
                if (queued(0x50, t, sent & 0xFF, sent >> 8, 1)) {
                    type = t;
                }
            }
            assertTrue("goal " + i + " sends no [type][value LE2][1] frame", type >= 0);

            // The 12-byte reply holds four 3-byte records, with record t starting at t * 3 and its
            // value low byte first. The third byte of each record and the other three records stay
            // zero.
            byte[] reply = new byte[12];
            reply[type * 3] = (byte) sent;
            reply[type * 3 + 1] = (byte) (sent >> 8);
            assertEquals(0, new QueryActivitySummaryCommand(null, 1, 0).parseResponse(12, reply));
            assertEquals("goal " + i + " read back", values[i], fields[i].getAsInt());
        }
    }
}
