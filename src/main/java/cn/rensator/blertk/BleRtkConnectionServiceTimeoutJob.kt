/*
 * Waits the given milliseconds, then logs a receive timeout to file.
 */
package cn.rensator.blertk

import com.blankj.utilcode.util.LogUtils

/**
 * 超时任务：等待指定时间后记录接收超时
 */
suspend fun timeoutJob(delayTime: Long) {
    // Cancelling the coroutine during this delay skips the timeout log.
    kotlinx.coroutines.delay(delayTime)
    LogUtils.file("zcl", "RECEIVE TIMEOUT---->:")
}
