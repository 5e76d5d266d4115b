/*
 * Immutable holder for one station record: eighteen values of text, integer codes and a
 * latitude/longitude pair, with equality, copy and toString generated by the data class.
 */
package cn.rensator.rtklib.bean

data class MountPoint(
    val station: String,
    val mountPoint: String,
    val identifier: String,
    val format: String,
    val dataFrequency: String,
    val carrierPhaseData: Int,
    val navigator: String,
    val networkType: String,
    val country: String,
    val latitude: Double,
    val longitude: Double,
    val sentNMEA: Int,
    val stationType: Int,
    val provider: String,
    val compactionAlgorithm: String,
    val accessProtection: String,
    val fee: String,
    val bitrate: Int
)
