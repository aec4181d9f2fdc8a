/*
 * Holds one app-wide Bluetooth session: it binds the LE service, registers the broadcast receiver
 * and runs device commands one at a time. The head of commandQueue is sent only when serviceBound
 * and ready are true and sending is false. It stays at the head while its reply is reassembled in
 * onDataReceived and matched and parsed in handleParsedData. dispatchResult then removes it, fires
 * its callback and sends the next one. The receiver and service connection write the shared flags
 * directly, and stopService resets all of them, which is why restartService is simply stopService
 * followed by bindAndRegister.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.command.device.ReadSleepTotalCommand;
import cn.torromex.appscomm.pedometer.command.device.ReadSportTotalCommand;
import cn.torromex.appscomm.pedometer.a.a.settings.CommandWrapper;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

/**
 * 提供绑定,连接蓝牙等一系列蓝牙相关的操作
 */
public class BluetoothUtil {

  /**
   * The Class object serves as the log tag, shared with the receiver and the service connection.
   */
  final static Class TAG = BluetoothUtil.class;

  /**
   * Created eagerly; all state below is shared by every caller of getInstance.
   */
  private static BluetoothUtil instance = new BluetoothUtil();

  public static BluetoothUtil getInstance() {
    return instance;
  }

  private BluetoothUtil() {}

  BluetoothLeServiceNew bluetoothService;
  /**
   * The head is the command in flight or the next to send. Apart from clearing, it leaves the
   * queue only through dispatchResult, retryRemainingCommands or the write callback in the
   * receiver.
   */
  LinkedList<PedometerCommand> commandQueue = new LinkedList<>();

  /** true = 蓝牙已经连接 */
  boolean connected = false;
  /** true = 服务和蓝牙已经连接完毕，可以发送接收数据 */
  boolean ready = false;
  /** true = 服务已经绑定 */
  boolean serviceBound = false;
  /** 判断服务是否开启过 */
  private boolean serviceStarted = false;
  /** 连接状态 */
  private boolean connectStatus = false;
  /** true = 正在进行命令的发送 */
  boolean sending = false;
  boolean bindOnly = false; // true = 只启动服务不连接服务
  /**
   * stopService resets this to empty, and getMac refills it from stored config.
   */
  String mac = "";

  private Timer timer = null;

  private Context context = GlobalApp.getInstance();

  final String getMac() {
    // Only a non-empty stored value overwrites the field, so an empty store keeps the current mac.
    String macString = (String) SpConfig.getValue("mac", 1);
    if (!TextUtils.isEmpty(macString)) {
      mac = macString;
    }
    return mac;
  }

  final String getWatchId() {
    String id = (String) SpConfig.getValue("watch_ID", 1);
    return id;
  }

  /**
   * 绑定BluetoothLeService服务，绑定后进行连接
   */
  public void bindService() {

    LogUtil.info(TAG, "BluetoothUtilNew 绑定BluetoothLeServiceEx服务...");
    // With bindOnly false, the service connection starts a device connection once bound.
    bindOnly = false;
    bindAndRegister();
  }

  /**
   * 重启服务
   */
  public void restartService() {
    LogUtil.info(TAG, "重启BluetoothLeServiceEx服务...");
    // stopService clears bindOnly, so a restart always connects after binding, even after
    // startServiceOnly.
    stopService();
    bindAndRegister();
  }

  /**
   * 只绑定BluetoothLeService服务
   */
  public void startServiceOnly() {
    stopService();
    bindOnly = true;
    bindAndRegister();
  }

