/*
 * Sends a message retryCount + 1 times, so three times for a retryCount of 2, and waits the
 * interval after each send, the last one included.
 */
package cn.rensator.blertk

import cn.rensator.blertk.msg.BleRtkMessage

import kotlinx.coroutines.delay

suspend fun sendMessageRepeatedly(
    retryCount: Int,
    service: BleRtkConnectionService,
    msg: BleRtkMessage,
    interval: Long //重复间隔时间
) {
    for (i in 0..retryCount) {
        service.sendMessage(msg)
        delay(interval)
    }
}
