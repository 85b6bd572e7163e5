/*
 * Stand-in for RootEncoder's RTMP client (not served here). It opens a TCP connection to the
 * url's host and port (1935 by default) and streams each queued video frame as a record:
 * 4-byte length, 8-byte timestamp in microseconds, 1 key-frame byte, then the frame bytes. The
 * parameter sets go first as a record with timestamp -1. Only the members the app calls.
 */
package com.pedro.rtmp.rtmp

import android.media.MediaCodec
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * sendVideo queues frame copies in a bounded channel, dropping frames when it is full, and
 * connect's coroutine drains that channel to the socket. RootEncoder's client performs the RTMP
 * handshake and publishes to the url's stream path. This one sends no RTMP messages and uses only
 * the url's host and port. Its codec, retry, resolution, fps and video-only setters ignore their
 * arguments.
 */
class RtmpClient(private val checker: ConnectChecker) {
    private var scope: CoroutineScope? = null
    private var cache = Channel<Triple<ByteArray, Long, Boolean>>(CACHE)
    private var cacheSize = CACHE
    private var params: ByteArray = ByteArray(0)
    private val queued = AtomicLong()
    private val sent = AtomicLong()
    private val dropped = AtomicLong()
    @Volatile private var socket: Socket? = null

    fun setVideoCodec(codec: VideoCodec) {}
    fun setOnlyVideo(onlyVideo: Boolean) {}
    fun setReTries(reTries: Int) {}
    fun setVideoResolution(width: Int, height: Int) {}
    fun setFps(fps: Int) {}

    fun resizeCache(size: Int) {
        cacheSize = size
        cache = Channel(size)
    }

    fun setVideoInfo(sps: ByteBuffer, pps: ByteBuffer, vps: ByteBuffer?) {
        params = listOfNotNull(vps, sps, pps).fold(ByteArray(0)) { all, b ->
            all + ByteArray(b.remaining()).also { b.duplicate().get(it) }
        }
    }

    fun connect(url: String) {
        checker.onConnectionStarted(url)
        val uri = URI(url)
        val frames = cache
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { s ->
            s.launch {
                val out = try {
                    val open = Socket().apply { connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 1935), 5_000) }
                    socket = open
                    DataOutputStream(open.getOutputStream().buffered()).also { it.record(params, -1L, true) }
                } catch (e: Exception) {
                    checker.onConnectionFailed(e.message ?: e.javaClass.simpleName)
                    return@launch
                }
                checker.onConnectionSuccess()
                try {
                    for ((bytes, ptsUs, key) in frames) {
                        queued.decrementAndGet()
                        out.record(bytes, ptsUs, key)
                        sent.addAndGet(bytes.size.toLong())
                    }
                } catch (e: Exception) {
                    if (socket != null) checker.onDisconnect()
                }
            }
        }
    }

    private fun DataOutputStream.record(bytes: ByteArray, ptsUs: Long, key: Boolean) {
        writeInt(bytes.size)
        writeLong(ptsUs)
        writeByte(if (key) 1 else 0)
        write(bytes)
        flush()
    }

    fun sendVideo(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        val bytes = ByteArray(info.size).also { buffer.duplicate().get(it) }
        val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
        if (cache.trySend(Triple(bytes, info.presentationTimeUs, key)).isSuccess) queued.incrementAndGet()
        else dropped.incrementAndGet()
    }

    fun disconnect() {
        val open = socket
        socket = null
        runCatching { open?.close() }
        scope?.cancel()
        scope = null
        cache = Channel(cacheSize)
        queued.set(0)
        checker.onDisconnect()
    }

    fun getItemsInCache(): Int = queued.get().toInt()
    fun getBytesSend(): Long = sent.get()
    fun getDroppedVideoFrames(): Long = dropped.get()

    private companion object {
        const val CACHE = 200
    }
}
