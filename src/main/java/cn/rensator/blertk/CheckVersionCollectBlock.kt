/*
 * Collects the service's shared message flow and forwards the value of each parameter-read
 * acknowledgement whose param_id is 2 into a ProducerScope<String>. It then cancels whatever Job
 * the shared Ref currently holds.
 */
package cn.rensator.blertk

import cn.rensator.blertk.msg.msg_param_read_ack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.Ref

private class CheckVersionCollectBlock(
    private val scope: ProducerScope<String>,
    private val job: Ref.ObjectRef<Job?>
) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        BleRtkConnectionService.bleRtkMessageFlow.collect { message ->
            when (message) {
                is msg_param_read_ack -> {
                    when (message.param_id) {
                        2 -> {
                            // A null param_value throws here, and trySend does not suspend, so a
                            // full or closed channel drops the value.
                            scope.trySend(String(message.param_value!!))
                            // While the Ref is still empty, nothing is cancelled and collection
                            // continues, so a later id-2 ack is sent again.
                            job.element?.cancel()
                        }
                    }
                }

                else -> {}
            }
        }
    }
}
