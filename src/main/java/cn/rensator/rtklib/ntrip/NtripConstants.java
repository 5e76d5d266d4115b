/*
 * Integer status codes that NtripClient's reply parsing passes to its listener: general success,
 * bad password, invalid account, invalid mount point, or an unrecognised error.
 */
package cn.rensator.rtklib.ntrip;

public class NtripConstants {
    public static final int STATUS_SUCCESS = 10000;

    public static final int NTRIP_SERVICE = 30400;
    public static final int NTRIP_BAD_PASSWORD = 30302;
    public static final int NTRIP_ACCOUNT_INVALID = 30301;
    public static final int NTRIP_MOUNTPOINT_INVALID = 30303;
    public static final int NTRIP_UNKNOW_ERROR = 30999;
}
