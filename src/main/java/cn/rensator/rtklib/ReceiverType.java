package cn.rensator.rtklib;

/**
 * RtcmStationInfo.isAutoStation and isRadioStation group these values; None matches neither.
 */
public enum ReceiverType {
    /**
     * 无
     */
    None,
    /**
     * 接收机-电台
     */
    AutoRadio,
    /**
     * 基站
     */
    AutoStation,
    /**
     * 千寻接收机
     */
    AutoQx,
    /**
     * 手动连接电台
     */
    ManualRadio,
}
