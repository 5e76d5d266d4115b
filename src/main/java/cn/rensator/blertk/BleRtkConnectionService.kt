/*
 * Keeps a single Bluetooth LE link to an RTK GNSS receiver and exchanges framed messages with it
 * through FastBle. onCreate starts two once-a-second loops on coroutineScope. One polls device
 * parameters and, once a versionCode is known, asks for NMEA output; the other reconnects to the
 * stored MAC and drops any other connected device. Outgoing messages get a sequence number and
 * wait in a queue, and a dedicated thread writes them one at a time. Incoming messages restart a
 * timeout, are emitted to listeners and are dispatched by type. Shared state lives in
 * mBleRtkDevice, which is always replaced with a modified copy rather than changed in place.
 */
package cn.rensator.blertk

import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.os.Binder
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import cn.hd.hd_ags2.BleConnectType
import cn.hd.hd_ags2.MainActivity
import cn.rensator.blertk.msg.BleRtkMessage
import cn.rensator.blertk.msg.gnss.nmea.BleRtkLocation
import cn.rensator.blertk.msg.gnss.nmea.NmeaManager
import cn.rensator.blertk.msg.msg_gnss
import cn.rensator.blertk.msg.msg_heartbeat
import cn.rensator.blertk.msg.msg_param_read
import cn.rensator.blertk.msg.msg_param_read_ack
import com.blankj.utilcode.util.LogUtils
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import java.util.Timer
import java.util.concurrent.LinkedBlockingQueue
import kotlin.jvm.internal.Ref
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.firstOrNull

/**
 * Clients bind to it through LocalBinder. Its lifetime starts with onCreate, which must run before
 * any write can leave the send thread.
 */
class BleRtkConnectionService : Service() {
    lateinit var mNotificationManager: NotificationManager
    var batteryLevel = 10.0f
    /**
     * Each sendMessage stamps the packet with this value and then increments it, so packets are
     * numbered 0, 1, 2 in send order.
     */
    private var seq = 0
    var isConnected = false

    var batteryIndex = 0
    internal val mBleRtkParse by lazy(BleRtkParseFactory)
    lateinit var mBuilder: NotificationCompat.Builder

    lateinit var mTimer: Timer

    /**
     * configGnss reads its isReceived flags. While it is null, GGA, GSA, GSV and GST are all
     * requested and nothing else is.
     */
    internal var mLocation: BleRtkLocation? = null

    /**
     * The send thread and the coroutines read this. Writers replace the whole object via copy, so
     * each reader sees one consistent snapshot.
     */
    @Volatile
    internal var mBleRtkDevice = BleRtkDevice()

    inner class LocalBinder : Binder() {
        val service: BleRtkConnectionService
            get() = this@BleRtkConnectionService
    }


    // hardwareCode 2 devices are configured with LOG commands instead of $cfgmsg
    private fun configGnss() {
        // GGA, GSA, GSV and GST are requested only while not yet received, whereas VTG, GLL, ZDA
        // and RMC are appended only once they have been received. GLL and ZDA use the $cfgmsg form
        // even on hardwareCode 2. Example: with hardwareCode 2, GGA received and nothing else, the
        // result is the GSA, GSV and GST LOG lines.
        Log.d(BleRtkConnectionService.TAG, "configGnss: ${mLocation?.gga}")

        val result = StringBuilder()
        if (mLocation?.isReceivedGGA != true) {
            if(mBleRtkDevice.hardwareCode == 2){
                result.append(BY_CONFIG_GGA)
            }else{
                result.append(CONFIG_GGA)
            }
        }
        if (mLocation?.isReceivedGSA != true) {
            if(mBleRtkDevice.hardwareCode == 2){
                result.append(BY_CONFIG_GSA)
            }else{
                result.append(CONFIG_GSA)
            }
        }
        if (mLocation?.isReceivedGSV != true) {
            if(mBleRtkDevice.hardwareCode == 2){
                result.append(BY_CONFIG_GSV)
            }else{
                result.append(CONFIG_GSV)
            }
        }
        if (mLocation?.isReceivedGST != true) {
            if(mBleRtkDevice.hardwareCode == 2){
                result.append(BY_CONFIG_GST)
            }else{
                result.append(CONFIG_GST)
            }
        }
        if (mLocation?.isReceivedVTG == true) {
            if(mBleRtkDevice.hardwareCode == 2){
                result.append(BY_CONFIG_VTG)
            }else{
                result.append(CONFIG_VTG)
            }
        }
        if (mLocation?.isReceivedGLL == true) {
            result.append(CONFIG_GLL)
        }
        if (mLocation?.isReceivedZDA == true) {
            result.append(CONFIG_ZDA)
        }
        if (mLocation?.isReceivedRMC == true) {
            if(mBleRtkDevice.hardwareCode == 2){
                result.append(BY_CONFIG_RMC)
            }else{
                result.append(CONFIG_RMC)
            }
        }

        LogUtils.file(TAG, "configGnss: $result")
        // An empty result means nothing needs changing, so no msg_gnss is sent.
        if (result.isNotEmpty()) {
            val msgGnss = msg_gnss()
            msgGnss.gnssData = result.toString().toByteArray()
            sendMessage(msgGnss)
        }
    }

