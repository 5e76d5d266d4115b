/*
 * Tests the BLE link through AppHost: scanning, a connected receiver feeding device info and
 * locations to Flutter as JSON, the polling and configuration writes, checkVersion, reconnection
 * after link loss, a requested disconnect, and a refused connection. last pulls the newest JSON
 * sent under a code.
 */
package cn.rensator.blertk

import cn.hd.hd_ags2.AppHost
import cn.hd.hd_ags2.MainActivity
import cn.rensator.blertk.msg.BleRtkMessage
import cn.rensator.blertk.msg.msg_gnss
import cn.rensator.blertk.msg.msg_heartbeat
import cn.rensator.blertk.msg.msg_param_read
import cn.rensator.blertk.msg.msg_param_read_ack
import com.clj.fastble.BleManager
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BleLinkTest {
    private val mac = "C0:FF:EE:00:00:01"
    private val ble = BleManager.getInstance()
    private val host = AppHost()

    @After
    fun tearDown() {
        host.close()
        // Once the activity unbinds, the destroyed service is no longer handed out.
        assertNull(BleRtkConnectionManager.bluetoothService)
    }

    /**
     * Takes the newest message starting with the code and 、, and parses the text after the first 、
     * as JSON.
     */
    private fun last(code: String) =
        JSONObject(host.toFlutter.last { it.startsWith("$code、") }.substringAfter("、"))

    @Test
    fun scanReportsReceiversInRangeThenFinishes() {
        ble.putInRange("BR260-0001", mac)
        ble.putInRange("HD210-0002", "C0:FF:EE:00:00:02")
        ble.putInRange("Headphones", "C0:FF:EE:00:00:03")
        host.fromFlutter(MainActivity.SCAN)
        // 10 s covers the whole scan, up to the finish message.
        host.idle(10_000)
        // The exact list drops "Headphones"; the two receivers come in the order they were put in
        // range, then the finish message.
        assertEquals(
            listOf("0X03、BR260-0001、$mac", "0X03、HD210-0002、C0:FF:EE:00:00:02", MainActivity.SCAN_FINISH),
            host.toFlutter
        )
    }

    @Test
    fun connectedReceiverFeedsDeviceInfoAndLocations() {
        host.connect("BR260-0001", mac)
        // One packet at a time, as the receiver answers; a short PDTINFO text holds no version.
        for (packet in listOf(
            paramAck(6, byteArrayOf(2, 0, 0, 0)), paramAck(2, "V1.2.3".toByteArray()),
            paramAck(4, "MX906B_V2".toByteArray()), msg_heartbeat().apply { batteryLevel = 3.95f; isGnssOn = true },
            msg_gnss().apply { gnssData = "\$PDTINFO,1\r\n".toByteArray() }
        )) {
            // One packet every 100 ms, so each answer is handled before the next arrives.
            host.receiverSends(mac, packet)
            host.idle(100)
        }
        host.receiverSends(mac, msg_gnss().apply {
            // Degrees-minutes convert to degrees: 3113.5400 N → 31 + 13.54/60 = 31.2256666667, and
            // 12128.7000 E → 121 + 28.7/60 = 121.4783333333.
            gnssData = ("\$GPGGA,023634.00,3113.5400,N,12128.7000,E,4,12,0.8,15.2,M,8.1,M,1.0,0000*4F\r\n" +
                    "\$GPGST,023634.00,1.2,0.9,0.6,40.0,0.03,0.04,0.05*62\r\n\$").toByteArray()
        })
        assertTrue(host.idleUntil { last(MainActivity.AGS_INFO_DATA_ID).getInt("fix") == 4 })

        val device = last(MainActivity.AGS_DEVICE_DATA_ID)
        assertEquals("V1.2.3", device.getString("versionCode"))
        // Param 6's bytes 2, 0, 0, 0 give hardware code 2.
        assertEquals(2, device.getInt("hardwareCode"))
        assertEquals("MX906B_V2", device.getString("mx906BversionCode"))
        assertEquals(3.95, device.getDouble("battery"), 0.001)
        assertEquals(true, device.getBoolean("isOpenGnss"))
        val location = last(MainActivity.AGS_INFO_DATA_ID)
        assertEquals(31.2256666667, location.getDouble("lat"), 1e-9)
        assertEquals(121.4783333333, location.getDouble("lon"), 1e-9)
        assertEquals(4, location.getInt("fix"))

        // The polling loop reads params 2, 6 and 4, then (version known) configures the output.
        val written = mutableListOf<BleRtkMessage>()
        // All text written to the receiver as msg_gnss, joined in order.
        val config = { written.filterIsInstance<msg_gnss>().joinToString("") { String(it.gnssData!!) } }
        // Writes are gathered until the configuration includes the GPGSA line.
        assertTrue(host.idleUntil { written += host.written(mac); config().contains("LOG GPGSA ONTIME 1\n") })
        // The set of param ids the app asked for.
        val reads = written.filterIsInstance<msg_param_read>().map { it.param_id }.toSet()
        assertTrue(reads.containsAll(listOf(2, 4, 6)))

        // checkVersion asks for param 2 and gives the version the receiver answers.
        var version: String? = "none"
        // "none" tells "not answered yet" apart from a null result.
        host.bleService.coroutineScope.launch { version = host.bleService.checkVersion() }
        // The pause lets the param read go out before the answer is sent.
        host.idle(100)
        host.receiverSends(mac, paramAck(2, "V1.2.4".toByteArray()))
        assertTrue(host.idleUntil { version != "none" })
        assertEquals("V1.2.4", version)
    }

    @Test
    fun disconnectOnRequestAndReconnectAfterLinkLoss() {
        host.connect("BR260-0001", mac)
        // The link drops while packets are being written: the writes that fail leave the receiver
        // remembered.
        var writes = 0
        // Waits until the link carries writes, so the break below happens mid-traffic.
        assertTrue(host.idleUntil { writes += host.written(mac).size; writes > 0 })
        // Queues ten version reads just before the link breaks.
        repeat(10) { host.bleService.sendCheckVersionMessage() }
        ble.breakLink(mac)
        assertTrue(host.idleUntil { MainActivity.DISCONNECTED in host.toFlutter })
        // Cleared so the reconnect's CONNECT_SUCCESS is seen fresh.
        host.toFlutter.clear()
        // The service reconnects to the remembered MAC by itself.
        assertTrue(host.idleUntil { MainActivity.CONNECT_SUCCESS in host.toFlutter })

        host.toFlutter.clear()
        host.fromFlutter(MainActivity.DISCONNECT)
        assertTrue(host.idleUntil { host.toFlutter.containsAll(listOf("0X30", MainActivity.DISCONNECTED)) })
        // After 3 s, any late device or location message would be visible.
        host.idle(3_000)
        // The reset device and location that follow the disconnect are not sent: not connected.
        assertTrue(host.toFlutter.none { it.startsWith("${MainActivity.AGS_DEVICE_DATA_ID}、") || it.startsWith("${MainActivity.AGS_INFO_DATA_ID}、") })
        assertTrue(ble.allConnectedDevice.isEmpty())
        // After a requested disconnect, the service does not reconnect by itself.
        assertTrue(MainActivity.CONNECT_SUCCESS !in host.toFlutter)

        ble.putInRange("BR260-0009", "C0:FF:EE:00:00:09")
        ble.setConnectable("C0:FF:EE:00:00:09", false)
        // The address is in range but refuses connection, and the app reports "0X99" with the
        // receiver's name.
        host.fromFlutter("${MainActivity.CONNECT}、C0:FF:EE:00:00:09")
        assertTrue(host.idleUntil { "0X99、BR260-0009" in host.toFlutter })
    }

    /**
     * param_len follows the value's size.
     */
    private fun paramAck(id: Int, value: ByteArray) = msg_param_read_ack().apply {
        param_id = id
        param_len = value.size
        param_value = value
    }
}
