/*
 * Holds the connection settings for one RTK correction source: an RtkType tag plus one nested
 * settings object per kind of source (auto, QX, CMCC, plain NTRIP, radio), an auto-mode flag and
 * station info. The static Builder creates a config of one type and fills only the nested object
 * or objects for that type, leaving the rest null, so readers must pick the object that matches
 * getRtkType(). Radio settings are assembled through RadioConfigInfo.Builder. The nested toString
 * methods print secrets and passwords only after passing them through
 * AesPKCS7PaddingUtil.INSTANCE.encryptData.
 */
package cn.rensator.rtklib;

import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.utils.AesPKCS7PaddingUtil;

import com.cmcc.sy.hap.sdk.ServerPortEnum;

import java.util.Locale;
import java.util.Objects;

/**
 * rtk相关的连接信息
 */
public class RtkConfigInfo {

    //rtk服务类型
    private RtkType rtkType;
    //自动模式连接信息
    private AutoConfigInfo autoConfigInfo;
    //千寻位置连接信息
    private QxConfigInfo qxConfigInfo;
    //中移连接信息
    private CmccConfigInfo cmccConfigInfo;
    //公用NtripRTK连接信息
    private NtripConfigInfo ntripConfigInfo;
    //电台连接信息
    private RadioConfigInfo radioConfigInfo;
    //是否是自动模式
    private boolean isAutoMode = false;

    private String mode = "";
    //定位基准站信息
    private RtcmStationInfo stationInfo = null;

    /**
     * Only the type is set here, so every nested settings object and stationInfo start as null
     * until a setter or a Builder method fills them.
     */
    public RtkConfigInfo(RtkType rtkType) {
        this.rtkType = rtkType;
    }

    public boolean isAutoMode() {
        return isAutoMode;
    }

    /**
     * No Builder method touches this flag, so configs made through Builder always start with
     * isAutoMode false.
     */
    public void setAutoMode(boolean autoMode) {
        isAutoMode = autoMode;
    }

    public AutoConfigInfo getAutoConfigInfo() {
        return autoConfigInfo;
    }

    public void setAutoConfigInfo(AutoConfigInfo autoConfigInfo) {
        this.autoConfigInfo = autoConfigInfo;
    }

    public QxConfigInfo getQxConfigInfo() {
        return qxConfigInfo;
    }

    public void setQxConfigInfo(QxConfigInfo qxConfigInfo) {
        this.qxConfigInfo = qxConfigInfo;
    }

    public CmccConfigInfo getCmccConfigInfo() {
        return cmccConfigInfo;
    }

    public RadioConfigInfo getRadioConfigInfo() {
        return radioConfigInfo;
    }

    public void setRadioConfigInfo(RadioConfigInfo radioConfigInfo) {
        this.radioConfigInfo = radioConfigInfo;
    }

    public void setCmccConfigInfo(CmccConfigInfo cmccConfigInfo) {
        this.cmccConfigInfo = cmccConfigInfo;
    }

    public NtripConfigInfo getNtripConfigInfo() {
        return ntripConfigInfo;
    }

    public void setNtripConfigInfo(NtripConfigInfo ntripConfigInfo) {
        this.ntripConfigInfo = ntripConfigInfo;
    }

    public RtkType getRtkType() {
        return rtkType;
    }

    public void setRtkType(RtkType rtkType) {
        this.rtkType = rtkType;
    }

    public RtcmStationInfo getStationInfo() {
        return stationInfo;
    }

    public void setStationInfo(RtcmStationInfo stationInfo) {
        this.stationInfo = stationInfo;
    }

    /**
     * Keeps no state of its own, so one instance can be reused for any number of configs. Each
     * method writes the private fields of the new config directly, skipping the setters.
     */
    public static class Builder {

        public RtkConfigInfo buildAutoRtk(String deviceId, double lat, double lng) {
            final RtkConfigInfo config = new RtkConfigInfo(RtkType.AUTO);
            config.autoConfigInfo = new AutoConfigInfo(deviceId, lat, lng);
            return config;
        }

