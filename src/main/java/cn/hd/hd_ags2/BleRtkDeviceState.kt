/*
 * Maps an RTK service status code to a healthy flag and to display text; both functions treat the
 * same four codes as healthy.
 */
package cn.hd.hd_ags2

fun isRtkServiceOk(status: Int?): Boolean {
    return (status == 0 ||
            status == 2001 ||
            status == 100 ||
            status == 1001)
}

fun getRtkServiceStatus(status: Int?): String {
    if (status == 0 || status == 2001 || status == 100 || status == 1001) {
        return "播发正常"
    }
    if (status == -101 || status == -132) {
        return "网络不可用"
    }
    if (status == -201) {
        return "超出服务范围"
    }
    if (status == -202) {
        return "GGA 格式错误"
    }
    if (status == 101) {
        return "服务启动成功,正在连接"
    }
    if (status == 201) {
        return "服务认证成功"
    }
    if (status == -133) {
        return "服务断开"
    }
    if (status == -9998) {
        return "无数据返回"
    }
    // Null gets its own text, and any unlisted code is shown with its number appended, so -5
    // yields "连接异常:-5".
    return if (status == null) {
        "未连接"
    } else "连接异常:$status"
}
