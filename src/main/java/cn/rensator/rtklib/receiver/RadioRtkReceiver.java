/*
 * Runs a LoRa radio link over a serial port as a singleton receiver, switching the module between
 * a configuration mode and a receive mode. doStart powers the module, starts a reader thread and,
 * 300 ms later, queues the config-mode switch on the main handler. That switch reopens the port at
 * the config baud rate and resends a 7-byte setup command every 100 ms until a read starts with
 * 0xc1; the port is then reopened at the receive baud rate. In receive mode each read goes byte by
 * byte through a MAVLink parser, and decoded station and correction messages reach the callback.
 */
package cn.rensator.rtklib.receiver;

import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import cn.rensator.base.DeviceInfoManager;
import cn.rensator.rtklib.RtcmStationInfo;
import cn.rensator.rtklib.RtkConfigInfo;
import cn.rensator.rtklib.RtkConstance;
import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_custom_command_data48;
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_lora_data;
import cn.rensator.rtklib.receiver.MAVLink2.MAVLinkPacket;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkMessage;
import cn.rensator.rtklib.receiver.MAVLink2.Parser;
import cn.rensator.rtklib.utils.HexUtil;

import com.core.serialport.SerialPort;

import java.io.IOException;

public class RadioRtkReceiver extends RtkReceiver {
    // 只允许MainHandler操作的消息
    private static final int MSG_CHANGE_CONFIG_MODE = 0x10;
    private static final int MSG_CONFIG = 0x11;
    private static final int MSG_CHANGE_RECEIVE_MODE = 0x12;
    private static final int GPIO_LORA_ENABLE = 134;
    private static final int GPIO_LORA_MODE_0 = 123;
    private static final int GPIO_LORA_MODE_1 = 121;
    private RtcmStationInfo rtcmStationInfo;

    /**
     * Loops reading whichever port setSerialPort last handed in, which is why that field is
     * volatile. The 1024-byte buffer is reused for every read, so the listener must finish with
     * the bytes before returning.
     */
    private static class ReceiveThread extends Thread {

        private volatile boolean isRun;
        private byte[] data = new byte[1024];
        private OnReceiveListener listener;
        private volatile SerialPort serialPort;

        public ReceiveThread(OnReceiveListener listener) {
            super("Lora-ReceiveThread");
            this.listener = listener;
            isRun = true;
        }

        @Override
        public void run() {
            super.run();
            while(isRun){
                if(serialPort!=null && serialPort.getInputStream()!=null){
                    try {
                        // A size of -1 at end of stream is passed on and ignored by the listener's
                        // size>0 check; any exception is logged and the loop retries after 10 ms
                        // with whatever port is set by then.
                        int size = serialPort.getInputStream().read(data);
                        listener.onReceive(data,size);
                    }catch (Exception e){
                        e.printStackTrace();
                        SystemClock.sleep(10);
                    }
                } else {
                    SystemClock.sleep(100);
                }
                Log.d("RTK","serialPort="+serialPort);
            }
        }

