// STAND-IN: WebRTC's factory and media objects (io.github.webrtc-sdk:android). The factory makes
// stand-in PeerConnections; sources and tracks carry nothing (no microphone or camera is opened),
// they only keep their enabled flag and their sinks. Camera2Enumerator finds no camera.
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(ctx: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(f: VideoEncoderFactory) = this
        fun setVideoDecoderFactory(f: VideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * The RTCConfiguration, with its ICE servers, is ignored; only the observer is kept.
     */
    fun createPeerConnection(regole: PeerConnection.RTCConfiguration, oss: PeerConnection.Observer): PeerConnection =
        PeerConnection(oss)

    fun createAudioSource(c: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, s: AudioSource) = AudioTrack(id)
    fun createVideoSource(schermo: Boolean) = VideoSource()
    fun createVideoTrack(id: String, s: VideoSource) = VideoTrack(id)

    companion object {
        @JvmStatic fun initialize(o: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

interface VideoEncoderFactory
interface VideoDecoderFactory
class DefaultVideoEncoderFactory(ctx: EglBase.Context?, intel: Boolean, h264: Boolean) : VideoEncoderFactory
class DefaultVideoDecoderFactory(ctx: EglBase.Context?) : VideoDecoderFactory

open class MediaSource internal constructor() { fun dispose() {} }
class AudioSource internal constructor() : MediaSource()
class VideoSource internal constructor() : MediaSource()

open class MediaStreamTrack internal constructor(private val nome: String) {
    @Volatile private var acceso = true
    fun id(): String = nome
    fun enabled(): Boolean = acceso
    fun setEnabled(on: Boolean): Boolean { acceso = on; return true }
    fun dispose() {}
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id)

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id) {
    val sinks = java.util.concurrent.CopyOnWriteArraySet<VideoSink>()
    fun addSink(s: VideoSink) { sinks.add(s) }
    fun removeSink(s: VideoSink) { sinks.remove(s) }
}

interface VideoSink

class Camera2Enumerator(ctx: Context) {
    fun getDeviceNames(): Array<String> = arrayOf()
    fun isFrontFacing(nome: String) = false
    fun createCapturer(nome: String, eventi: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? = null
}