  /**
   * 取消绑定BluetoothLeServiceEx服务
   */
  public void stopService() {
    LogUtil.info(TAG, "BluetoothUtilNew 服务关闭");
    mac = "";
    connected = false;
    ready = false;
    serviceBound = false;
    sending = false;
    bindOnly = false;
    if (commandQueue.size() > 0) {
      commandQueue.clear();
    }
    // The GATT link is disconnected and closed before the reference is dropped. scanStatus returns
    // to 0, which lets sendNextCommand start a new connection later.
    if (bluetoothService != null) {
      bluetoothService.disconnect(false);
      BluetoothLeServiceNew.scanStatus = 0;
      release();
      bluetoothService = null;
    }

    // Unbind and unregister run only if bindAndRegister did. If unbind throws, unregister is
    // skipped, but serviceStarted is still cleared.
    if (serviceStarted) {
      try {
        context.unbindService(serviceConnection);
        context.unregisterReceiver(broadcastReceiver);
      } catch (Exception e) {
        e.printStackTrace();
      }
      serviceStarted = false;
    }
    if (timer != null) {
      timer.cancel();
      timer = null;
    }

    // Stops the manager that service discovery starts.
    ConnectionManager.getInstance().stop();
  }

  /**
   * 手动disconnect
   */
  public void disconnect() {
    if (bluetoothService != null) {
      bluetoothService.disconnect(false);
    }
  }

  /**
   * 手动关闭
   */
  public void release() {
    if (bluetoothService != null) {
      bluetoothService.close();
    }
  }

  public void connectToMac(String mac) {
    LogUtil.info(TAG, "设置 mac : " + mac + " 并进行连接...!!!");
    this.mac = mac;
    if (bluetoothService != null) {
      // The result is kept in connectStatus, and a true value stops sendNextCommand from issuing
      // further connects.
      connectStatus = bluetoothService.connect(mac);
    }
  }

