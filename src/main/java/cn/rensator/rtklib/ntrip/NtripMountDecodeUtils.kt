package cn.rensator.rtklib.ntrip

import android.util.Log
import cn.rensator.rtklib.bean.MountPoint

object NtripMountDecodeUtils {
    /**
     * The reply needs more than three space-separated tokens, and the second must be exactly 200.
     * "ICY 200 OK" alone gives three tokens and fails.
     */
    fun getRequestSucc(str: String): Boolean {
        val s = str.split(" ")
        return if (s.size > 3 && s[1] == "200") {
            true
        } else {
            false
        }
    }

    // Parses the "STR;" lines of an NTRIP source table into mount points
    fun parseMountPoint(str: String): ArrayList<MountPoint> {
        val pl: ArrayList<MountPoint> = ArrayList()
        // A line with fewer than 18 fields or a bad number stops parsing. Points added before it
        // are still returned.
        try {
            // do not parse header
            val s: List<String> = str.split("\r\n")
            // Only STR lines count, so the status line, headers and CAS/NET lines are skipped.
            for (i in s.indices) {
                val s1  = s[i]
                // STR; Source type
                if (!s1.startsWith("STR;")) continue

                val nmpstr : List<String> = s1.split(";").map { it.trim() }

                pl.add(
                    MountPoint(
                        nmpstr[0].substringAfter("STR;"),
                        nmpstr[1],
                        nmpstr[2],
                        nmpstr[3],
                        nmpstr[4],
                        nmpstr[5].toInt(),
                        nmpstr[6],
                        nmpstr[7],
                        nmpstr[8],
                        nmpstr[9].toDouble(),
                        nmpstr[10].toDouble(),
                        nmpstr[11].toInt(),
                        nmpstr[12].toInt(),
                        nmpstr[13],
                        nmpstr[14],
                        nmpstr[15],
                        nmpstr[16],
                        nmpstr[17].toInt()
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("NtripMountDecodeUtils", "m err $e")
        }
        return pl
    }
}
