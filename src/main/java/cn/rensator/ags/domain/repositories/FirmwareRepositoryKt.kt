@file:JvmName("FirmwareRepositoryKt")

package cn.rensator.ags.domain.repositories

/**
 * Prints the three fields, e.g. Updating(currentSize=50, totalSize=200, progress=0.25).
 */
fun UpdateFirmwareState.Updating.toString() =
    "Updating(currentSize=$currentSize, totalSize=$totalSize, progress=$progress)"
