/*
 * Shared action that does nothing when invoked, for callers needing one.
 */
package cn.hd.hd_ags2

object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
