/*
 * Checks NtripClient and the NTRIP source-table helpers against a one-shot caster served from a
 * background thread on a loopback port. The tests cover the status that each caster answer yields,
 * the line ending given to GGA, and source-table parsing, including a table split across reads or
 * cut inside a character.
 */
package cn.rensator.rtklib.ntrip

import cn.rensator.rtklib.bean.MountPoint
import cn.rensator.rtklib.utils.DataFormUtils
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NtripRulesTest {
    private fun line(point: String) = "STR;$point;id;RTCM 3.2;1004(1);2;GPS;NET;CHN;31.00;121.00;1;0;sw;none;B;N;9600;"

    /** A caster on a loopback port: it reads one request, answers with the parts 100 ms apart, then ends. */
    private fun caster(vararg parts: ByteArray): Int {
        // Port 0 lets the system pick a free port, which is returned while the thread waits to
        // accept.
        val server = ServerSocket(0)
        thread {
            server.use {
                it.accept().use { socket ->
                    val request = StringBuilder()
                    val input = socket.getInputStream()
                    // Reads byte by byte until the request ends in close\r\n, or stops at the end
                    // of the stream.
                    while (!request.endsWith("close\r\n")) request.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
                    for (part in parts) {
                        socket.getOutputStream().write(part)
                        // The pause lets the client see each part in a separate read, which the
                        // split-table cases rely on.
                        Thread.sleep(100)
                    }
                    // The client first sees the end of the stream; the server then drains input
                    // until the client closes.
                    socket.shutdownOutput()
                    while (input.read() != -1) continue
                }
            }
        }
        return server.localPort
    }

    @Test
    fun ntripClientStatusFollowsTheCastersAnswer() {
        // 401 maps to -301, the known ERROR lines map to their NtripConstants codes and any other
        // error maps to NTRIP_UNKNOW_ERROR.
        for ((answer, status) in listOf(
            "ICY 200 OK\r\n" to 201,
            "HTTP/1.0 401 Unauthorized\r\n" to -301,
            "ERROR - Bad Password\r\n" to NtripConstants.NTRIP_BAD_PASSWORD,
            "ERROR - Mount Point Invalid\r\n" to NtripConstants.NTRIP_MOUNTPOINT_INVALID,
            "ERROR - Caster Full\r\n" to NtripConstants.NTRIP_UNKNOW_ERROR)) {
            val statuses = CopyOnWriteArrayList<Int>()
            NtripClient.Builder().setnServer("127.0.0.1").setnPort(caster(answer.toByteArray())).setnMountpoint("MNT")
                .setnUsername("user").setnPassword("pw").setListener(object : NtripClientListener {
                    override fun onDataReceived(bytes: ByteArray) {}
                    override fun onStatus(st: Int) { statuses += st }
                }).build().socketConnect()
            // 100: bytes came in; then the status of the answer.
            assertEquals(answer, listOf(100, status), statuses)
        }
    }

    @Test
    fun ggaGetsOneCrLfLineEnding() {
        val gga = "\$GPGGA,023634.00,3113.5400,N,12128.7000,E,4,12,0.8,15.2,M,8.1,M,1.0,0000*4F"
        // Whether a GGA ends in nothing, CR, LF or CRLF, it comes out with exactly one CRLF.
        assertEquals(List(4) { "$gga\r\n" },
            listOf(gga, "$gga\r", "$gga\n", "$gga\r\n").map { with(DataFormUtils) { it.toCheckGGAForm() } })
    }

    @Test
    fun sourceTableNeeds200AndStopsAtAShortLine() {
        assertFalse(NtripMountDecodeUtils.getRequestSucc("HTTP/1.0 401 Unauthorized\r\n"))
        assertTrue(NtripMountDecodeUtils.getRequestSucc("SOURCETABLE 200 OK\r\nServer: x\r\n\r\n"))
        // B has only four fields, so parsing stops there and C is not returned, though it is well
        // formed.
        assertEquals(listOf("A"), NtripMountDecodeUtils.parseMountPoint(
            "SOURCETABLE 200 OK\r\n\r\n${line("A")}\r\nSTR;B;id;RTCM 3.2\r\n${line("C")}\r\nENDSOURCETABLE\r\n"
        ).map { it.mountPoint })

        // A table that comes after the header, in a later read, is still read.
        val answers = CopyOnWriteArrayList<Response<List<MountPoint>>>()
        val callback = object : NtripInfoRequest.MountPointListCallBack {
            override fun onPointList(list: Response<List<MountPoint>>) { answers += list }
        }
        // The header and the table arrive as two parts; the list is returned and also passed to
        // the callback as a SUCCESS Response.
        val points = NtripInfoRequest.getMountPointList(NtripRequestBean("127.0.0.1",
            caster("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n\r\n".toByteArray(), "${line("A")}\r\nENDSOURCETABLE\r\n".toByteArray())),
            callback)
        assertEquals(listOf("A"), points.map { it.mountPoint })
        assertEquals(listOf(Response(Response.SUCCESS, points)), answers)
        // A character cut between two reads.
        val table = "SOURCETABLE 200 OK\r\n\r\n${line("北京")}\r\nENDSOURCETABLE\r\n".toByteArray()
        // The cut falls just after 0xE5, the first byte of 北, so the name decodes only if both
        // reads are joined before decoding.
        val cut = table.indexOf(0xE5.toByte()) + 1
        assertEquals(listOf("北京"), NtripInfoRequest.getMountPointList(NtripRequestBean("127.0.0.1",
            caster(table.copyOf(cut), table.copyOfRange(cut, table.size))), callback).map { it.mountPoint })
    }
}