        public RtkConfigInfo buildQxRtk(String deviceId, String deviceType, String keyType, String key, String secret) {
            final RtkConfigInfo config = new RtkConfigInfo(RtkType.QX);
            config.qxConfigInfo = new QxConfigInfo(deviceId, deviceType, keyType, key, secret);
            return config;
        }

        /**
         * This short overload always uses CMCC_PORT_C and leaves authType at its field default,
         * while the longer overload below falls back to CMCC_PORT_A for an unknown port name.
         */
        public RtkConfigInfo buildCmccRtk(String deviceId, String host, String mount, String username, String pw) {
            final RtkConfigInfo config = new RtkConfigInfo(RtkType.CMCC);
            config.cmccConfigInfo = new CmccConfigInfo(deviceId, host, ServerPortEnum.CMCC_PORT_C, mount, username, pw);

            return config;
        }

        public RtkConfigInfo buildCmccRtk(String deviceId, String host, String port, String mount, String username, String pw, String authenticationType) {
            final RtkConfigInfo config = new RtkConfigInfo(RtkType.CMCC);
            ServerPortEnum spe = ServerPortEnum.CMCC_PORT_A;
            // Matching is exact and case-sensitive: "WGS84" or "CMCC_PORT_B" gives CMCC_PORT_B,
            // while "wgs84" or any other unlisted text keeps CMCC_PORT_A. A null port makes the
            // String switch throw NullPointerException.
            switch (port) {
                case "CGCS2000", "CMCC_PORT_A" -> spe = ServerPortEnum.CMCC_PORT_A;
                case "WGS84", "CMCC_PORT_B" -> spe = ServerPortEnum.CMCC_PORT_B;
                case "ITRF2008", "CMCC_PORT_C" -> spe = ServerPortEnum.CMCC_PORT_C;
            }
            // The seven-argument constructor normalises authenticationType, so blank or null input
            // ends up as "cmcc_time_pool".
            config.cmccConfigInfo = new CmccConfigInfo(deviceId, host, spe, mount, username, pw, authenticationType);

            return config;
        }


        public RtkConfigInfo buildCorsRtk(String host, int port, String mountName, String username, String password) {
            RtkConfigInfo config = new RtkConfigInfo(RtkType.NTRIP);
            config.ntripConfigInfo = new NtripConfigInfo(host, port, mountName, username, password);
            return config;
        }

        /**
         * The HD type is the only one built with two settings objects, NTRIP and radio, so code
         * handling HD must read both.
         */
        public RtkConfigInfo buildHdRtk(
                String host, int port, String mountName, String username, String password, RadioConfigInfo radioConfigInfo
                                       ) {
            RtkConfigInfo config = new RtkConfigInfo(RtkType.HD);
            config.ntripConfigInfo = new NtripConfigInfo(host, port, mountName, username, password);
            config.radioConfigInfo = radioConfigInfo;
            return config;
        }

        /**
         * The caller's RadioConfigInfo is stored as given, with no copy, so later changes to it
         * show up in this config.
         */
        public RtkConfigInfo buildRadioRtk(RadioConfigInfo radioConfigInfo) {
            RtkConfigInfo config = new RtkConfigInfo(RtkType.RADIO);
            config.radioConfigInfo = radioConfigInfo;
            return config;
        }
    }


    /**
     * Plain public fields with a no-arg constructor, so instances can also be filled field by
     * field after construction.
     */
    public static class QxConfigInfo {
        public String deviceId;
        public String deviceType;
        public String keyType;
        public String key;
        public String secret;

        public QxConfigInfo() {
        }

        public QxConfigInfo(String deviceId, String deviceType, String keyType, String key, String secret) {
            this.deviceId = deviceId;
            this.deviceType = deviceType;
            this.keyType = keyType;
            this.key = key;
            this.secret = secret;
        }

