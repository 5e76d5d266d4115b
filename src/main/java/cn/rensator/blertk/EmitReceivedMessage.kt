/*
 * Pushes a received message into the service's shared message flow for every collector.
 */
package cn.rensator.blertk

import cn.rensator.blertk.msg.BleRtkMessage

/**
    emit 收到的消息给所有 collect, 通常在onReceive方法里内
 */
suspend fun emitReceivedMessage(msg: BleRtkMessage) {
    BleRtkConnectionService._messageFlow.emit(msg)
}
