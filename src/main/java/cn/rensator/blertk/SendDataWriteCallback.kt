package cn.rensator.blertk

import android.util.Log

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

import kotlin.jvm.internal.Ref

class SendDataWriteCallback(
    private val isSuccess: Ref.BooleanRef,
    private val service: BleRtkConnectionService
) : BleWriteCallback() {
    /**
     * isSuccess only marks the write as finished, since a failure also sets it true.
     */
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        isSuccess.element = true
    }

    override fun onWriteFailure(exception: BleException?) {
        // Only error code 102 (device not connected) tears down the link; the remembered MAC stays,
        // so the service reconnects as after any link loss. Other write failures keep the connection.
        if (exception?.code == 102) {
            Log.e("BleRtkConnectionService", "onWriteFailure: $exception")
            BleManager.getInstance().disconnectAllDevice()
            service.isConnected = false
        }
        isSuccess.element = true //最终返回的值，不管写不写成功
    }
}
