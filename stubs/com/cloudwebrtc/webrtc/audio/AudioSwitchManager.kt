// Stand-in for the WebRTC plug-in's audio route manager (the plug-in is Flutter's, not here). It
// chooses no route of its own, so stopping it has nothing to give back.
package com.cloudwebrtc.webrtc.audio

class AudioSwitchManager {
    fun stop() {}

    companion object {
        /** Set while the WebRTC plug-in is attached to the engine. */
        var instance: AudioSwitchManager? = null
    }
}
