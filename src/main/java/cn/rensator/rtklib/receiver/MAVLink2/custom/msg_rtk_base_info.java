/*
 * Decodes the data array of a msg_custom_command_data48 into the fields of an RTK base-station
 * report. parse copies every element into a MAVLinkPayload as an unsigned byte, then reads it back
 * field by field in a fixed order: a 4-byte id, three scaled 4-byte position values, four single
 * bytes (two split into nibbles), and two 4-byte words unpacked into the NetInfo objects. Fields
 * keep earlier values until parse runs, and parse never sets loraRate.
 */
package cn.rensator.rtklib.receiver.MAVLink2.custom;

import android.util.Log;

import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_custom_command_data48;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkPayload;
import cn.rensator.rtklib.utils.HexUtil;

public class msg_rtk_base_info {

    public String id;
    public int loraRate;
    public double lat;
    public double lng;
    public double alt;
    public int mode;
    public int workMode;
    public short loraPower;
    public int gnssBoard;
    public int fixType;
    public short satNum;
    public NetInfo netInfo1 = new NetInfo();
    public NetInfo netInfo2 = new NetInfo();

    public static class NetInfo {
        public String imsi;
        public boolean isReady;
        public short pingCount;

        @Override
        public String toString() {
            return "NetInfo{" +
                    "imsi='" + imsi + '\'' +
                    ", isReady=" + isReady +
                    ", pingCount=" + pingCount +
                    '}';
        }
    }

    public void parse(msg_custom_command_data48 msg) {
        MAVLinkPayload payload = new MAVLinkPayload(msg.data.length);
        Log.d("lzk-lora", HexUtil.toHexString(msg.data, true));
        //方便长整型取无符号
        for (short i : msg.data) {
            payload.putUnsignedByte(i);
        }
        // The unsigned 32-bit id becomes lowercase hex without leading zeros, e.g. 0x000A1B2C
        // gives "a1b2c".
        id = Long.toHexString(payload.getUnsignedInt());
        // Signed values in units of 1e-7 degree, e.g. 301234567 gives 30.1234567.
        lat = payload.getInt() / 10000000.0;
        lng = payload.getInt() / 10000000.0;
        // Altitude uses a 1e-4 scale: 1234500 gives 123.45.
        alt = payload.getInt() / 10000.0;
        short mode = payload.getUnsignedByte();
        // High nibble goes to mode and low nibble to workMode, so 0x21 gives 2 and 1; the local
        // variable shadows the field, hence this.mode.
        this.mode = mode >> 4 & 0xF;
        workMode = mode & 0xF;
        loraPower = payload.getUnsignedByte();
        short gnss = payload.getUnsignedByte();
        // Same split: 0x34 gives gnssBoard 3 and fixType 4.
        gnssBoard = ((gnss >> 4) & 0xF);
        fixType = (gnss & 0xF);
        satNum = payload.getUnsignedByte();
        long net1 = payload.getUnsignedInt();
        // The top 16 bits become imsi as decimal text, the next byte counts as ready only when it
        // equals 1, and the low byte is pingCount: 0x12340105 gives "4660", true, 5.
        netInfo1.imsi = String.valueOf((net1 >> 16) & 0xFFFF);
        netInfo1.isReady = ((net1 >> 8) & 0xFF) == 1;
        netInfo1.pingCount = (short) (net1 & 0xFF);

        long net2 = payload.getUnsignedInt();
        netInfo2.imsi = String.valueOf((net2 >> 16) & 0xFFFF);
        netInfo2.isReady = ((net2 >> 8) & 0xFF) == 1;
        netInfo2.pingCount = (short) (net2 & 0xFF);
    }

    @Override
    public String toString() {
        return "msg_rtk_base_info{" +
                "id='" + id + '\'' +
                ", loraRate=" + loraRate +
                ", lat=" + lat +
                ", lng=" + lng +
                ", alt=" + alt +
                ", mode=" + mode +
                ", workMode=" + workMode +
                ", loraPower=" + loraPower +
                ", gnssBoard=" + gnssBoard +
                ", fixType=" + fixType +
                ", satNum=" + satNum +
                ", netInfo1=" + netInfo1 +
                ", netInfo2=" + netInfo2 +
                '}';
    }
}