        /**
         * A cancelled Java thread cannot be started again, which is why doStart builds a new one
         * when isRun is false.
         */
        public void cancel(){
            isRun = false;
            if(serialPort!=null){
                try{
                    serialPort.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        public void setSerialPort(SerialPort serialPort) {
            this.serialPort = serialPort;
        }
    }
    private interface OnReceiveListener{
        void onReceive(byte[]data,int size);
    }

    private RadioRtkReceiver() {
    }

    private static RadioRtkReceiver instance;

    /**
     * The lock is taken only while no instance exists; later calls return the same receiver
     * without synchronizing.
     */
    public static RadioRtkReceiver getInstance() {
        if (instance == null) {
            synchronized (RadioRtkReceiver.class) {
                if (instance == null) {
                    instance = new RadioRtkReceiver();
                }
            }
        }
        return instance;
    }

    private SerialPort mSerialPort;
    private ReceiveThread receiveThread;
    /**
     * Written on the main handler and read on the reader thread to decide whether a read is a
     * setup reply or MAVLink data.
     */
    private boolean isInConfigMode;
    private RtkConfigInfo.RadioConfigInfo radioConfigInfo;
    /**
     * False before the first doStart and after doStop, so bytes from the still-open port are
     * discarded.
     */
    private boolean isUseRadio;
    /**
     * Holds partial-packet state between reads, so a packet split across two reads is still
     * decoded.
     */
    private Parser mMavlink2Parse = new Parser();

    @Override
    protected void doStart() {
        radioConfigInfo = mRtkConfigInfo.getRadioConfigInfo();
        putRTKCache(RtkType.RADIO);
        DeviceInfoManager.getInstance().gpioController.openLora();
        // The port is first opened by this delayed switch, so until then the reader thread only
        // polls.
        mainHandler.sendEmptyMessageDelayed(MSG_CHANGE_CONFIG_MODE, 300);
        if (receiveThread == null || !receiveThread.isRun) {
            receiveThread = new ReceiveThread(new OnReceiveListener() {
                @Override
                public void onReceive(byte[] data,int size) {
                    if ( (data!=null && size>0)) {
                        Log.d("RTK", "isUseRadio=" + isUseRadio + ",isInConfigMode=" + isInConfigMode + ",onReceive=" + HexUtil.toHexString(data,size));
                        //非电台模式放弃所有缓存的数据处理
                        if (!isUseRadio) {
                            return;
                        }

                        //切换模式配置时停止接收和处理数据
                        if (isInConfigMode) {
                            // Only the first byte of a read is checked; 0xc1 there cancels the
                            // pending resend and queues the switch to receive mode, and all other
                            // config-mode bytes are dropped.
                            if ((data[0]&0xff) == 0xc1) {
                                mainHandler.removeMessages(MSG_CONFIG);
                                mainHandler.sendEmptyMessage(MSG_CHANGE_RECEIVE_MODE);
                            }
                        }else {
                            toParserMAVMsg(data,size);
                        }
                    }
                }
            });
            receiveThread.start();
        }
        isUseRadio = true;
    }

    /**
     * Base ids are 0x1 to 0x4 and these are 0x10 to 0x12, so each message is acted on by only one
     * of the two switches.
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_CONFIG:
                config();
                break;
            case MSG_CHANGE_CONFIG_MODE:
                changeToConfigMode();
                break;
            case MSG_CHANGE_RECEIVE_MODE:
                changeToReceiveMode();
                break;
            default:
                break;
        }
    }


    /**
     * 数传通讯
     * 先发送指定的指令[0]0xc0[1]0x03[2]0x04[3]波特率[4]0x00[5]信道[6]0x00以设置电台参数
     * <p>
     * 收到以0xc1开头的返回后切换到接收模式
     */
    private void config(){
        // Outside config mode, or before any port exists, the config-mode switch is queued again
        // instead of writing.
        if (!isInConfigMode || mSerialPort==null) {
            mainHandler.sendEmptyMessage(MSG_CHANGE_CONFIG_MODE);
            return;
        }
        // Clearing queued MSG_CONFIG keeps a single resend loop when config is triggered from more
        // than one place.
        mainHandler.removeMessages(MSG_CONFIG);

        byte[] cmdBytes = new byte[7];
        cmdBytes[0] = (byte) 0xc0;
        cmdBytes[1] = 0x03;
        cmdBytes[2] = 0x04;
        // Byte 3 follows skyBaudRate: 9600 gives 0xe4, 4800 gives 0xe3, 2400 gives 0xe2, and any
        // other value leaves it 0.
        if (radioConfigInfo.builder.skyBaudRate == 9600) {
            cmdBytes[3] = (byte) 0xe4;
        } else if (radioConfigInfo.builder.skyBaudRate == 4800) {
            cmdBytes[3] = (byte) 0xe3;
        } else if (radioConfigInfo.builder.skyBaudRate == 2400) {
            cmdBytes[3] = (byte) 0xe2;
        }
        cmdBytes[4] = 0x00;
        // Only the low 8 bits of the channel survive the cast, so 300 would be sent as 44.
        cmdBytes[5] = (byte) radioConfigInfo.builder.radioChannel;
        cmdBytes[6] = 0x00;
        try {
            mSerialPort.getOutputStream().write(cmdBytes);
            //100毫秒后检查是否接收到配置成功
            mainHandler.sendEmptyMessageDelayed(MSG_CONFIG, 100);
        } catch (Exception e) {
            mCallback.onStatus(RtkConstance.RADIO_CONFIG_ERROR);
            mainHandler.sendEmptyMessage(MSG_CHANGE_CONFIG_MODE);
            e.printStackTrace();
        }
    }


    /**
     * 切换到配置模式
     * 串口使用配置波特率
     */
    private void changeToConfigMode() {
        // Set before reopening so every byte read from now on is treated as a possible setup
        // reply.
        isInConfigMode = true;
        DeviceInfoManager.getInstance().gpioController.changeLoraToConfigModel();
        if (mSerialPort != null) {
            mSerialPort.close();
        }
        try {
            // On failure no MSG_CONFIG is queued, so setup halts until the next start.
            mSerialPort = new SerialPort(radioConfigInfo.builder.serialPortPath, radioConfigInfo.builder.configBaudRate, 0);
            receiveThread.setSerialPort(mSerialPort);
            mainHandler.sendEmptyMessage(MSG_CONFIG);
        } catch (IOException e) {
            e.printStackTrace();
            mCallback.onStatus(RtkConstance.RADIO_SERIAL_OPEN_ERROR);
        }

    }

    /**
     * 切换到接收模式
     * 串口使用接收波特率
     */
    private void changeToReceiveMode() {
        isInConfigMode = false;
        // The reply may have come before config() scheduled its resend.
        mainHandler.removeMessages(MSG_CONFIG);
        Log.d("lzk-lora","changeToReceiveMode: ");
        DeviceInfoManager.getInstance().gpioController.changeLoraToReceiveModel();
        if (mSerialPort != null) {
            mSerialPort.close();
        }
        try {
            // The parser is reset so bytes left from config mode cannot join a packet read after
            // the switch.
            mSerialPort = new SerialPort(radioConfigInfo.builder.serialPortPath, radioConfigInfo.builder.recvBaudRate, 0);
            receiveThread.setSerialPort(mSerialPort);
            mMavlink2Parse.reset();
            Log.d("lzk-lora","changeToReceiveMode: receiveThread1111111");
        } catch (IOException e) {
            e.printStackTrace();
            mCallback.onStatus(RtkConstance.RADIO_SERIAL_OPEN_ERROR);
        }
    }

    /**
     * The parser returns a packet only when one completes, so one read can yield several messages
     * or none.
     */
    private void toParserMAVMsg(byte[] data, int size) {
        Log.d("lzk-lora-receive", "" + size);
        for (int i = 0; i < size; i++) {
            //解析电台数据
            MAVLinkPacket mavLinkPacket = mMavlink2Parse.mavlink_parse_char(data[i] & 0xff);
            if (mavLinkPacket != null) {
                MAVLinkMessage mavLinkMessage = mavLinkPacket.unpack();
                if(mavLinkMessage!=null){
                    if (mavLinkMessage instanceof msg_custom_command_data48) {
                        // Station info is created once and merged on each station message, so
                        // earlier fields are kept; the whole config is then pushed to the
                        // callback.
                        if(rtcmStationInfo==null){
                            rtcmStationInfo = new RtcmStationInfo();
                        }
                        rtcmStationInfo.merge((msg_custom_command_data48) mavLinkMessage);
                        rtcmStationInfo.setRadioChannel(radioConfigInfo.builder.radioChannel);
                        mRtkConfigInfo.setStationInfo(rtcmStationInfo);
                        mCallback.onRtkConfig(mRtkConfigInfo);
                        Log.d("lzk-lora-station", mRtkConfigInfo.toString());
                    } else if (mavLinkMessage instanceof msg_lora_data) {
                        msg_lora_data msgLoraData = (msg_lora_data) mavLinkMessage;
                        // A count outside 0..data.length would overrun the copy, so such a message
                        // is skipped; for count 3, elements 0 to 2 become the payload.
                        if (msgLoraData.data == null || msgLoraData.count < 0
                                || msgLoraData.count > msgLoraData.data.length) {
                            continue;
                        }
                        final byte[] payload = new byte[msgLoraData.count];
                        for (int j = 0; j < payload.length; j++) {
                            payload[j] = (byte) (msgLoraData.data[j]);
                        }
                        mCallback.onData(RtkType.RADIO, payload);
                        mCallback.onStatus(RtkConstance.RADIO_SUCCESS);
                        Log.d("lzk-lora-rtcm","onRTCMData:"+msgLoraData.count);
                    }
                }
            }
        }
    }

    @Override
    protected void doStop() {
        // The thread and the port stay open, and incoming bytes are discarded. A setup still under
        // way is not resent.
        isUseRadio = false;
        mainHandler.removeMessages(MSG_CHANGE_CONFIG_MODE);
        mainHandler.removeMessages(MSG_CONFIG);
    }

    @Override
    public void sendGGA(String gga) {

    }
}
