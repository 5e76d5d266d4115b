/*
 * Fetches an NTRIP caster's source table over a plain TCP socket and turns it into mount points.
 * getMountPointList connects and sends one HTTP GET for "/". It reads until the caster closes the
 * connection, then hands the text to NtripMountDecodeUtils, which checks the status line before
 * parsing the table. A success or an exception goes to the callback, and the list is also
 * returned. The socket and stream fields belong to the object, so overlapping calls replace each
 * other's references.
 */
package cn.rensator.rtklib.ntrip

import android.util.Log
import cn.rensator.rtklib.bean.MountPoint
import cn.rensator.rtklib.utils.HexUtil
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException

object NtripInfoRequest {
    private var nSocket: Socket? = null
    private var nis: InputStream? = null
    private var nos: OutputStream? = null

    /**
     * Blocks on connect and read, so callers must run it off Android's main thread. It returns an
     * empty list if the socket does not report connected or the status check fails, and in those
     * cases the callback is not called.
     */
    fun getMountPointList(
        bean : NtripRequestBean,
        callback: MountPointListCallBack
    ): List<MountPoint> {
        var list : List<MountPoint> = emptyList()
        try {
            val addr = InetSocketAddress(bean.ip, bean.port)
            nSocket = Socket()
            nSocket!!.connect(addr, bean.CONNECT_TIME_OUT)
            if (nSocket!!.isConnected) {
                Log.e(TAG, "getMountPointList ntrip nsocket.isConnected()")
                // Read timeout in milliseconds. A read that stalls longer throws
                // SocketTimeoutException, which is reported as TIME_OUT.
                nSocket!!.soTimeout = bean.SOCKET_TIME_OUT
                nis = nSocket!!.getInputStream()
                nos = nSocket!!.getOutputStream()

                // "Connection: close" asks the caster to close after sending the table, which lets
                // the read loop below get -1 and stop.
                val request = ("GET / HTTP/1.1\r\n"
                        + "Host:" + bean.ip + "\r\n" + "User-Agent: NTRIP JavaNTRIPClient/20190711\r\n"
                        + "Connection: close\r\n\r\n")
                // Closing either stream through use also closes the socket, so these paths need no
                // separate close.
                nos!!.use{ out ->
                    out.write(request.toByteArray())
                    nis!!.use { input ->
                        val buf = ByteArray(bean.SOCKET_READ_MAX)
                        // The reply is parsed once the caster has ended the stream: a table may
                        // come in several reads, and a character cut between two stays whole.
                        var bytes = ByteArray(0)
                        var len = input.read(buf, 0, bean.SOCKET_READ_MAX)
                        while (len != -1) {
                            val socketRead = ByteArray(len)
                            System.arraycopy(buf, 0, socketRead, 0, len)
                            bytes += socketRead
                            len = input.read(buf, 0, bean.SOCKET_READ_MAX)
                        }
                        val res = HexUtil.toString(bytes)
                        if (NtripMountDecodeUtils.getRequestSucc(res)) {
                            list = NtripMountDecodeUtils.parseMountPoint(res)
                            Log.d(TAG, "getMountPointList: ${list.size}")
                            list.forEach{ mountPoint: MountPoint ->
                                Log.d(TAG, "getMountPointList: ${mountPoint.mountPoint}")
                            }
                            callback.onPointList(
                                Response(
                                    Response.SUCCESS,
                                    list
                                )
                            )
                        }
                    }
                }

            } else {
                Log.e(TAG, "Ntrip nsocket.Un Connected()")
            }
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "Ntrip SocketTimeoutException $e")
            callback.onPointList(Response(Response.TIME_OUT, null, e.toString()))
        } catch (e: SocketException) {
            Log.e(TAG, "Ntrip SocketException $e")
            callback.onPointList(Response(Response.ERR_REQUEST, null, e.toString()))
        } catch (e: Exception) {
            Log.e(TAG, "Ntrip Exception $e")
            callback.onPointList(Response(Response.ERR_UNKNOW, null, e.toString()))
        }
        return list
    }

    interface MountPointListCallBack {
        fun onPointList(list: Response<List<MountPoint>>)
    }

    val TAG = "NtripInfoRequest"
}