    override fun onBind(intent: Intent?) = LocalBinder()

    fun initBleDevice() {
        // Clears only the link fields; versionCode and hardwareCode survive for the next
        // connection.
        mBleRtkDevice = mBleRtkDevice.copy(bleDevice = null,bleMac = "",isConnecting = false)
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("PrasGGA", "Serice,onCreate: ")
        initBle()
        // Polling loop. While a device is held, it requests params 2, 6 and 4 each pass. Once
        // versionCode is non-empty, it also reconfigures NMEA and waits an extra 5000 ms, so a
        // pass then takes about 6 s instead of 1 s.
        coroutineScope.launch {
            while (true){
                if(mBleRtkDevice.bleDevice != null){
                    val versionCodeRequest = msg_param_read()
                    versionCodeRequest.param_id = 2
                    sendMessage(versionCodeRequest)

                    val hardwareCodeRequest = msg_param_read()
                    hardwareCodeRequest.param_id = 6
                    sendMessage(hardwareCodeRequest)

                    val mx906bVersionRequest = msg_param_read()
                    mx906bVersionRequest.param_id = 4
                    sendMessage(mx906bVersionRequest)

                    if(!TextUtils.isEmpty(mBleRtkDevice.versionCode)){
                        configGnss()
                        delay(5000)
                    }
                }
                delay(1000)
            }
        }

        coroutineScope.launch {
            while (true){
                // Reconnects only when idle, a MAC is stored and no device is held. connect itself
                // calls disConnect, which empties bleMac, so this branch does not fire again until
                // bleMac is set anew.
                if(!mBleRtkDevice.isConnecting && !TextUtils.isEmpty(mBleRtkDevice.bleMac) && mBleRtkDevice.bleDevice == null){
                    Log.d(TAG, "BleRtkConnectionServiceonCreate---> ")
                    MainActivity.setBleType(BleConnectType.CONNECTING)
                    connect(mBleRtkDevice.bleMac)
                }

                // Any connected device whose MAC differs from bleMac is dropped. While bleMac is
                // empty, that means every connected device.
                val allConnectedDevice = BleManager.getInstance().allConnectedDevice
                for(d in allConnectedDevice){
                    if(d.mac != mBleRtkDevice.bleMac){
                        BleManager.getInstance().disconnect(d)
                    }
                }

                delay(1000)
            }
        }

        // Started last; it idles until a device is held.
        mSendDataThread.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels both loops and any pending timeout before the writer thread stops and FastBle is
        // torn down.
        coroutineScope.cancel()
        mSendDataThread.interrupt()
        BleManager.getInstance().destroy()
    }


    fun isSupportBle() = BleManager.getInstance().isSupportBle()
    fun isBlueEnable() = BleManager.getInstance().isBlueEnable
    fun enableBle() = BleManager.getInstance().enableBluetooth()


    fun setMtu(
        bleDevice: BleDevice,
        mtu: Int,
        onMtuChanged: ((Int) -> Unit)? = null,
        onSetMTUFailure: ((BleException) -> Unit)? = null
    ) {
        // Wraps the optional callbacks in BleRtkMtuCallback, which receives both the failure and
        // the success handlers.
        BleManager.getInstance().setMtu(bleDevice, mtu, BleRtkMtuCallback(onSetMTUFailure, onMtuChanged))
    }

