/*
 * Radio kinds a station reports; RtcmStationInfo.merge always picks LR.
 */
package cn.rensator.rtklib;

/**
 * 电台类型
 */
public enum RadioType {
    /**
     * 无
     */
    None,
    HX,
    LR,
}
