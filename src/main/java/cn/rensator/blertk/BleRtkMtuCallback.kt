/*
 * Wraps the BLE library's MTU callback so that callers pass two optional lambdas, one for the
 * failure exception and one for the new MTU; a null lambda ignores that event.
 */
package cn.rensator.blertk

import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.exception.BleException

/**
 * 设置MTU回调
 */
class BleRtkMtuCallback(
    private val setMtuFailureListener: ((BleException)-> Unit)?,
    private val mtuChangedListener: ((Int)-> Unit)?
) : BleMtuChangedCallback() {

    override fun onSetMTUFailure(exception: BleException) {
        setMtuFailureListener?.invoke(exception)
    }

    override fun onMtuChanged(mtu: Int) {
        mtuChangedListener?.invoke(mtu)
    }

}
