/*
 * Holds one base station's identity, position, radio and network status. merge fills most fields
 * by unpacking the byte payload of a msg_custom_command_data48 message, while the setters and copy
 * let other code fill or duplicate a record. Equality and hashing depend only on stationId,
 * receiverType and radioType, so records with different ids or coordinates still match.
 * getDistance, isAutoStation and isRadioStation derive their answers from receiverType.
 */
package cn.rensator.rtklib;

import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_custom_command_data48;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkPayload;

import java.util.Objects;

/**
 * 基站格式
 */
public class RtcmStationInfo {
    /**
     * Public, and copied only when copy is asked to copy ids; merge never changes it.
     */
    public long id;
    private String stationId = "";
    private String alias = "";

    private double lat;
    private double lng;
    private double alt;
    /**
     * Stays None after merge when the mode nibble is neither 0 nor 1, and None counts as neither
     * an auto nor a radio station.
     */
    private ReceiverType receiverType = ReceiverType.None;
    private RadioType radioType = RadioType.None;
    private int radioChannel;

    private int fixType;//固定解类型
    private int workMode;//工作模式
    private short loraPower;//lora发射功率
    private int gnssBoard;//GNSS授权板卡开通信息
    /**
     * Set only from outside; neither merge nor copy touches it.
     */
    public int searchType;
    private short satNum;//卫星数

    private double distance;
    private double angle;

    private NetInfo netInfo1; //流量卡信息
    private NetInfo netInfo2; //流量卡信息
    private long fieldId;
    private short toppleFlag;

    /**
     * Reads a 33-byte layout in a fixed order: station id (4 bytes), lat, lng and alt (4 each),
     * mode byte, lora power byte, RTK byte, satellite count, two network words, one skipped word
     * and the topple flag. Each call replaces both NetInfo objects, while alias, radioChannel,
     * distance, angle and fieldId keep their values.
     */
    public void merge(msg_custom_command_data48 msg) {
        netInfo1 = new NetInfo();
        netInfo2 = new NetInfo();
        // Each short in msg.data is repacked as one unsigned byte before the typed reads below.
        MAVLinkPayload payload = new MAVLinkPayload(msg.data.length);
        for (short s : msg.data) {
            payload.putUnsignedByte(s);
        }
        // Hex text without leading zeros, e.g. an unsigned value of 43981 becomes "abcd".
        stationId = Long.toHexString(payload.getUnsignedInt());
        // Fixed-point scaling: a raw 305000000 gives latitude 30.5; alt uses 1E4, so a raw 84000
        // gives 8.4.
        lat = payload.getInt() / 1E7;
        lng = payload.getInt() / 1E7;
        alt = payload.getInt() / 1E4;
        // The high nibble picks the receiver type and the low nibble is the work mode; e.g. 0x13
        // gives AutoStation and work mode 3.
        short mbPayload = payload.getUnsignedByte();
        int mbMode = (mbPayload >> 4) & 0x0F;
        if (mbMode == 0) {
            receiverType = ReceiverType.AutoRadio;
        } else if (mbMode == 1) {
            receiverType = ReceiverType.AutoStation;
        }
        radioType = RadioType.LR;
        workMode = mbPayload & 0x0F;
        loraPower = payload.getUnsignedByte();

        // The high nibble is the GNSS board info and the low nibble the fix type; 0x24 gives board
        // 2 and fix type 4.
        short rtkPayload = payload.getUnsignedByte();
        gnssBoard = (rtkPayload >> 4) & 0x0F;
        fixType = rtkPayload & 0x0F;

        satNum = payload.getUnsignedByte();
        // Each network word packs the value stored as imsi in its top 16 bits, a ready byte that
        // counts as ready only when it equals 1, and the ping count in the low byte; 0x00120105
        // gives imsi "18", ready true, ping count 5.
        long net1Payload = payload.getUnsignedInt();
        netInfo1.imsi = String.valueOf((net1Payload >> 16) & 0xFFFF);
        netInfo1.isReady = ((net1Payload >> 8) & 0xFF) == 1;
        netInfo1.pingCount = (short) (net1Payload & 0xFF);

        long net2Payload = payload.getUnsignedInt();
        netInfo2.imsi = String.valueOf((net2Payload >> 16) & 0xFFFF);
        netInfo2.isReady = ((net2Payload >> 8) & 0xFF) == 1;
        netInfo2.pingCount = (short) (net2Payload & 0xFF);
        // This word is read only to step past it to the topple flag.
        payload.getUnsignedInt();
        toppleFlag = payload.getUnsignedByte();
    }

    /**
     * 千寻接收机或距离超过100000米时返回100000米
     *
     * @return 距离
     */
    public double getDistance() {
        // E.g. a distance of 250000 gives 100000, an AutoQx station gives 100000 whatever its
        // distance, and 5000 on an AutoRadio station gives 5000; getRealDistance returns the
        // uncapped value.
        return receiverType == ReceiverType.AutoQx || distance > 100000 ? 100000 : distance;
    }

    /**
     * AutoRadio and AutoStation count as both auto and radio stations; AutoQx is only auto,
     * ManualRadio only radio, and None neither.
     */
    public boolean isAutoStation() {
        return receiverType == ReceiverType.AutoStation || receiverType == ReceiverType.AutoRadio || receiverType == ReceiverType.AutoQx;
    }