        /**
         * Here the secret is printed only as encryptData output, while key and the other fields
         * are printed as they are.
         */
        @Override
        public String toString() {
            return "QxConfigInfo{" +
                    "deviceId='" + deviceId + '\'' +
                    ", deviceType='" + deviceType + '\'' +
                    ", keyType=" + keyType +
                    ", key='" + key + '\'' +
                    ", secret='" + AesPKCS7PaddingUtil.INSTANCE.encryptData(secret) + '\'' +
                    '}';
        }
    }

    public static class CmccConfigInfo {
        public String deviceId;
        //后台服务地址
        public String serverHost;

        /**
         * The field default that the six-argument constructor keeps, and that the seven-argument
         * one reuses for null or blank input.
         */
        public String authType = "cmcc_time_pool";

        //后台拉流端口
        public ServerPortEnum serverPort;
        //基站名称
        public String mountPoint;
        public String userName;
        public String password;

        public CmccConfigInfo() {
        }

        /**
         * authType is left out of this string, and the password appears only as encryptData
         * output.
         */
        @Override
        public String toString() {
            return "CmccConfigInfo{" +
                    "deviceId='" + deviceId + '\'' +
                    ", serverHost='" + serverHost + '\'' +
                    ", serverPort=" + serverPort +
                    ", mountPoint='" + mountPoint + '\'' +
                    ", userName='" + userName + '\'' +
                    ", password='" + AesPKCS7PaddingUtil.INSTANCE.encryptData(password) + '\'' +
                    '}';
        }

        public CmccConfigInfo(String deviceId, String serverHost, ServerPortEnum serverPort, String mountPoint, String userName, String password) {
            this.deviceId = deviceId;
            this.serverHost = serverHost;
            this.serverPort = serverPort;
            this.mountPoint = mountPoint;
            this.userName = userName;
            this.password = password;

        }

        public CmccConfigInfo(String deviceId, String serverHost, ServerPortEnum serverPort, String mountPoint, String userName, String password, String type) {
            this.deviceId = deviceId;
            this.serverHost = serverHost;
            this.serverPort = serverPort;
            this.mountPoint = mountPoint;
            this.userName = userName;
            this.password = password;
            // trim() is used only for the emptiness test, so "  " counts as blank and gives the
            // default. Non-blank input keeps its spaces: " Pool " becomes " pool ".
            if (type == null || type.trim().equals("")) {
                this.authType = "cmcc_time_pool";
            } else {
                // Locale.ROOT makes the lowercasing the same on every device locale, so letters
                // such as "I" do not turn into locale-specific forms.
                this.authType = type.toLowerCase(
                        Locale.ROOT);
            }
        }
    }

    /**
     * Used for both the NTRIP and HD types. serverPort is a plain int here, unlike the enum used
     * by CmccConfigInfo.
     */
    public static class NtripConfigInfo {
        public String serverHost;
        public int serverPort;
        public String mountPoint;
        public String userName;
        public String password;

        public NtripConfigInfo() {
        }

        public NtripConfigInfo(String serverHost, int serverPort, String mountPoint, String userName, String password) {
            this.serverHost = serverHost;
            this.serverPort = serverPort;
            this.mountPoint = mountPoint;
            this.userName = userName;
            this.password = password;
        }

        /**
         * Host, port, mount point and user name are printed as they are; only the password goes
         * through encryptData.
         */
        @Override
        public String toString() {
            return "NtripConfigInfo{" +
                    "serverHost='" + serverHost + '\'' +
                    ", serverPort=" + serverPort +
                    ", mountPoint='" + mountPoint + '\'' +
                    ", userName='" + userName + '\'' +
                    ", password='" + AesPKCS7PaddingUtil.INSTANCE.encryptData(password) + '\'' +
                    '}';
        }
    }

    public static class AutoConfigInfo {
        public String deviceId;
        public double lat;
        public double lng;

        public AutoConfigInfo(String deviceId, double lat, double lng) {
            this.deviceId = deviceId;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public String toString() {
            return "AutoConfigInfo{" +
                    "deviceId='" + deviceId + '\'' +
                    ", lat=" + lat +
                    ", lng=" + lng +
                    '}';
        }
    }

