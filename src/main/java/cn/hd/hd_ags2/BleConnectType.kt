package cn.hd.hd_ags2

enum class BleConnectType {
    DISCONNECTED, // 未连接
    DISCONNECTING, // 断开中
    SERACHING,
    CONNECTED, // 已连接
    CONNECTING, // 连接中
    /**
     * NULL is an ordinary enum constant here, not Kotlin null.
     */
    NULL,
}
