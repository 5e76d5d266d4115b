/*
 * A LifecycleOwner moved by hand: it starts in CREATED, resume and pause toggle between RESUMED
 * and CREATED, and dispose ends it, so anything observing it starts and stops on these calls.
 */
package com.ixvolin.mlkit_scanner

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

class CameraLifecycle : LifecycleOwner {
    private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    init {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    fun resume() {
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    fun pause() {
        // From RESUMED this dispatches ON_PAUSE then ON_STOP.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    fun dispose() {
        // From RESUMED the registry dispatches pause, stop and destroy events in order.
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }
}
