/*
 * Checks the status line of a caster reply and parses its source table into MountPoint objects.
 * getMountPointList parses only when the check passes.
 */
package cn.rensator.rtklib.ntrip

import android.util.Log
import cn.rensator.rtklib.bean.MountPoint

object NtripMountDecodeUtils {
    /**
     * Splits on single spaces and requires the second token to be "200" with more than three
     * tokens in all. For example, "HTTP/1.1 200 OK" followed by headers passes, while a bare "ICY
     * 200 OK" fails.
     */
    fun getRequestSucc(str: String): Boolean {
        val tokens = str.split(" ")
        return if (tokens.size > 3 && tokens[1] == "200") {
            true
        } else {
            false
        }
    }

    // Parses the "STR;" lines of an NTRIP source table into mount points
    fun parseMountPoint(str: String): ArrayList<MountPoint> {
        val points: ArrayList<MountPoint> = ArrayList()
        try {
            // do not parse header
            val lines: List<String> = str.split("\r\n")
            for (i in lines.indices) {
                val line  = lines[i]
                // STR; Source type
                if (!line.startsWith("STR;")) continue

                // Each STR line needs at least 18 fields: 5, 11, 12 and 17 must be integers, and 9
                // and 10 must be doubles. The first line that breaks this throws, and the catch
                // below returns only the points added before it.
                val fields : List<String> = line.split(";").map { it.trim() }

                points.add(
                    MountPoint(
                        fields[0].substringAfter("STR;"),
                        fields[1],
                        fields[2],
                        fields[3],
                        fields[4],
                        fields[5].toInt(),
                        fields[6],
                        fields[7],
                        fields[8],
                        fields[9].toDouble(),
                        fields[10].toDouble(),
                        fields[11].toInt(),
                        fields[12].toInt(),
                        fields[13],
                        fields[14],
                        fields[15],
                        fields[16],
                        fields[17].toInt()
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("NtripMountDecodeUtils", "m err $e")
        }
        return points
    }
}
