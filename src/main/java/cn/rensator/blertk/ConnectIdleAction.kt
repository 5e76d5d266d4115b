/*
 * A singleton no-argument function whose invoke does nothing.
 */
package cn.rensator.blertk

private object ConnectIdleAction : () -> Unit {
    override fun invoke() {
    }
}
