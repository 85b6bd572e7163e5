/*
 * Adapts the RootEncoder RTMP and SRT clients to LiveClient. A shared base turns the library's
 * connection callbacks into LiveClientEvent values for one listener. Each subclass sets its client
 * to video-only with zero retries, applies the parameter sets, then connects, and afterwards
 * forwards frames.
 */
package video.pose.app.media.live

import android.media.MediaCodec
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.rtmp.rtmp.RtmpClient
import com.pedro.srt.srt.SrtClient
import java.nio.ByteBuffer
import video.pose.core.media.LiveProtocol
import video.pose.core.media.VideoCodecFamily

object RootEncoderLiveClients : LiveClientFactory {

    /** RTMP 与 SRT 客户端 resizeCache 使用的库缓存大小。 */
    const val LIBRARY_CACHE_SIZE = 600

    override fun create(protocol: LiveProtocol): LiveClient = when (protocol) {
        LiveProtocol.ENHANCED_RTMP -> RtmpLiveClient()
        LiveProtocol.SRT -> SrtLiveClient()
    }

    /**
     * AV1 has no library mapping, so connect throws IllegalArgumentException here, after the
     * listener is installed but before any client setting is applied.
     */
    private fun videoCodec(codec: VideoCodecFamily): VideoCodec = when (codec) {
        VideoCodecFamily.H264 -> VideoCodec.H264
        VideoCodecFamily.HEVC -> VideoCodec.H265
        VideoCodecFamily.AV1 -> throw IllegalArgumentException("codec_unsupported_av1")
    }

    /**
     * Parameter sets are copied before wrapping, so the buffers handed to the library never share
     * storage with the caller's arrays.
     */
    private fun wrap(b: ByteArray): ByteBuffer = ByteBuffer.wrap(b.copyOf())

    private abstract class Base : LiveClient {
        // Volatile so a listener set or cleared on one thread is seen by callbacks on another;
        // while it is null, emit drops every event.
        @Volatile private var listener: ((LiveClientEvent) -> Unit)? = null
        // A single BufferInfo is reused for every frame: frame fills it and sendVideo passes it
        // on, so the two steps belong together for each frame.
        protected val info = MediaCodec.BufferInfo()
        protected val checker = object : ConnectChecker {
            override fun onConnectionStarted(url: String) {}
            override fun onConnectionSuccess() { emit(LiveClientEvent.Connected) }
            override fun onConnectionFailed(reason: String) {
                emit(LiveClientEvent.Failed(reason))
            }
            override fun onDisconnect() {
                emit(LiveClientEvent.Disconnected("server_or_socket_closed"))
            }
            override fun onAuthError() { emit(LiveClientEvent.Failed("auth_error", true)) }
            override fun onAuthSuccess() {}
            override fun onNewBitrate(bitrate: Long) { emit(LiveClientEvent.Bitrate(bitrate)) }
        }

        protected fun listen(l: (LiveClientEvent) -> Unit) { listener = l }
        private fun emit(e: LiveClientEvent) { listener?.invoke(e) }
        protected fun stopListening() { listener = null }

        // Sets offset 0, the full array size, the PTS in microseconds and the key-frame flag, then
        // wraps bytes read-only without copying, so the library reads the caller's array directly.
        protected fun frame(bytes: ByteArray, protocolPtsUs: Long, keyFrame: Boolean): ByteBuffer {
            info.set(0, bytes.size, protocolPtsUs, if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            return ByteBuffer.wrap(bytes).asReadOnlyBuffer()
        }
    }

    private class RtmpLiveClient : Base() {
        private val client = RtmpClient(checker)
        override val timestampRule = LiveTimestampRule.FlvMillis

        override fun connect(url: String, video: LiveVideoSetup, listener: (LiveClientEvent) -> Unit) {
            listen(listener)
            client.setVideoCodec(videoCodec(video.codec))
            client.setOnlyVideo(true)
            client.setReTries(0)
            client.resizeCache(LIBRARY_CACHE_SIZE)
            client.setVideoResolution(video.width, video.height)
            client.setFps(video.fps)
            // Parameter sets are applied before client.connect; setVideoInfo can also be called
            // again later to replace them.
            setVideoInfo(video.params)
            client.connect(url)
        }

        override fun setVideoInfo(params: LiveParameterSets) {
            client.setVideoInfo(wrap(params.sps), wrap(params.pps), params.vps?.let(::wrap))
        }

        override fun sendVideo(bytes: ByteArray, protocolPtsUs: Long, keyFrame: Boolean) {
            client.sendVideo(frame(bytes, protocolPtsUs, keyFrame), info)
        }

        /**
         * The listener is cleared first, so callbacks raised during or after the disconnect, such
         * as onDisconnect, reach no one.
         */
        override fun disconnect() { stopListening(); client.disconnect() }
        override val itemsInCache get() = client.getItemsInCache()
        override val bytesSent get() = client.getBytesSend()
        override val droppedFrames get() = client.getDroppedVideoFrames()
        /**
         * This RTMP client reports no RTT or loss figures here, so both return null as unknown.
         */
        override val rttUs: Long? get() = null
        override val packetsLost: Int? get() = null
    }

    private class SrtLiveClient : Base() {
        private val client = SrtClient(checker)
        override val timestampRule = LiveTimestampRule.MpegTs90kHz

        override fun connect(url: String, video: LiveVideoSetup, listener: (LiveClientEvent) -> Unit) {
            listen(listener)
            client.setVideoCodec(videoCodec(video.codec))
            client.setOnlyVideo(true)
            client.setReTries(0)
            client.resizeCache(LIBRARY_CACHE_SIZE)
            // With the default 1000 ms, the library receives 1,000,000.
            client.setLatency(video.srtLatencyMs * 1_000) // 毫秒转微秒
            setVideoInfo(video.params)
            client.connect(url)
        }

        override fun setVideoInfo(params: LiveParameterSets) {
            client.setVideoInfo(wrap(params.sps), wrap(params.pps), params.vps?.let(::wrap))
        }

        override fun sendVideo(bytes: ByteArray, protocolPtsUs: Long, keyFrame: Boolean) {
            client.sendVideo(frame(bytes, protocolPtsUs, keyFrame), info)
        }

        override fun disconnect() { stopListening(); client.disconnect() }
        override val itemsInCache get() = client.getItemsInCache()
        override val bytesSent get() = client.getBytesSend()
        override val droppedFrames get() = client.getDroppedVideoFrames()
        // RTT 非正值视为未知。
        override val rttUs: Long? get() = client.getRtt().toLong().takeIf { it > 0L }
        override val packetsLost: Int? get() = client.getPacketsLost()
    }
}
