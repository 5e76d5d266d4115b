package cn.rensator.rtklib;

import cn.rensator.rtklib.api.RtkType;

/**
 * RTKlib回调
 */
public interface IRtkCallback {
    /**
     * 设备连接状态
     */
    void onStatus(int status);

    /**
     * RTK数据回调
     *
     * @param type 数据类型
     * @param data 数据
     */
    void onData(RtkType type, byte[] data);

    /**
     * 设备运行配置
     *
     * @param info 配置信息
     */
    void onRtkConfig(RtkConfigInfo info);
}
