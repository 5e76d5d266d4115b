/*
 * Keeps one process-wide binding to BleRtkConnectionService and exposes the bound instance through
 * bluetoothService. bindService stores the caller's lambdas first and then asks Android to bind.
 * Android later calls the shared connection object, which sets or clears the reference and then
 * forwards to the stored lambdas. unbindService clears the reference itself.
 */
package cn.rensator.blertk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

object BleRtkConnectionManager {

    // 绑定的蓝牙服务
    var bluetoothService: BleRtkConnectionService? = null

    /**
     * 监听BleRtkConnectionService服务的连接和断开
     */
    private val mServiceConnection = object: ServiceConnection {
        // The cast works only for an in-process LocalBinder and throws if the binder is null or of
        // another type.
        override fun onServiceConnected(componentName: ComponentName?, binder: IBinder?) {
            // 服务连接成功
            bluetoothService = (binder as BleRtkConnectionService.LocalBinder).service
            Log.d("测试小明", "onServiceConnected: $" + bluetoothService?.isBlueEnable().toString())
            // The reference is assigned before this call, so the callback can already use
            // bluetoothService.
            onServiceConnected?.invoke()
        }

        // Android calls this when the service process dies unexpectedly, not on a normal unbind.
        override fun onServiceDisconnected(componentName: ComponentName?) {
            // 服务连接断开
            bluetoothService = null
            onServiceDisconnected?.invoke()
        }
    }

    // 服务连接成功回调
    var onServiceConnected: (() -> Unit)? = null

    // 服务连接断开回调
    var onServiceDisconnected: (() -> Unit)? = null

    /**
     * 绑定蓝牙服务
     */
    fun bindService(
        context: Context,
        onServiceConnected: () -> Unit = {},
        onServiceDisconnected: () -> Unit = {},
    ) {
        // These are stored before binding so they are in place when Android connects. A second
        // call replaces the lambdas of the earlier caller.
        this.onServiceConnected = onServiceConnected
        this.onServiceDisconnected = onServiceDisconnected
        context.bindService(
            Intent(context, BleRtkConnectionService::class.java),
            mServiceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    fun unbindService(context: Context) {
        // Android does not deliver onServiceDisconnected for an explicit unbind, so the reference
        // is dropped here.
        context.unbindService(mServiceConnection)
        // The stored onServiceDisconnected lambda is not invoked on this path.
        bluetoothService = null
    }

}
