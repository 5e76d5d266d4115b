/*
 * Sends a ParseError state's code over the channel; any other state makes the cast throw on
 * invoke.
 */
package cn.hd.hd_ags2

import cn.hd.hd_ags2.repositories.MX906BUpdateRepository

class ParseErrorCodeSender(private val state: MX906BUpdateRepository.UpdateState) : () -> Unit {
    override fun invoke() {
        MainActivity.mBasicMessageChannel?.send("0X14、${(state as MX906BUpdateRepository.UpdateState.ParseError).code}")
    }
}
