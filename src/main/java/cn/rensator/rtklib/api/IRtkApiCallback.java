/*
 * Receives either a fetched RTK configuration or a numeric status code.
 */
package cn.rensator.rtklib.api;

import cn.rensator.rtklib.RtkConfigInfo;

public interface IRtkApiCallback {
    void onRtkAccount(RtkConfigInfo rtkAccountInfo);

    void onStatus(int status);
}
