/*
 * Contract for starting, updating position for and stopping RTK account fetches.
 */
package cn.rensator.rtklib.api;

public interface IRtkApi {
    void startConnect(String deviceId, double lat, double lng, IRtkApiCallback callback);

    void notifyLatlng(double lat ,double lng);

    void stop();
}