    /**
     * The nested settings classes shown here do not override equals, so Objects.equals compares
     * them by identity: two configs built by separate Builder calls with equal arguments still
     * compare unequal. The mode field takes no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RtkConfigInfo that = (RtkConfigInfo) o;
        return this.isAutoMode == that.isAutoMode &&
                rtkType == that.rtkType && Objects.equals(autoConfigInfo, that.autoConfigInfo) &&
                Objects.equals(qxConfigInfo, that.qxConfigInfo) && Objects.equals(cmccConfigInfo, that.cmccConfigInfo) &&
                Objects.equals(ntripConfigInfo, that.ntripConfigInfo) && Objects.equals(radioConfigInfo, that.radioConfigInfo) &&
                Objects.equals(stationInfo, that.stationInfo);
    }

    /**
     * Hashes exactly the fields that equals compares, so equal configs always get equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(rtkType, autoConfigInfo, qxConfigInfo, cmccConfigInfo, ntripConfigInfo, radioConfigInfo, isAutoMode, stationInfo);
    }

    @Override
    public String toString() {
        return "RtkConfigInfo{" +
                "rtkType=" + rtkType +
                ", autoConfigInfo=" + autoConfigInfo +
                ", qxConfigInfo=" + qxConfigInfo +
                ", cmccConfigInfo=" + cmccConfigInfo +
                ", ntripConfigInfo=" + ntripConfigInfo +
                ", radioConfigInfo=" + radioConfigInfo +
                ", isAutoMode=" + isAutoMode +
                ", stationInfo=" + stationInfo +
                '}';
    }

    /**
     * Holds the builder object itself rather than copies of its values, so a setter called on that
     * builder after build() also changes this config.
     */
    public static class RadioConfigInfo {
        public Builder builder;

        public RadioConfigInfo() {
        }

        /**
         * Stores the reference without copying. build() passes this, so the config and its builder
         * share one set of fields.
         */
        public RadioConfigInfo(Builder builder) {
            this.builder = builder;
        }

        @Override
        public String toString() {
            return "RadioConfigInfo{" +
                    "builder=" + builder +
                    '}';
        }

        /**
         * The field initialisers are the defaults for any setting not overridden: LR type, channel
         * 0, "/dev/ttyMSM2", 9600 for sky and config baud rates, and 115200 for receive. Each
         * setter returns this, so calls can be chained before build().
         */
        public static final class Builder {
            public RadioType radioType = RadioType.LR;
            public int radioChannel = 0;
            public String serialPortPath = "/dev/ttyMSM2";
            public int skyBaudRate = 9600;
            public int configBaudRate = 9600;
            public int recvBaudRate = 115200;

            /**
             * Each call wraps the same builder, so two configs built from one builder share and
             * see each other's later changes.
             */
            public RadioConfigInfo build() {
                return new RadioConfigInfo(this);
            }

            public Builder setSkyBaudRate(int skyBaudRate) {
                this.skyBaudRate = skyBaudRate;
                return this;
            }

            public Builder setRadioType(RadioType radioType) {
                this.radioType = radioType;
                return this;
            }

            public Builder setRadioChannel(int radioChannel) {
                this.radioChannel = radioChannel;
                return this;
            }


            public Builder setSerialPortPath(String serialPortPath) {
                this.serialPortPath = serialPortPath;
                return this;
            }

            public Builder setConfigBaudRate(int configBaudRate) {
                this.configBaudRate = configBaudRate;
                return this;
            }

            public Builder setRecvBaudRate(int recvBaudRate) {
                this.recvBaudRate = recvBaudRate;
                return this;
            }

            /**
             * skyBaudRate is not part of this string even though it is a field.
             */
            @Override
            public String toString() {
                return "Builder{" +
                        "radioType=" + radioType +
                        ", radioChannel=" + radioChannel +
                        ", serialPortPath='" + serialPortPath + '\'' +
                        ", configBaudRate=" + configBaudRate +
                        ", recvBaudRate=" + recvBaudRate +
                        '}';
            }
        }
    }
}
