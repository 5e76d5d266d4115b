/*
 * Callback for extra messages that arrive as plain text strings.
 */
package cn.rensator.rtklib;

public interface IRtkExtraCallback {

    /**
     * 其他消息
     */
    void onExtraMsg(String msg);

}