    fun scan(
        onScanStarted: (Boolean) -> Unit,
        onScanning: (BleDevice) -> Unit,
        onScanFinished: (List<BleDevice>) -> Unit,
    ) {
        // Uses the scan rule set in initBle: names BR260 or HD210, with a 10 s timeout.
        BleManager.getInstance().scan(BleRtkScanCallback(onScanStarted, onScanning, onScanFinished))
    }

    fun stopScan() {
        // Any exception from cancelScan is printed and swallowed.
        try {
            BleManager.getInstance().cancelScan()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun disConnect() {
        if(mBleRtkDevice.bleMac.length>0){
            // Emptying bleMac stops the reconnect loop from retrying this device.
            mBleRtkDevice = mBleRtkDevice.copy(bleMac = "")
        }
        MainActivity.setBleType(BleConnectType.DISCONNECTED)

        // The disconnect runs on a new MainScope rather than coroutineScope, so cancelling the
        // service scope does not stop it.
        MainScope().launch {
            BleManager.getInstance().disconnectAllDevice()
        }
    }



    fun initBle() {
        // Destroying before init resets FastBle each time; connect relies on this to start from a
        // clean state.
        BleManager.getInstance().destroy()
        BleManager.getInstance().init(application)
        // Connections time out after 10000 ms, and other operations after 5000 ms.
        BleManager.getInstance()
            .enableLog(true)
            .setConnectOverTime(10000L)
            .setOperateTimeout(5000)
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setDeviceName(
                true,
                "BR260",
                "HD210"
            )
            .setScanTimeOut(10000)
            .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)
    }

    fun connect(
        deviceMac: String,
        onStartConnect: () -> Unit = {},
        onConnectFail: (BleDevice?, BleException?) -> Unit = { _, _ -> },
        onConnectSuccess: (BleDevice, BluetoothGatt?, Int) -> Unit = { _, _, _ -> },
        onDisConnected: (Boolean, BleDevice?, BluetoothGatt?, Int) -> Unit = { _, _, _, _ -> },
    ) {
        // The order matters: disconnect everything, reinitialise, then connect. ConnectCallback
        // receives the service and deviceMac along with the caller's handlers.
        disConnect()
        initBle()
        BleManager.getInstance().connect(
            deviceMac,
            ConnectCallback(onStartConnect, this, deviceMac, onConnectFail, onConnectSuccess, onDisConnected)
        )
    }

    /**
     * Every incoming message, of any type, restarts the timeout, and every message is also emitted
     * via emitReceivedMessage before it is dispatched by type.
     */
    internal fun onReceiveMsg(msg: BleRtkMessage) {
        // 重置超时任务
        startTimeoutJob()

        coroutineScope.launch { emitReceivedMessage(msg) }
        when (msg) {
            is msg_gnss -> {
                if (LogUtils.getConfig().isLog2ConsoleSwitch) {
                    LogUtils.file("zcl", "msg_gunn:${msg.gnssData!!.toString(Charsets.UTF_8)}")
                }

                Log.d(
                    TAG,
                    "onReceiveMsg--->: ${msg.gnssData!!.toString(Charsets.UTF_8)}"
                )
                if (msg.gnssData!!.toString(Charsets.UTF_8).contains("PDTINFO")) {
                    //发现版本
                    val gnssText = msg.gnssData!!.toString(Charsets.UTF_8)
                    // Takes the 12 characters from offset 16 to 28 after the start of "PDTINFO". A
                    // shorter message holds no version and leaves versionCode as it is.
                    val start = gnssText.indexOf("PDTINFO")
                    // Example: with PDTINFO at index 3, the text needs at least 31 characters, and
                    // the code then takes characters 19 to 30.
                    if (gnssText.length >= start + 28) {
                        val verCode =
                            gnssText.substring(
                                start + 16,
                                start + 28
                            )
                        mBleRtkDevice = mBleRtkDevice.copy(versionCode = verCode)
                    }
                }
                // Every byte, including the PDTINFO text, is fed one at a time to mNmeaParse,
                // whose listener is NmeaLocationListener.
                msg.gnssData?.forEach {
                    mNmeaParse.parseByte(it)

                }
            }

            is msg_param_read_ack -> {
                // An ack with a null param_value is dropped without handling.
                msg.param_value?.run {
                    coroutineScope.launch { handleParamReadAck(msg, this@BleRtkConnectionService) }
                }
            }

            is msg_heartbeat -> {
                Log.d(TAG, "msg_heartbeat,onReceiveMsg: $msg")
                coroutineScope.launch { handleHeartbeat(msg, this@BleRtkConnectionService) }
            }

            else -> {

            }
        }
    }


    /**
     * Sends param 2 once here and once more through launchRepeatedSend, then waits out its 1000 ms
     * interval. bleRtkDeviceFlow keeps no replay, so only devices emitted after collection starts
     * can supply the answer.
     */
    suspend fun checkVersion(): String? {
        // firstOrNull returns the versionCode, or the null from trySend once the resend job ends
        // without one, and then closes the flow.
        return callbackFlow<String?> {
            val scope = CoroutineScope(currentCoroutineContext())

            val msg = msg_param_read()
            msg.param_id = 2
            sendMessage(msg)
            var sendJob: Job? = null
            scope.launch {
                bleRtkDeviceFlow.collect { device ->
                    if (!TextUtils.isEmpty(device.versionCode)) {
                        sendJob?.cancel()
                        send(device.versionCode)
                    }
                }
            }

            val resendMsg = msg_param_read()
            resendMsg.param_id = 2
            // With the default retryCount of 1, this is a single extra send followed by one 1000
            // ms delay.
            sendJob = launchRepeatedSend(resendMsg)

            sendJob?.join()
            trySend(null)
            scope.cancel()
            awaitClose {
                try {
                    scope.cancel()
                } catch (_: Exception) {
                }
            }
        }.firstOrNull()
    }

    /**
     * Sends msg retryCount times, with a delay of interval after each send. The job is launched on
     * the caller's context, so it is a child of the caller's Job.
     */
    private suspend fun launchRepeatedSend(
        msg: BleRtkMessage,
        interval: Long = 1000L,
        retryCount: Int = 1
    ) : Job {
        return CoroutineScope(coroutineContext).launch {
            repeat(retryCount) {
                sendMessage(msg)
                delay(interval)
            }
        }
    }

    /**
     * Sends once and returns; the reply arrives later through onReceiveMsg.
     */
    fun sendCheckVersionMessage() {
        val msg = msg_param_read()
        msg.param_id = 2
        sendMessage(msg)
    }

    /**
     * Returns at once. The encoded bytes are written later by mSendDataThread, in the order they
     * were queued.
     */
    fun sendMessage(msg: BleRtkMessage) {

        val packet = msg.pack()
        packet.seq = seq++
        val msgData = packet.encodePacket()
        mWaitToSendDataQueue.offer(msgData)
    }

    /**
     * Because each received message calls this, timeoutJob only runs after delayTime (5000 ms by
     * default) passes with no message arriving.
     */
    internal fun startTimeoutJob(delayTime: Long = 5000L) {
        mTimeoutJob?.cancel()
        mTimeoutJob = coroutineScope.launch {
            timeoutJob(delayTime)
        }
    }

    override fun equals(other: Any?): Boolean {
        return super.equals(other)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("zcl", "onStartCommand: ")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onStart(intent: Intent?, startId: Int) {
        super.onStart(intent, startId)
        Log.d("zcl", "onStart: ")
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        LogUtils.file("zcl", "onTrimMemory---->")
    }

    // maps battery voltage to a percentage in steps of 10
    internal fun calcBatteryLevel(battery: Float): Int {
        val voltage = battery.toDouble()
        return when {
            voltage >= 4.0 -> 100
            voltage >= 3.9 -> 90
            voltage >= 3.8 -> 80
            voltage >= 3.725 -> 70
            voltage >= 3.65 -> 60
            voltage >= 3.5875 -> 50
            voltage >= 3.525 -> 40
            voltage >= 3.465 -> 30
            voltage >= 3.4 -> 20
            voltage >= 3.3 -> 10
            else -> 0
        }
    }

    private val mNmeaParse by lazy { NmeaManager(NmeaLocationListener(this)) }

    /**
     * The queue is unbounded, so offer never fails for lack of capacity.
     */
    private val mWaitToSendDataQueue = LinkedBlockingQueue<ByteArray>()
    /**
     * SupervisorJob keeps one failing child from cancelling the others. Both dispatchers share one
     * context key, so the later one, Dispatchers.Main, is the dispatcher that applies.
     */
    internal val coroutineScope = CoroutineScope(
            SupervisorJob()
                    + Dispatchers.IO
                    + Dispatchers.Main)
    internal var mTimeoutJob: Job? = null
    /**
     * Writer thread. It keeps at most one write in flight and spaces each packet at least 80 ms
     * after it is taken from the queue.
     */
    private val mSendDataThread = object : Thread() {
        override fun run() {
            super.run()
            while (!isInterrupted) {
                try {
                    // Nothing is written until a device is held, so a write never goes to no device.
                    while (mBleRtkDevice.bleDevice == null && !isInterrupted) {
                        SystemClock.sleep(100)
                    }
                    // take blocks until data arrives. An interrupt here throws
                    // InterruptedException, which ends the thread. SystemClock.sleep does not
                    // respond to interrupts.
                    val dataToSend = mWaitToSendDataQueue.take()
                    SystemClock.sleep(80)

                    // SendDataWriteCallback receives this flag, and the busy-wait below only ends
                    // once the flag is set.
                    val writeFinished = Ref.BooleanRef()
                    BleManager.getInstance().write(
                        mBleRtkDevice.bleDevice,
                        SERVICE_UUID,
                        WRITE_UUID,
                        dataToSend,
                        false,
                        SendDataWriteCallback(writeFinished, this@BleRtkConnectionService)
                    )

                    // async write
                    while (!writeFinished.element) {
                        SystemClock.sleep(1)
                    }

                } catch (e: InterruptedException) {
                    break
                }
            }
        }
    }


    companion object {

        /**
         * The 16-bit UUIDs are expanded to the 128-bit form that FastBle's write takes.
         */
        val SERVICE_UUID = UuidUtils.uuid16To128("ff00")
        val NOTIFY_UUID = UuidUtils.uuid16To128("ff01")
        val WRITE_UUID = UuidUtils.uuid16To128("ff02")

        var isUpdating = false

        private const val NOTIFICATION_ID = 1111

        private const val notificationChannelId = "notification_channel_id_01"

        const val TAG = "BleRtkConnectionService"

        private const val CONFIG_RMC = "\$cfgmsg,0,0,0\r\n"
        private const val CONFIG_VTG = "\$cfgmsg,0,1,0\r\n"
        private const val CONFIG_GGA = "\$cfgmsg,0,2,1\r\n"
        private const val CONFIG_GSA = "\$cfgmsg,0,3,1\r\n"
        private const val CONFIG_GSV = "\$cfgmsg,0,4,1\r\n"
        private const val CONFIG_GLL = "\$cfgmsg,0,5,0\r\n"
        private const val CONFIG_ZDA = "\$cfgmsg,0,6,0\r\n"
        private const val CONFIG_GST = "\$cfgmsg,0,7,1\r\n"

        private const val BY_CONFIG_RMC = "LOG GPRMC ONTIME 1\n"
        private const val BY_CONFIG_VTG = "LOG GPVTG ONTIME 1\n"
        private const val BY_CONFIG_GGA = "LOG GPGGA ONTIME 1\n"
        private const val BY_CONFIG_GSA = "LOG GPGSA ONTIME 1\n"
        private const val BY_CONFIG_GSV = "LOG GPGSV ONTIME 1\n"
        private const val BY_CONFIG_GLL = "\$cfgmsg,0,5,0\r\n"
        private const val BY_CONFIG_ZDA = "\$cfgmsg,0,6,0\r\n"
        private const val BY_CONFIG_GST = "LOG GPGST ONTIME 1\n"

        /**
         * These flows keep no replay or buffer. An emit returns at once with no collectors, and
         * otherwise suspends until every collector takes the value.
         */
        internal val _messageFlow = MutableSharedFlow<BleRtkMessage>()
        val bleRtkMessageFlow = _messageFlow.asSharedFlow()

        internal val _bleRtkLocationFlow = MutableSharedFlow<BleRtkLocation>()
        val bleRtkLocationFlow = _bleRtkLocationFlow.asSharedFlow()

        internal val _bleRtkDeviceFlow = MutableSharedFlow<BleRtkDevice>()
        val bleRtkDeviceFlow = _bleRtkDeviceFlow.asSharedFlow()
    }

}
