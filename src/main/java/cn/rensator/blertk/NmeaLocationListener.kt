/*
 * Takes each parsed NMEA location, stores it on the service, and emits a copy to the location flow
 * in a coroutine launched on the service's scope, so invoke itself never suspends.
 */
package cn.rensator.blertk

import android.util.Log

import cn.rensator.blertk.msg.gnss.nmea.BleRtkLocation

import kotlinx.coroutines.launch

class NmeaLocationListener(private val service: BleRtkConnectionService) : (BleRtkLocation) -> Unit {
    override fun invoke(location: BleRtkLocation) {
        Log.d(BleRtkConnectionService.TAG, "NmeaManager: $location")
        service.mLocation = location
        service.coroutineScope.launch {
            BleRtkConnectionService._bleRtkLocationFlow.emit(location.copy())
        }
    }
}
