// Stand-in for the Flutter engine's messenger, which only the Flutter host has: it routes a channel
// name to the handler set on it, in-process and with no codec, so that the start can play Dart's part.
package io.flutter.plugin.common

class BinaryMessenger {
    /** Android's handlers by channel name: MethodChannel.MethodCallHandler or EventChannel.StreamHandler. */
    val handlers = HashMap<String, Any>()

    /** Dart's side of invokeMethod: (channel, method, arguments). */
    var toDart: (String, String, Any?) -> Unit = { _, _, _ -> }

    fun setHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}
