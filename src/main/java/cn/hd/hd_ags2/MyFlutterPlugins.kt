package cn.hd.hd_ags2

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class MyFlutterPlugins : FlutterPlugin {

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // This name must match the channel name on the Flutter side, or its calls never reach this
        // handler.
        MethodChannel(
            binding.binaryMessenger,
            "cn.hd.hd_ags2.flutter.call.native"
        ).setMethodCallHandler { methodCall, result ->
            when (methodCall.method) {
                "printLog" -> {
                }
                "installApk" -> {

                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        TODO("Not yet implemented")
    }

}
