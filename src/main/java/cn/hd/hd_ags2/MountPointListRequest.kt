/*
 * Action that, when invoked, requests the NTRIP mount-point list for the stored request bean,
 * passing the activity along.
 */
package cn.hd.hd_ags2

import cn.rensator.rtklib.ntrip.NtripInfoRequest
import cn.rensator.rtklib.ntrip.NtripRequestBean

class MountPointListRequest(
    private val ntripRequestBean: NtripRequestBean,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        NtripInfoRequest.getMountPointList(ntripRequestBean, activity)
    }
}
