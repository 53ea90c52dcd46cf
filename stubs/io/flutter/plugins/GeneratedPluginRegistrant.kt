// Stand-in for the registrant that Flutter's tool generates from the app's plug-ins.
package io.flutter.plugins

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.selrinor.record.record.RecordPlugin
import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(FlutterWebRTCPlugin())
        flutterEngine.plugins.add(RecordPlugin())
    }
}
