/*
 * Result handed to callbacks, where code takes one of the constants below and body is null on
 * failure.
 */
package cn.rensator.rtklib.ntrip

data class Response<T>(
    val code: Int,
    val body: T?,
    var msg: String = ""
) {
    companion object {
        val SUCCESS = 200
        val TIME_OUT = 408
        val ERR_REQUEST = 400
        val ERR_UNKNOW = 999
    }
}