    public boolean isRadioStation() {
        return receiverType == ReceiverType.AutoStation || receiverType == ReceiverType.AutoRadio || receiverType == ReceiverType.ManualRadio;
    }

    /**
     * Only stationId, receiverType and radioType decide equality, matching hashCode; stationId
     * must be non-null here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RtcmStationInfo that = (RtcmStationInfo) o;
        return receiverType == that.receiverType && radioType == that.radioType && stationId.equals(that.stationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stationId, receiverType, radioType);
    }

    @Override
    public String toString() {
        return "RtcmStationInfo{" + "id=" + id + ", stationId='" + stationId + '\'' + ", alias='" + alias + '\'' + ", lat=" + lat + ", lng=" + lng + ", alt=" + alt + ", receiverType=" + receiverType + ", radioType=" + radioType + ", radioChannel=" + radioChannel + ", fixType=" + fixType + ", workMode=" + workMode + ", loraPower=" + loraPower + ", gnssBoard=" + gnssBoard + ", satNum=" + satNum + ", distance=" + distance + ", angle=" + angle + ", netInfo1=" + netInfo1 + ", netInfo2=" + netInfo2 + '}';
    }

    /**
     * Copies the id as well.
     */
    public void copy(RtcmStationInfo info) {
        copy(info, true);
    }

    /**
     * 拷贝数据
     *
     * @param info    原数据
     * @param copyId  是否拷贝id
     */
    public void copy(RtcmStationInfo info, boolean copyId) {
        // With copyId false this object keeps its own id while taking every other copied field.
        if (copyId) {
            this.id = info.id;
        }
        this.stationId = info.stationId;
        this.alias = info.alias;

        this.lat = info.lat;
        this.lng = info.lng;
        this.alt = info.alt;

        this.receiverType = info.receiverType;
        this.radioType = info.radioType;
        this.radioChannel = info.radioChannel;

        this.fixType = info.fixType;
        this.workMode = info.workMode;
        this.loraPower = info.loraPower;
        this.gnssBoard = info.gnssBoard;
        this.satNum = info.satNum;

        this.distance = info.distance;
        this.angle = info.angle;

        // Both NetInfo objects are shared rather than cloned, so later changes through either
        // record show in the other; fieldId, toppleFlag and searchType are not copied.
        this.netInfo1 = info.netInfo1;
        this.netInfo2 = info.netInfo2;

    }

    public String getAlias() {
        return alias;
    }

    public double getAlt() {
        return alt;
    }

    public double getAngle() {
        return angle;
    }

    public long getFieldId() {
        return fieldId;
    }

    public int getFixType() {
        return fixType;
    }

    public int getGnssBoard() {
        return gnssBoard;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public short getLoraPower() {
        return loraPower;
    }

    public NetInfo getNetInfo1() {
        return netInfo1;
    }

    public NetInfo getNetInfo2() {
        return netInfo2;
    }

    public int getRadioChannel() {
        return radioChannel;
    }

    public RadioType getRadioType() {
        return radioType;
    }

    public double getRealDistance() {
        return distance;
    }

    public ReceiverType getReceiverType() {
        return receiverType;
    }

    public short getSatNum() {
        return satNum;
    }

    public String getStationId() {
        return stationId;
    }

    public short getToppleFlag() {
        return toppleFlag;
    }

    public int getWorkMode() {
        return workMode;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setAlt(double alt) {
        this.alt = alt;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    /**
     * The setters that return this can be chained; the others return nothing.
     */
    public RtcmStationInfo setDistance(double distance) {
        this.distance = distance;
        return this;
    }

    public void setFieldId(long fieldId) {
        this.fieldId = fieldId;
    }

    public void setFixType(int fixType) {
        this.fixType = fixType;
    }

    public void setGnssBoard(int gnssBoard) {
        this.gnssBoard = gnssBoard;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setLoraPower(short loraPower) {
        this.loraPower = loraPower;
    }

    public void setNetInfo1(NetInfo netInfo1) {
        this.netInfo1 = netInfo1;
    }

    public void setNetInfo2(NetInfo netInfo2) {
        this.netInfo2 = netInfo2;
    }

    public RtcmStationInfo setRadioChannel(int radioChannel) {
        this.radioChannel = radioChannel;
        return this;
    }

    public RtcmStationInfo setRadioType(RadioType radioType) {
        this.radioType = radioType;
        return this;
    }

    public RtcmStationInfo setReceiverType(ReceiverType receiverType) {
        this.receiverType = receiverType;
        return this;
    }

    public void setSatNum(short satNum) {
        this.satNum = satNum;
    }

    public RtcmStationInfo setStationId(String stationId) {
        this.stationId = stationId;
        return this;
    }

    public void setToppleFlag(short toppleFlag) {
        this.toppleFlag = toppleFlag;
    }

    public void setWorkMode(int workMode) {
        this.workMode = workMode;
    }

    /**
     * Status of one network card as unpacked by merge; imsi holds the decimal text of a 16-bit
     * value.
     */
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
}
