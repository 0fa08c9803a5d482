// STAND-IN: WebRTC's small value classes and callbacks (io.github.webrtc-sdk:android): the SDP
// text, its observer, constraints, candidates, streams, senders and receivers. Plain data, no engine.
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class MediaConstraints

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaStream

class RtpSender internal constructor(private val traccia: MediaStreamTrack) {
    fun track(): MediaStreamTrack = traccia
}

class RtpReceiver internal constructor(private val traccia: MediaStreamTrack) {
    fun track(): MediaStreamTrack = traccia
}
