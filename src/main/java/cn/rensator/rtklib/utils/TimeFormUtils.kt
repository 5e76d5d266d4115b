/*
 * Formats epoch milliseconds with a SimpleDateFormat pattern in the default time zone.
 */
package cn.rensator.rtklib.utils

import java.text.SimpleDateFormat

/** 时间格式化 */
fun Long.getFormTime(formStr: String = "yyyy-MM-dd HH-mm-ss"): String = let {
    SimpleDateFormat(formStr).format(it)
}
