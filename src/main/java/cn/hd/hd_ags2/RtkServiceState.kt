/*
 * Holds an RTK status code and RtkType, both null until known.
 */
package cn.hd.hd_ags2

import cn.rensator.rtklib.api.RtkType

data class RtkServiceState(
    val status: Int? = null,
    val rtkType: RtkType? = null
)
