/*
 * Supplies a new BleRtkParse each time it is invoked, usable as a plain function value.
 */
package cn.rensator.blertk

import cn.rensator.blertk.msg.BleRtkParse

/**
 * 创建 [BleRtkParse] 对象.
 */
internal object BleRtkParseFactory :
    () -> BleRtkParse {
    override fun invoke(): BleRtkParse {
        return BleRtkParse()
    }
}
