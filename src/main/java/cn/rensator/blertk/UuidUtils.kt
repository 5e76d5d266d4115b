package cn.rensator.blertk

object UuidUtils {
    /**
     * A 16-bit id such as "ff00" placed in the Bluetooth base UUID.
     */
    fun uuid16To128(uuid16: String): String {
        return "0000${uuid16.lowercase().padStart(4, '0')}-0000-1000-8000-00805f9b34fb"
    }
}
