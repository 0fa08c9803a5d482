// STAND-IN: WebRTC's EGL context and video view (io.github.webrtc-sdk:android), which need a GPU.
// EglBase.create() gives an empty context; SurfaceViewRenderer is a plain SurfaceView that keeps
// its settings and draws nothing.
package org.webrtc

import android.view.SurfaceView

interface EglBase {
    interface Context

    val eglBaseContext: EglBase.Context

    fun release() {}

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext: EglBase.Context = object : EglBase.Context {}
        }
    }
}

class SurfaceViewRenderer(ctx: android.content.Context) : SurfaceView(ctx), VideoSink {
    var pronto = false; private set
    var specchio = false; private set

    fun init(egl: EglBase.Context?, eventi: RendererCommon.RendererEvents?) { pronto = true }
    fun setScalingType(s: RendererCommon.ScalingType) {}
    fun setMirror(on: Boolean) { specchio = on }
    fun release() { pronto = false }
}
