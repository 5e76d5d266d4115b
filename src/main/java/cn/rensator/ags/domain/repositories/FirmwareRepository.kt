/*
 * Declares the firmware repository contract: local firmware lookup and firmware updates delivered
 * as flows, plus an app version update.
 */
package cn.rensator.ags.domain.repositories

import java.io.File
import java.util.ArrayList

import kotlinx.coroutines.flow.Flow

/**
 * 固件数据仓库
 */
interface FirmwareRepository {

    /**
     * 从本地检索固件信息
     */
    suspend fun searchFirmwareFromLocal(): Flow<ArrayList<File>>

    /**
     * 更新固件
     */
    suspend fun updateFirmware(path: String): Flow<UpdateFirmwareState>

    /**
     * 更新APP的版本号
     */
    fun updateAppNewVersion(path: String)
}

/**
 * Renders the three Updating fields, for example Updating(currentSize=512, totalSize=2048,
 * progress=0.25).
 */
fun UpdateFirmwareState.Updating.toString() =
    "Updating(currentSize=$currentSize, totalSize=$totalSize, progress=$progress)"
