/*
 * Models the states a firmware update reports, from progress through success, reboot wait or
 * failure.
 */
package cn.rensator.ags.domain.repositories

import cn.hd.hd_ags2.HDVersionHeadParse

/**
 * 更新固件的状态
 */
sealed class UpdateFirmwareState {
    object WaitReboot: UpdateFirmwareState()
    object Success: UpdateFirmwareState()
    data class Error(val code: Int, val message: String): UpdateFirmwareState()
    /**
     * Progress defaults to a fraction, not a percent: 512 of 2048 gives 0.25, and a totalSize of 0
     * yields NaN or Infinity.
     */
    data class Updating(
        val currentSize: Long,
        val totalSize: Long,
        val progress: Float = (currentSize.toDouble() / totalSize).toFloat()
    ): UpdateFirmwareState()
    data class ParseError(val code: HDVersionHeadParse.ParseResultCode): UpdateFirmwareState()
}
