/*
 * On engine attach, registers a method channel that Dart uses for two calls. "printLog" writes the
 * call arguments to logcat. "installApk" opens the system package installer for an APK file path.
 * Any other method name is answered with notImplemented.
 */
package cn.hd.hd_ags2

import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MyFlutterPlugins : FlutterPlugin {

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        MethodChannel(
            binding.binaryMessenger,
            "cn.hd.hd_ags2.flutter.call.native"
        ).setMethodCallHandler { methodCall, result ->
            when (methodCall.method) {
                "printLog" -> {
                    Log.d(TAG, "${methodCall.arguments}")
                    result.success(null)
                }
                "installApk" -> {
                    // The installer reads the APK through the FileProvider declared in the manifest.
                    val apk = File(methodCall.arguments as String)
                    // getUriForFile throws IllegalArgumentException if the file lies outside the
                    // paths the provider is configured to share.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    companion object {
        const val TAG = "MyFlutterPlugins"
    }

}
