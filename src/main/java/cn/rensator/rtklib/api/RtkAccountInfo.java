/*
 * Holds credentials for an RTK correction source, tagged by an int type that the caller passes to
 * the constructor. NtripAccount carries host, port, mount point and login, and can be changed
 * through setters. QxAccount carries device and app credentials with an SDK KeyType and is
 * read-only after construction. Nothing checks that the type given matches the subclass used.
 */
package cn.rensator.rtklib.api;

import com.qxwz.sdk.types.KeyType;

public class RtkAccountInfo {
    /**
     * Intended type values; the constructor accepts any int, including ones other than these two.
     */
    public static final int TYPE_NTRIP = 1;
    public static final int TYPE_QX = 2;

    public int getType() {
        return type;
    }

    /**
     * Set only by the constructor and has no setter, so the NtripAccount setters never change it.
     */
    protected int type;

    public RtkAccountInfo(int type){
        this.type = type;
    }

    /**
     * Every field but type has a setter, so one instance can be pointed at another host or login
     * without rebuilding it.
     */
    public static class NtripAccount extends RtkAccountInfo {
        private String host;
        private int port;
        private String amountPoint;
        private String username;
        private String password;

        /**
         * Formats all five fields as name=value pairs, with string values in single quotes.
         */
        @Override
        public String toString() {
            return "NtripAccount{" +
                    "host='" + host + '\'' +
                    ", port=" + port +
                    ", amountPoint='" + amountPoint + '\'' +
                    ", username='" + username + '\'' +
                    ", password='" + password + '\'' +
                    '}';
        }

        /**
         * type is stored as given, and getType reports that value rather than anything taken from
         * the subclass.
         */
        public NtripAccount(int type, String host, int port, String amountPoint,
                            String username, String password) {
            super(type);
            this.host = host;
            this.port = port;
            this.amountPoint = amountPoint;
            this.username = username;
            this.password = password;
        }


        public String getAmountPoint() {
            return amountPoint;
        }

        public String getHost() {
            return host;
        }

        public String getPassword() {
            return password;
        }

        public int getPort() {
            return port;
        }

        public String getUsername() {
            return username;
        }


        public void setAmountPoint(String amountPoint) {
            this.amountPoint = amountPoint;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }


    /**
     * All fields are private with getters only, so the values are fixed once the object is built.
     */
    public static class QxAccount extends RtkAccountInfo{
        private String deviceId;
        private String deviceType;
        private String appKey;
        private String appSecret;
        private KeyType sdkKeyType;

        /**
         * The keyType argument is kept as sdkKeyType, which getSdkKeyType returns.
         */
        public QxAccount(int type, String deviceId, String deviceType, String appKey, String appSecret, KeyType keyType) {
            super(type);
            this.deviceId = deviceId;
            this.deviceType = deviceType;
            this.appKey = appKey;
            this.appSecret = appSecret;
            this.sdkKeyType = keyType;
        }

        @Override
        public String toString() {
            return "QxAccount{" +
                    "deviceId='" + deviceId + '\'' +
                    ", deviceType='" + deviceType + '\'' +
                    ", appKey='" + appKey + '\'' +
                    ", appSecret='" + appSecret + '\'' +
                    ", sdkKeyType=" + sdkKeyType +
                    '}';
        }

        public String getAppKey() {
            return appKey;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public KeyType getSdkKeyType() {
            return sdkKeyType;
        }
    }
}