  /**
   * 注册广播消息和绑定Service
   */
  private void bindAndRegister() {

    LogUtil.info(TAG, "上次BluetoothUtil 服务开启状态 : " + serviceStarted);

    // serviceStarted blocks a second bind and a second receiver registration. It is set before
    // binding, so a repeated call is ignored.
    if (!serviceStarted) {
      serviceStarted = true;

      getMac();

      // 绑定BluetoothLeService
      Intent gattServiceIntent = new Intent(context, BluetoothLeServiceNew.class);
      context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

      // 绑定蓝牙监听广播
      IntentFilter intentFilter = BluetoothLeServiceNew.createIntentFilter();
      intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // 添加蓝牙广播Action
      intentFilter.setPriority(1000);
      // From API 33 the receiver is registered as not exported, so other apps cannot deliver
      // broadcasts to it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        context.registerReceiver(broadcastReceiver, intentFilter);
      }
    }
  }

  void connectDevice(String mac) {
    // Parsed as (no mac and no watch ID) or no service. Note that the argument, not the stored
    // mac, is what gets passed to connect.
    if (TextUtils.isEmpty(getMac()) && TextUtils.isEmpty(getWatchId()) || bluetoothService == null) {
      LogUtil.info(TAG, "mac和watch都为空，不能连接...");
      return;
    }

    connectStatus = bluetoothService.connect(mac);
  }

  public void resetSending() {
    // Clears the in-flight mark, so the next sendNextCommand sends the current head again.
    sending = false;
  }

  public boolean isReady() {
    return ready;
  }

  public void addCommandFirst(PedometerCommand command) {

    // If a command is already in flight, sending is still true and this call sends nothing yet.
    commandQueue.addFirst(command);
    sendNextCommand();
  }

  /**
   * 插入到队列的第二个位置
   */
  public void insertCommand(PedometerCommand command) {

    // Index 1 keeps the in-flight head first; with zero or one entries the command is appended,
    // e.g. [A] becomes [A, B].
    if (commandQueue.size() > 1) {
      commandQueue.add(1, command);
    } else {
      commandQueue.addLast(command);
    }
    sendNextCommand();
  }

  public void addCommandsFirst(List<PedometerCommand> commands) {
    // Despite the name, the commands go after the head when there are at least two entries, and
    // are appended otherwise.
    if (commandQueue.size() > 1) {
      commandQueue.addAll(1, commands);
    } else {
      commandQueue.addAll(commands);
    }
    sendNextCommand();
  }

  public void addCommand(PedometerCommand command) {
    commandQueue.addLast(command);
    sendNextCommand();
  }

  public void addCommands(List<PedometerCommand> commands) {

    commandQueue.addAll(commands);
    sendNextCommand();
  }

  public void clearCommands() {
    if (commandQueue.size() > 0) {
      commandQueue.clear();
    }
  }

  public boolean containsCommand(byte[] data) {
    try {
      // Iterates a snapshot copy and compares packets as hex strings. Any exception gives false.
      LinkedList<PedometerCommand> tempCommandQueue = (LinkedList<PedometerCommand>) commandQueue.clone();
      if (tempCommandQueue.size() > 0) {
        for (PedometerCommand command : tempCommandQueue) {
          if (DateUtils.toHexString(command.getPacket()).equals(DateUtils.toHexString(data))) {
            return true;
          }
        }
      }
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * 发送下一条命令
   */
  final void sendNextCommand() {
    // check service is bound or not
    if (serviceBound) {
      if(!ready) {
        LogUtil.info(TAG, "还不可以发送数据...connStatus : " + connectStatus + " scanStatus : " + BluetoothLeServiceNew.scanStatus);
        // Connects only when no connect call has returned true and no scan is active (scanStatus
        // 0).
        if (!(connectStatus || BluetoothLeServiceNew.scanStatus != 0)) {
          connectDevice("");
        }
      } else {
        // Only one command may be in flight; sending is cleared when its reply has been handled,
        // on a reset, or after service discovery.
        if (sending) {
          LogUtil.error(TAG, "xxxxxxxxxx不能发送数据,具体原因是 : 发送标志(" + sending + ")");
        } else {
          LogUtil.info(TAG, " ");
          LogUtil.info(TAG, "发送数据，命令集合大小为 : " + commandQueue.size());
          if (commandQueue.size() > 0) {
            // The head is sent but left in the queue; sending stays true until dispatchResult, a
            // packet-loss retry, a reset or service discovery clears it.
            sending = true;
            PedometerCommand command = commandQueue.getFirst();
            command.send(bluetoothService);
          } else {
            sending = false;
            // An empty queue tells the current UI that there is nothing more to send.
            if (DeviceHelper.currentUI != null) {
              LogUtil.info(TAG, "告诉当前UI,命令集合里面已经没有数据要发送了...!!!");
              DeviceHelper.currentUI.onSendDataOver();
            }
          }
        }
      }
    } else {
      LogUtil.error(TAG, "还没有连接蓝牙服务,不能发送数据...!!!");
    }
  }

  private void retryRemainingCommands() {
    // When packets are missing and the head reads totals of type 84, 86 or -110, the head is
    // replaced by one command per missing packet index, each built with the old callback, argument
    // 2 and the stored total. addFirst reverses the order: missing [3, 5] gives queue [5, 3, ...].
    // With nothing missing, the head ends as a failure (ret 1).
    byte cmdType = commandQueue.getFirst().getCmdType();
    if (DeviceState.missingPackets.size() > 0) {
      if (cmdType == 84 || cmdType == 86 || cmdType == -110) {
        PedometerCommand oldCommand = commandQueue.removeFirst();
        for (int initPackage : DeviceState.missingPackets) {
          if (cmdType == 84) {
            commandQueue.addFirst(new ReadSportTotalCommand(oldCommand.getCallback(), 2, initPackage, DeviceState.sportTotal));
          } else if (cmdType == 86) {
            commandQueue.addFirst(new ReadSleepTotalCommand(oldCommand.getCallback(), 2, initPackage, DeviceState.sleepTotal));
          } else if(cmdType == -110){
            commandQueue.addFirst(new CommandWrapper(oldCommand.getCallback(), 2, initPackage, DeviceState.heartRateTotal));
          } else {
            break;
          }
        }
      }
    } else {
      dispatchResult(1);
    }
    LogUtil.info(TAG, "数据接收不完整，重新发送命令获取剩余的!!!");
  }

  private boolean isSingleCommand(byte[] bytes) {
    // Bytes 3-4 hold the data length little-endian, and a single frame has exactly six bytes
    // besides the data. For example, 0x02 0x00 matches an 8-byte frame.
    int dataLen = (bytes[3] & 0xFF) + ((bytes[4] & 0xFF) << 8);
    int totalLen = bytes.length - 6;
    if (dataLen != totalLen) {
      LogUtil.info(TAG, "该命令虽然以0x6F开始,0x8F结束,但不是单条命令!!!");
    }
    return dataLen == totalLen;
  }

  private void handlePacketLoss() {
    LogUtil.info(TAG, "传输运动/睡眠/心率/提醒时,有丢包,重新传输");
    // Discards the partial sport, sleep or reminder data for the head's type but keeps the head
    // itself. It then clears sending so that the same head is requested again.
    if (commandQueue != null && commandQueue.size() > 0) {
      byte cmdType = commandQueue.getFirst().getCmdType();
      if (cmdType == 84) {
        if (DeviceState.sportData != null) {
          DeviceState.sportData.clear();
        }
        if (DeviceState.missingPackets != null) {
          DeviceState.missingPackets.clear();
        }
      } else if (cmdType == 86) {
        if (DeviceState.sleepData != null) {
          DeviceState.sleepData.clear();
        }
        if (DeviceState.missingPackets != null) {
          DeviceState.missingPackets.clear();
        }
      } else if (cmdType == -110) {
        if (DeviceState.reminders != null) {
          DeviceState.reminders.clear();
        }
      }
      LogUtil.info(TAG, "接收时发生丢包造成异常，需重新获取!!!");
    }
    sending = false;
    sendNextCommand();
  }

  private byte[] receiveBuffer = null;
  private int bufferPos = 0;
  private int bufferLength = 0;
  /**
   * True from the first fragment of a split frame until the expected byte count is reached or an
   * error occurs.
   */
  private boolean receiving = false;

  /**
   * 接收到数据时调用，一条命令可能分多段返回，需要拼接完整后再解析
   */
  void onDataReceived(byte[] bytes) {
    if (bytes == null || bytes.length == 0) {
      return;
    }
    // Fast path: a whole frame that starts with 0x6F, ends with 0x8F and has a matching length is
    // parsed at once.
    if (bytes[0] == 111 && bytes[bytes.length - 1] == (byte) 0x8F && !receiving && isSingleCommand(bytes)) {
      handleParsedData(bytes);
    } else {
      try {
        if (bytes[0] == 111 && !receiving) {
          bufferPos = 0;
          // Expected size is the data length plus six framing bytes, capped at 140; e.g. 0x20 0x00
          // gives 38. A fragment that overruns the buffer throws and is handled as packet loss.
          bufferLength = (bytes[3] & 0xFF) + ((bytes[4] & 0xFF) << 8) + 6;
          bufferLength = (bufferLength <= 140) ? bufferLength : 140;
          receiveBuffer = new byte[bufferLength];
          System.arraycopy(bytes, 0, receiveBuffer, bufferPos, bytes.length);
          bufferPos += bytes.length;
          receiving = true;
          return;
        } else if (receiving) {
          LogUtil.info(TAG, "指针位置pos : " + bufferPos + " 此条数组长度bytes.len : " + bytes.length + " 总长度totallen : " + bufferLength);
          System.arraycopy(bytes, 0, receiveBuffer, bufferPos, bytes.length);
          bufferPos += bytes.length;
          // Waits for further fragments until exactly the expected count has arrived.
          if (bufferPos == bufferLength) {
            if (bytes[bytes.length - 1] == (byte) 0x8F) {
              handleParsedData(receiveBuffer);
            } else if (commandQueue.getFirst().getCmdType() == -77) { // 该命令返回的数据末尾没有0x8F,补上后再解析
              byte[] temp = new byte[bufferLength + 1];
              temp[bufferLength] = (byte) 0x8F;
              System.arraycopy(receiveBuffer, 0, temp, 0, bufferLength);
              handleParsedData(temp);
            } else {
              // A full buffer without the end byte, for any other command, fails the head with ret
              // -2.
              dispatchResult(-2);
            }
          } else {
            return;
          }
        }
      } catch (ArrayIndexOutOfBoundsException e) {
        handlePacketLoss();
      }
    }
    // Reached after a full frame was handled, a stray fragment was ignored or a fragment
    // overflowed the buffer; resets the reassembly state.
    receiving = false;
    bufferPos = 0;
    bufferLength = 0;
    receiveBuffer = null;
  }

  private void handleParsedData(byte[] bytes) {
    LogUtil.print(TAG, "解析到的数据 : " + DateUtils.toHexString(bytes), 2);
    int ret = -1;
    if (commandQueue.size() > 0) {
      PedometerCommand command = commandQueue.getFirst();
      byte pro = bytes[1];
      byte type = bytes[2];
      // A frame belongs to the head if byte 1 equals its type, or if byte 1 is 0x01 and byte 5
      // equals it. Otherwise ret stays -1 and the head fails.
      if (pro == command.getCmdType() || (pro == 0x01 && bytes[5] == command.getCmdType())) {
        try {
          // Type -128 frames carry len payload bytes from index 5 for parseResponse; type -127
          // frames of exactly 8 bytes carry one status byte at index 6 for handleResult.
          if (type == -128) {
            int len = (bytes[3] & 0xFF) + ((bytes[4] & 0xFF) << 8);
            byte[] dataBytes = new byte[len];
            System.arraycopy(bytes, 5, dataBytes, 0, len);
            ret = command.parseResponse(len, dataBytes);
          } else if (type == -127 && bytes.length == 8) {
            ret = command.handleResult(bytes[6]);
          }
        } catch (ArrayIndexOutOfBoundsException e) {
          handlePacketLoss();
          return;
        }
      }
      LogUtil.info(TAG, "ret : " + ret);

      // ret 3 leaves the head and sending untouched, so later frames are still matched to the same
      // command.
      if (ret == 3) {
        LogUtil.info(TAG, "数据还没有接收完，继续接收数据...");
      } else if (ret == 4) {
        // Captured before the retry: when nothing is missing, retryRemainingCommands has already
        // dispatched and sent the next command, so a resend is done only when packets were
        // missing.
        boolean hasMissing = DeviceState.missingPackets.size() > 0;
        retryRemainingCommands();
        if (hasMissing) {
          sending = false;
          sendNextCommand();
        }
      } else if (ret == 5) {
        // ret 5 keeps the head queued and sends it again.
        sending = false;
        sendNextCommand();
      } else {
        dispatchResult(ret);
      }
    } else {
      LogUtil.info(TAG, "命令集合清空了，但还有命令解析...");
    }
  }

  private void dispatchResult(int ret) {
    // Removes the head and maps ret to its callback: 0 succeeds; -2, -1, 1 and 2 fail; other
    // values call nothing. With an empty queue nothing happens and sending is left as it is.
    if (commandQueue.size() > 0) {
      PedometerCommand command = commandQueue.removeFirst();
      // callback
      BluetoothCallback callback = command.getCallback();
      if (callback != null) {
        switch (ret) {
        case -2:
          // ret = -2 大字节组接收错误
          LogUtil.info(TAG, "大字节数组接收错误,准备回调!!!");
          callback.onBluetoothFailedCallBack(command);
          break;
        case -1:
          // ret = -1 错误 重发
          LogUtil.info(TAG, "错误,重发并准备回调!!!");
          callback.onBluetoothFailedCallBack(command);
          break;
        case 0:
          // ret = 0 成功
          LogUtil.info(TAG, "成功,准备回调!!!");
          callback.onBluetoothSuccessCallBack(command);
          break;
        case 1:
          // ret = 1 失败
          LogUtil.info(TAG, "失败,准备回调!!!");
          callback.onBluetoothFailedCallBack(command);
          break;
        case 2:
          // ret = 2 协议解析错误
          LogUtil.info(TAG, "协议解析错误,准备回调!!!");
          callback.onBluetoothFailedCallBack(command);
          break;
        default:
          break;
        }
      } else {
        LogUtil.info(TAG, "iBluetoothResultCallback 为null,不需要回调");
      }
      sending = false;
      sendNextCommand();
    }
  }

  /**
   * Both are built from this singleton and write its shared fields.
   */
  private final ServiceConnection serviceConnection = new BluetoothServiceConnection(this);
  private final BroadcastReceiver broadcastReceiver = new BluetoothBroadcastReceiver(this);

}
