/*
 * Bound and started service that reads sport, sleep and heart-rate records from the pedometer,
 * stores them through the DAOs and then erases them on the device. startSync resets all state,
 * arms a 60 s timeout and queues a count query. onBluetoothSuccessCallBack then runs a chain keyed
 * on command type: counts, then set-time plus read commands, then an AsyncTask save, then a delete
 * command, then clearing that category's flags. Heart rate runs delete before save instead. The
 * Syncing and Deleting flags are shared by the callbacks and tasks, and finishIfAllSynced and
 * finishIfAllDeleted read them to post message 2 or 3 to handler.
 */
package cn.torromex.appscomm.pedometer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceState;
import cn.torromex.appscomm.pedometer.bluetooth.PedometerCommand;
import cn.torromex.appscomm.pedometer.a.a.query.SetSyncTimeCommand;
import cn.torromex.appscomm.pedometer.command.device.DeleteHeartRateDataCommand;
import cn.torromex.appscomm.pedometer.command.device.DeleteSleepDataCommand;
import cn.torromex.appscomm.pedometer.command.device.DeleteSportDataCommand;
import cn.torromex.appscomm.pedometer.command.device.QueryHeartRateCountCommand;
import cn.torromex.appscomm.pedometer.command.device.QuerySportSleepCountCommand;
import cn.torromex.appscomm.pedometer.command.device.ReadHeartRateTotalCommand;
import cn.torromex.appscomm.pedometer.command.device.ReadSleepTotalCommand;
import cn.torromex.appscomm.pedometer.command.device.ReadSportTotalCommand;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.database.HeartRateDao;
import cn.torromex.appscomm.pedometer.database.SleepDao;
import cn.torromex.appscomm.pedometer.database.SportCacheDao;
import cn.torromex.appscomm.pedometer.model.HeartRateData;
import cn.torromex.appscomm.pedometer.model.SleepData;
import cn.torromex.appscomm.pedometer.model.SportCacheData;
import cn.torromex.appscomm.pedometer.net.BluetoothCallback;
import cn.torromex.appscomm.pedometer.net.SyncListener;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SynBluetoothDataNewService extends Service implements BluetoothCallback{
    static final Class TAG = SynBluetoothDataNewService.class;
    /**
     * Rebuilt on every type-82 reply: the set-time command, then one read command for each
     * category whose device total is positive. It is handed to BluetoothUtil to run ahead of
     * commands already queued.
     */
    private LinkedList<PedometerCommand> pendingCommands = new LinkedList<PedometerCommand>();

    private SportCacheDao sportDao;
    private SleepDao sleepDao;
    private HeartRateDao  heartRateDao;

    long startTime = 0;

    /**
     * Flags are set in pairs, only for categories with a positive device total. A Syncing flag is
     * cleared only when that category is fully saved and deleted. A Deleting flag is cleared on
     * delete success or delete failure, so the two flags differ exactly when a delete failed.
     */
    private boolean sportSyncing = false;
    private boolean sleepSyncing = false;
    private boolean heartRateSyncing = false;
    private boolean sportDeleting = false;
    private boolean sleepDeleting = false;
    private boolean heartRateDeleting = false;

    private boolean syncDone=false;
    /**
     * Row ids returned by the DAO inserts; the delete-failure callbacks use them to remove the
     * rows just stored.
     */
    private List<Long> sportIds;
    private List<Long> sleepIds;
    private List<Long> heartRateIds;

    boolean unused = false;

    /**
     * totalSteps, totalDistance and totalCalories add up across every type-84 reply and reset only
     * in startSync. timeStamps is restarted for each reply.
     */
    String timeStamps = "";
    int totalSteps = 0;
    private int totalDistance = 0;
    private int totalCalories = 0;

    SyncListener callback;

    public void setCallback(SyncListener callback) {
        this.callback = callback;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        registerTimeTickReceiver();
    }

    @Override
    public void onDestroy() {
        LogUtil.info(TAG,"同步服务销毁...");
        // Drops a pending 60 s timeout so it cannot fire after the service is gone.
        if(handler != null){
            handler.removeCallbacks(syncTimeoutTask);
        }
        callback = null;
        // Paired with startSync, which sets ready to true.
        DeviceHelper.ready = false;
        if(timeTickReceiver != null){
            try{
                unregisterReceiver(timeTickReceiver);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public SynBluetoothDataNewService getService() {
            return SynBluetoothDataNewService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request begins a fresh sync, even while the service is already running.
        startSync();
        return super.onStartCommand(intent, flags, startId);
    }

    private void registerTimeTickReceiver() {
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(this.timeTickReceiver, localIntentFilter);
    }

    /**
     * Field initialisers run when the service object is built, before onCreate, so this receiver
     * already exists when registerTimeTickReceiver registers it.
     */
    private final BroadcastReceiver timeTickReceiver = new TimeTickReceiver(this);

    void broadcastAction(String paramString) {
        Intent localIntent = new Intent(paramString);
        sendBroadcast(localIntent);
    }

    public void startSync() {
        DeviceHelper.ready = true;
        sportDao = SportCacheDao.getInstance();
        sleepDao = SleepDao.getInstance();
        heartRateDao = HeartRateDao.getInstance();

        // The matching removal is in onDestroy; the timeout runnable and handler are the objects
        // declared below.
        handler.postDelayed(syncTimeoutTask, 60000L);
        startTime = System.currentTimeMillis();
        LogUtil.info(TAG,"准备同步...");
        sportSyncing = false;
        sleepSyncing = false;
        heartRateSyncing = false;
        sportDeleting = false;
        sleepDeleting = false;
        heartRateDeleting = false;
        sportIds=null;
        sleepIds=null;
        heartRateIds=null;
        syncDone=false;
        totalSteps = 0;
        totalDistance = 0;
        totalCalories = 0;

        // The heart-rate model first asks for the heart-rate count; its type-89 reply then queues
        // the sport/sleep count query. Other models go straight to the sport/sleep count query.
        PedometerCommand command;
        if(DeviceHelper.isTorroMex3HR()){
            command = new QueryHeartRateCountCommand(this, 1, 0);
        }else{
            command = new QuerySportSleepCountCommand(this, 1, 0);
        }
        // Matched by packet bytes. If an identical query is already queued, nothing new is added,
        // but the counters and flags above have still been reset.
        if(!BluetoothUtil.getInstance().containsCommand(command.getPacket())){
            BluetoothUtil.getInstance().insertCommand(command);
        }else{
            LogUtil.info(TAG,"命令缓存中已经有同步命令了，此处不再进行同步操作");
        }
    }

    Runnable syncTimeoutTask = new SyncTimeoutRunnable(this);

    // message 2: sync finished, message 3: sync finished but deleting device data failed
    Handler handler = new SyncResultHandler(this);


    /**
     * Example: sport and sleep both read. Sleep's delete fails first; finishIfAllDeleted does
     * nothing because sportDeleting is still true. Sport's delete then succeeds and clears both
     * sport flags. Here sleepSyncing is still true, so this falls to the else branch, finds every
     * Deleting flag false, and ends with message 3. If every category succeeds, all Syncing flags
     * are false and message 2 is posted.
     */
    private void finishIfAllSynced(){
        if(!sportSyncing && !sleepSyncing && !heartRateSyncing){
                LogUtil.info(TAG, "同步:完成,并且保存数据到数据库并删除完成...");
                syncDone = true;
                handler.sendEmptyMessage(2);
        }else if(!sportDeleting && !sleepDeleting && !heartRateDeleting){
            finishIfAllDeleted();
        }
    }

    /**
     * Reached from delete failures directly, or from finishIfAllSynced once every delete has
     * answered but some category did not finish cleanly.
     */
    private void finishIfAllDeleted(){
        if(!sportDeleting && !sleepDeleting && !heartRateDeleting){
            LogUtil.error(TAG, "同步:完成,但删除数据失败...");
            syncDone = true;
            handler.sendEmptyMessage(3);
        }
    }
    @Override
    public void onBluetoothSuccessCallBack(Object object) {
        if (object instanceof PedometerCommand) {
            byte cmd_type = ((PedometerCommand) object).getCmdType();
            // Type 89 only chains into the sport/sleep count query, so the type-82 reply below
            // still builds the read list.
            if (cmd_type == 89) {
                BluetoothUtil.getInstance().insertCommand(new QuerySportSleepCountCommand(SynBluetoothDataNewService.this, 1, 0));
            }else if (cmd_type == 82) {
                LogUtil.info(TAG, "同步:获取总数完成 运动(" + DeviceState.sportTotal + ") 睡眠(" + DeviceState.sleepTotal + ") 心率(" + DeviceState.heartRateTotal + ")");
                // Clearing first keeps a second type-82 reply from queuing the previous round's
                // commands again.
                pendingCommands.clear();
                Calendar cal = Calendar.getInstance();
                int yy = cal.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, so March comes back as 2 and is sent as 3.
                int mm = cal.get(Calendar.MONTH) + 1;
                int dd = cal.get(Calendar.DAY_OF_MONTH);
                int hh = cal.get(Calendar.HOUR_OF_DAY);
                int MM = cal.get(Calendar.MINUTE);
                int ss = cal.get(Calendar.SECOND);
                pendingCommands.addLast(new SetSyncTimeCommand(this, 0x07, yy, mm, dd, hh, MM, ss));
                if (DeviceState.heartRateTotal > 0) {
                    heartRateSyncing = true;
                    heartRateDeleting = true;
                    pendingCommands.addLast(new ReadHeartRateTotalCommand(this, 0x02, 0, DeviceState.heartRateTotal));
                }
                if (DeviceState.sportTotal > 0) {
                    sportSyncing = true;
                    sportDeleting = true;
                    pendingCommands.addLast(new ReadSportTotalCommand(this, 0x02, 0, DeviceState.sportTotal));
                }
                if (DeviceState.sleepTotal > 0) {
                    sleepSyncing = true;
                    sleepDeleting = true;
                    pendingCommands.addLast(new ReadSleepTotalCommand(this, 0x02, 0, DeviceState.sleepTotal));
                }
                BluetoothUtil.getInstance().addCommandsFirst(pendingCommands);
            } else if (cmd_type == 84) {

                if (DeviceState.sportData != null && DeviceState.sportData.size() > 0) {

                    timeStamps = "";
                    // Example: two records of 100 and 250 steps add 350 to totalSteps. timeStamps
                    // becomes both timestamps, each followed by a space.
                    for (SportCacheData data : DeviceState.sportData) {
                        totalSteps += data.steps;
                        totalDistance += data.distance;
                        totalCalories += data.calories;
                        timeStamps += data.timestamp + " ";
                    }

                    LogUtil.info(TAG, "同步:获取运动数据完成(步数:" + totalSteps + " 距离:" + totalDistance + " 卡路里:" + totalCalories + " 时间戳:" + timeStamps + ")" + ",准备保存到数据库");

                    // The insert runs off the main thread; SportSaveTask.onPostExecute then queues
                    // the sport delete command.
                    new SportSaveTask().execute(DeviceState.sportData);
                }
            } else if (cmd_type == 83) {
                LogUtil.info(TAG, "同步:删除运动数据完成 ");
                // A successful sport delete zeroes the device total, clears pendingDelete and both
                // sport flags, then checks whether the whole sync is done.
                DeviceState.sportTotal = 0;
                if(DeviceState.pendingDelete != null)
                    DeviceState.pendingDelete.clear();
                sportSyncing = false;
                sportDeleting = false;
                finishIfAllSynced();
            } else if (cmd_type == 86) {
                LogUtil.info(TAG, "同步:获取睡眠数据完成,准备保存到数据库");
                // With no sleep records, no save or delete is issued, so the sleep flags stay set.
                if (DeviceState.sleepData != null && DeviceState.sleepData.size() > 0) {
                    new SleepSaveTask().execute(DeviceState.sleepData);
                }
            } else if (cmd_type == 85) {
                LogUtil.info(TAG, "同步:删除睡眠数据完成");
                // Same completion steps as the sport delete above, applied to sleep.
                DeviceState.sleepTotal = 0;
                if(DeviceState.pendingDelete != null)
                    DeviceState.pendingDelete.clear();
                sleepSyncing = false;
                sleepDeleting = false;
                finishIfAllSynced();
            } else if (cmd_type == 91) {
                // Heart rate is deleted from the device before it is saved. With no records, no
                // delete is queued and the heart-rate flags stay set.
                LogUtil.info(TAG, "同步:获取心率数据完成,准备发送删除心率数据命令");
                if (DeviceState.heartRateData != null && DeviceState.heartRateData.size() > 0) {
                    BluetoothUtil.getInstance().insertCommand(new DeleteHeartRateDataCommand(SynBluetoothDataNewService.this, 1, 0));
                }
            } else if (cmd_type == 90) {
                LogUtil.info(TAG, "同步:删除心率数据完成");
                // The save task's onPostExecute clears the heart-rate flags and checks for
                // completion.
                new HeartRateSaveTask().execute(DeviceState.heartRateData);
            } else if(cmd_type == 4) {
                // With all device totals zero, no flags were set, so this reply alone posts
                // message 2. Otherwise the else branch finds Deleting flags still true and does
                // nothing.
                LogUtil.info(TAG, "同步:设置时间成功");
                finishIfAllSynced();
            }
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object object) {
        if (object instanceof PedometerCommand) {
            byte cmd_type = ((PedometerCommand) object).getCmdType();
            // The records stay on the device after a failed delete, so the rows stored this round
            // are removed locally. sportSyncing stays true, which sends completion through
            // finishIfAllDeleted and message 3.
            if (cmd_type == 83) {
                totalSteps = 0;
                LogUtil.ignore("同步:删除运动失败 总步数:" + DeviceHelper.scanCount);
                LogUtil.error(TAG, "同步:删除运动数据失败,把本次同步的运动数据删除");
                if(sportIds != null && sportIds.size() > 0)
                        SportCacheDao.getInstance().deleteByIds(sportIds);
                sportDeleting = false;
                finishIfAllDeleted();
            }else if(cmd_type == 85) {
                // Same rollback as the sport case, using the ids from the sleep insert.
                LogUtil.error(TAG, "同步:删除睡眠数据失败,把本地同步的睡眠数据删除");
                if(sleepIds != null &&sleepIds.size() > 0)
                    SleepDao.getInstance().deleteByIds(sleepIds);
                sleepDeleting = false;
                finishIfAllDeleted();
            }else if(cmd_type == 90){
                // Heart rate is saved only after a successful delete, so on failure the read
                // records are simply dropped from DeviceState. heartRateSyncing stays true.
                LogUtil.error(TAG, "同步:删除心率数据失败,不保存心率数据");
                DeviceState.heartRateData.clear();
                DeviceState.heartRateTotal = 0;
                if(DeviceState.pendingDelete != null)
                    DeviceState.pendingDelete.clear();
                heartRateDeleting = false;
                finishIfAllDeleted();
            }
        }
    }

    /**
     * Stores the read sport records, then queues the device-side sport delete once back on the
     * main thread.
     */
    private class SportSaveTask extends AsyncTask<List<SportCacheData>, Void, List<SportCacheData>> {

        @Override
        protected void onPostExecute(List<SportCacheData> sports) {
            LogUtil.info(TAG, "---运动已保存,准备发送删除运动数据命令...");
            BluetoothUtil.getInstance().insertCommand(new DeleteSportDataCommand(SynBluetoothDataNewService.this, 1, 0));
            super.onPostExecute(sports);
        }

        @Override
        protected List<SportCacheData> doInBackground(List<SportCacheData>... params) {
            return saveSports(params);
        }

        /**
         * Stores the ids returned by the insert in sportIds for the failure rollback, then empties
         * DeviceState.sportData. It returns null in every case, so onPostExecute receives null.
         */
        protected synchronized List<SportCacheData> saveSports(List<SportCacheData>... params) {
            if(params[0] != null && params[0].size() > 0){
                LogUtil.info(TAG,"---保存运动数据到数据库,运动条数:"+params[0].size());
                sportIds = sportDao.insertSportCache(params[0]);
                DeviceState.sportData.clear();
            }
            return null;
        }
    }

    /**
     * Same pattern as SportSaveTask for sleep records, ending with the sleep delete command.
     */
    private class SleepSaveTask extends AsyncTask<List<SleepData>, Void, List<SleepData>> {

        @Override
        protected void onPostExecute(List<SleepData> sleeps) {
            LogUtil.info(TAG, "---睡眠已保存,准备发送删除睡眠数据命令...");
            BluetoothUtil.getInstance().insertCommand(new DeleteSleepDataCommand(SynBluetoothDataNewService.this, 1, 0));
            super.onPostExecute(sleeps);
        }

        @Override
        protected List<SleepData> doInBackground(List<SleepData>... params) {
            return saveSleeps(params);
        }

        protected synchronized List<SleepData> saveSleeps(List<SleepData>... params) {
            if(params[0] != null && params[0].size() > 0){
                LogUtil.info(TAG,"---保存睡眠数据到数据库,睡眠条数:"+params[0].size());
                // Records are first passed through insertBoundaries and then parseSleepSegments,
                // and only that result is inserted and logged.
                params[0] = SleepData.insertBoundaries(params[0]);
                params[0] = SleepData.parseSleepSegments(params[0]);
                for(SleepData sleep : params[0]){
                    LogUtil.info(TAG,"同步的数据:"+sleep.toString());
                }
                sleepIds = sleepDao.insertSleepRecords(params[0]);
                DeviceState.sleepData.clear();
            }
            return null;
        }
    }

    /**
     * Runs after the device-side heart-rate delete succeeded, so completion is signalled here
     * rather than in a delete callback.
     */
    private class HeartRateSaveTask extends AsyncTask<List<HeartRateData>, Void, List<HeartRateData>> {

        @Override
        protected void onPostExecute(List<HeartRateData> heartRates) {
            LogUtil.info(TAG, "---心率已保存");
            // Mirrors the delete-success branches for sport and sleep, because for heart rate the
            // save is the last step.
            DeviceState.heartRateTotal = 0;
            if(DeviceState.pendingDelete != null)
                DeviceState.pendingDelete.clear();
            heartRateSyncing = false;
            heartRateDeleting = false;
            finishIfAllSynced();
            super.onPostExecute(heartRates);
        }

        @Override
        protected List<HeartRateData> doInBackground(List<HeartRateData>... params) {
            return saveHeartRates(params);
        }

        protected synchronized List<HeartRateData> saveHeartRates(List<HeartRateData>... params) {
            if(params[0] != null && params[0].size() > 0){
                LogUtil.info(TAG,"---保存心率数据到数据库,心率条数:"+params[0].size());


                // Records are grouped by HeartRateData.groupByDate into a string-to-string map,
                // and that map is what the DAO stores, not the individual records.
                Map<String, String> submits = HeartRateData.groupByDate(params[0]);
                heartRateDao.saveSubmits(submits);

                DeviceState.heartRateData.clear();
            }
            return null;
        }
    }

}
