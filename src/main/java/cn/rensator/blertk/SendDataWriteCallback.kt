package cn.rensator.blertk

import android.util.Log

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

import kotlin.jvm.internal.Ref

class SendDataWriteCallback(
    private val writeFinished: Ref.BooleanRef,
    private val service: BleRtkConnectionService
) : BleWriteCallback() {
    /**
     * writeFinished is set on a failure as well, so it tells only that the write is over.
     */
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        writeFinished.element = true
    }

    override fun onWriteFailure(exception: BleException?) {
        // Only error code 102 (device not connected) tears down the link; the remembered MAC stays,
        // so the service reconnects as after any link loss. Other write failures keep the connection.
        if (exception?.code == 102) {
            Log.e(BleRtkConnectionService.TAG, "onWriteFailure: $exception")
            BleManager.getInstance().disconnectAllDevice()
            service.isConnected = false
        }
        writeFinished.element = true //最终返回的值，不管写不写成功
    }
}
