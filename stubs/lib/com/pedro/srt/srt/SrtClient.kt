/*
 * Stand-in for RootEncoder's SRT client (not served here), built on SrtSocket. Connecting sends
 * one handshake datagram and waits for any reply from the target; then each queued video frame
 * is sent in datagrams of at most 1316 bytes. Only the members the app calls.
 */
package com.pedro.srt.srt

import android.media.MediaCodec
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.common.socket.base.SocketType
import com.pedro.srt.srt.packets.SrtPacket
import com.pedro.srt.utils.SrtSocket
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * sendVideo queues frame copies in a bounded channel, dropping frames when it is full, and
 * connect's coroutine drains that channel to the socket. RootEncoder's client sends a real SRT
 * handshake and MPEG-TS payloads. This one sends raw frame bytes and takes its RTT from its single
 * handshake round trip. It always reports zero packets lost, and its codec, retry and video-only
 * setters ignore their arguments.
 */
class SrtClient(private val checker: ConnectChecker) {
    private var scope: CoroutineScope? = null
    private var cacheSize = 200
    private var cache = Channel<ByteArray>(cacheSize)
    private var latencyUs = 120_000
    private var params: ByteArray = ByteArray(0)
    private val queued = AtomicLong()
    private val sent = AtomicLong()
    private val dropped = AtomicLong()
    @Volatile private var socket: SrtSocket? = null
    @Volatile private var rttUs = 0

    fun setVideoCodec(codec: VideoCodec) {}
    fun setOnlyVideo(onlyVideo: Boolean) {}
    fun setReTries(reTries: Int) {}
    fun setLatency(latency: Int) { latencyUs = latency }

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
                val open = try {
                    SrtSocket(SocketType.JAVA, uri.host, uri.port, maxOf(latencyUs / 1_000L, 1_000L)).also {
                        it.connect()
                        val askedNs = System.nanoTime()
                        it.write(SrtPacket(HANDSHAKE))
                        it.readBuffer()
                        rttUs = ((System.nanoTime() - askedNs) / 1_000).toInt()
                        it.write(SrtPacket(params))
                    }
                } catch (e: Exception) {
                    checker.onConnectionFailed(e.message ?: e.javaClass.simpleName)
                    return@launch
                }
                socket = open
                checker.onConnectionSuccess()
                try {
                    for (bytes in frames) {
                        queued.decrementAndGet()
                        for (at in bytes.indices step PAYLOAD) {
                            open.write(SrtPacket(bytes.copyOfRange(at, minOf(at + PAYLOAD, bytes.size))))
                        }
                        sent.addAndGet(bytes.size.toLong())
                    }
                } catch (e: Exception) {
                    if (socket != null) checker.onDisconnect()
                }
            }
        }
    }

    fun sendVideo(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        val bytes = ByteArray(info.size).also { buffer.duplicate().get(it) }
        if (cache.trySend(bytes).isSuccess) queued.incrementAndGet() else dropped.incrementAndGet()
    }

    fun disconnect() {
        val open = socket
        socket = null
        scope?.cancel()
        scope = null
        runCatching { runBlocking { open?.close() } }
        cache = Channel(cacheSize)
        queued.set(0)
        checker.onDisconnect()
    }

    fun getItemsInCache(): Int = queued.get().toInt()
    fun getBytesSend(): Long = sent.get()
    fun getDroppedVideoFrames(): Long = dropped.get()
    fun getRtt(): Int = rttUs
    fun getPacketsLost(): Int = 0

    private companion object {
        const val PAYLOAD = 1316
        val HANDSHAKE = "SRT-HANDSHAKE".encodeToByteArray()
    }
}
