/*
 * Request body that Gson serializes to JSON by field name before it is AES-encrypted; the support
 * list is joined into one comma-separated string.
 */
package cn.rensator.rtklib.api.old;

public class GetRtkAccountInfoRequest {

    /**
     * Default support list, which the short constructor joins to
     * qx_dsk,qx_ak,cmcc_sdk,CMCC_TIME_POOL.
     */
    private static final String[] cors_support = {"qx_dsk", "qx_ak", "cmcc_sdk", "CMCC_TIME_POOL"};

    private String deviceId;
    private String versionMode;
    private double lat;
    private double lng;
    private boolean tempDeviceMode;
    private boolean dsk ;
    private String support;
    private String boardtype;
    private String mode;

    public GetRtkAccountInfoRequest(String deviceId, String versionMode, double lat, double lng,
                                    boolean tempDeviceMode, boolean dsk, String[] support,
                                    String boardtype, String mode) {
        this.deviceId = deviceId;
        this.versionMode = versionMode;
        this.lat = lat;
        this.lng = lng;
        this.tempDeviceMode = tempDeviceMode;
        this.dsk = dsk;
        this.boardtype = boardtype;
        this.mode = mode;
        StringBuilder sb = new StringBuilder();
        // Commas go only between entries: {"a","b"} becomes a,b, and an empty array gives an empty
        // string.
        for (int i = 0; i < support.length; i++) {
            if (i != 0) {
                sb.append(',');
            }
            sb.append(support[i]);
        }
        this.support = sb.toString();
    }

    /**
     * Fixes versionMode to version3, sets both flags true, board type to 906B and mode to
     * version5.
     */
    public GetRtkAccountInfoRequest(String deviceId, double lat, double lng) {
        this(deviceId, "version3", lat, lng, true, true, cors_support, "906B",
                "version5");
    }
}
