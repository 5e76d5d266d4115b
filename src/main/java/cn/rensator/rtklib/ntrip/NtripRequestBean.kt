package cn.rensator.rtklib.ntrip

class NtripRequestBean(
    var ip: String = "",
    var port: Int = 2101
) {
    //-------------connect------------------
    var CONNECT_TIME_OUT = 10 * 1000 //连接超时
    /**
     * Milliseconds. It applies to each blocking read, not the whole reply.
     */
    var SOCKET_TIME_OUT = 20 * 1000 //socket read time out
    var SOCKET_READ_MAX = 4096 // read buffer
}
