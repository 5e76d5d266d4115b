/*
 * Handles a failed connection by copying the stored device with isConnecting false, emitting that
 * copy on the device flow and only then saving it to mBleRtkDevice.
 */
package cn.rensator.blertk

private class ConnectFailHandler(private val service: BleRtkConnectionService) {
    suspend operator fun invoke() {
        val rtkDevice = service.mBleRtkDevice.run {
            copy(isConnecting = false)
        }
        BleRtkConnectionService._bleRtkDeviceFlow.emit(rtkDevice)
        service.mBleRtkDevice = rtkDevice
    }
}

suspend fun handleConnectFail(service: BleRtkConnectionService) = ConnectFailHandler(service)()
