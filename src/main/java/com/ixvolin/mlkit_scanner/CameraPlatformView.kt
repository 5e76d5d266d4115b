/*
 * Hands a CameraView to Flutter as a platform view: setup switches it to texture preview and a
 * full-size layout, Flutter shows it through getView, and dispose destroys the camera when Flutter
 * drops the view.
 */
package com.ixvolin.mlkit_scanner

import android.view.ViewGroup
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Preview
import io.flutter.plugin.platform.PlatformView

class CameraPlatformView(
    private val cameraPreview: CameraView,
    id: Int,
    creationParams: Map<String?, Any?>?
) :
    PlatformView {

    init {
        cameraPreview.preview = Preview.TEXTURE
        cameraPreview.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun getView(): CameraView {
        return cameraPreview
    }

    override fun dispose() {
        cameraPreview.destroy()
    }
}
