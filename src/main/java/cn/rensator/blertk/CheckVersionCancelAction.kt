/*
 * Wraps a CoroutineScope as a no-argument function that cancels the whole scope.
 */
package cn.rensator.blertk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

private class CheckVersionCancelAction(private val scope: CoroutineScope) : () -> Unit {
    override fun invoke() {
        scope.cancel()
    }
}
