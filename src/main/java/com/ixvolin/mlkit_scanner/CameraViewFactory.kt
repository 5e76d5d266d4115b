package com.ixvolin.mlkit_scanner

import android.content.Context
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Audio
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Builds the camera platform view: a CameraView that a CameraLifecycle of its own opens.
 */
class CameraViewFactory : PlatformViewFactory(null) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val lifecycle = CameraLifecycle()
        val cameraView = CameraView(context)
        // A scanner preview records no sound.
        cameraView.audio = Audio.OFF
        cameraView.setLifecycleOwner(lifecycle)
        lifecycle.resume()
        @Suppress("UNCHECKED_CAST")
        return CameraPlatformView(cameraView, viewId, args as Map<String?, Any?>?)
    }

    companion object {
        const val VIEW_TYPE = "mlkit_scanner/camera_view"
    }
}
