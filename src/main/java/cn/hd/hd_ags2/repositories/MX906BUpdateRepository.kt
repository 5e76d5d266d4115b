/*
 * Defines an update contract: update takes a path and returns a Flow of UpdateState values that
 * report progress, errors, parse failures, waiting for a reboot and success.
 */
package cn.hd.hd_ags2.repositories

import cn.hd.hd_ags2.HDVersionHeadParse
import kotlinx.coroutines.flow.Flow

interface MX906BUpdateRepository {
    /**
     * Updating works out progress as currentSize divided by totalSize, so 512 of 2048 gives 0.25.
     */
    sealed class UpdateState {
        //升级
        data class Updating(
            val currentSize: Long,
            val totalSize: Long,
            val progress: Float = (currentSize.toDouble() / totalSize).toFloat(),
        ) : UpdateState()

        data class Error(val code: Int, val message: String) : UpdateState()

        object WaitReboot : UpdateState()

        object Success : UpdateState()

        data class ParseError(
            val code: HDVersionHeadParse.ParseResultCode,
        ) : UpdateState()
    }

    suspend fun update(
        path: String,
    ): Flow<UpdateState>
}
