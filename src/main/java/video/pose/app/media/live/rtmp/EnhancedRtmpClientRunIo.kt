package video.pose.app.media.live.rtmp

import java.io.BufferedInputStream
import java.io.IOException
import java.net.InetSocketAddress
import video.pose.app.media.live.LiveClientEvent
import video.pose.app.media.live.LiveVideoSetup

/**
 * Handshake, then the connect → releaseStream/FCPublish/createStream → publish exchange,
 * then the socket loops.
 */
internal suspend fun EnhancedRtmpClient.runIo(
    url: String, sig: FlvVideo.Signalling, video: LiveVideoSetup) {
    val u = RtmpUrl.parse(url)
    phase = "connecting"
    val s = socketFactory()
    socket = s
    // Checked again once the socket is stored, so a close that raced the assignment still ends the
    // run before connecting.
    if (closed.get()) throw IOException("closed")
    sendBuffer?.adopt(s)
    // Disable Nagle; best effort, failures are ignored.
    runCatching { s.tcpNoDelay = true }
    s.connect(InetSocketAddress(u.host, u.port), config.connectTimeoutMs)
    if (closed.get()) throw IOException("closed")
    // Apply the socket tuning (TCP_NOTSENT_LOWAT, user timeout); an empty status if it fails.
    tuningStatus = runCatching {
        tuning.apply(s, config.notsentLowatBytes, config.userTimeoutMs)
    }.getOrElse { emptyMap() }
    readKernelBuffer(s)
    // Handshake and command replies are read with a deadline.
    s.soTimeout = config.readTimeoutMs
    val input = BufferedInputStream(s.inputStream, 16 * 1024)
    out = s.outputStream

    // Handshake: C0+C1 out, S0+S1 in, the reply to it out, then S2 in.
    phase = "handshake"
    write(RtmpHandshake.c0c1(random))
    write(RtmpHandshake.readS0S1(input))
    RtmpHandshake.readS2(input)

    // connect
    phase = "connect"
    val reader = ChunkReader(
        input,
        maxMessageBytes = config.maxInboundMessageBytes,
        maxReassemblyBytes = config.maxInboundReassemblyBytes,
        maxChunkStreams = config.maxInboundChunkStreams,
    ).also { it.onProgress = ::onInbound }
    // Announce our chunk size (Set Chunk Size) before the writer switches to it.
    message(ChunkWriter(128), 2, 1, 0, 0L, ChunkWriter.u32(config.chunkSize.toLong()))
    val w = ChunkWriter(config.chunkSize)
    val cmd = linkedMapOf<String, Any?>(
        "app" to u.app,
        "type" to "nonprivate",
        "flashVer" to config.flashVer,
        "tcUrl" to u.tcUrl,
    )
    // Only enhanced signalling advertises HEVC through fourCcList.
    if (sig.enhanced) cmd["fourCcList"] = listOf("hvc1")
    message(w, 3, 20, 0, 0L, Amf0.encode("connect", 1, cmd))
    awaitResult(reader, 1)

    // publish
    phase = "create_stream"
    message(w, 3, 20, 0, 0L, Amf0.encode("releaseStream", 2, null, u.streamKey))
    message(w, 3, 20, 0, 0L, Amf0.encode("FCPublish", 3, null, u.streamKey))
    message(w, 3, 20, 0, 0L, Amf0.encode("createStream", 4, null))
    val createResult = awaitResult(reader, 4)
    // The createStream _result is [name, transaction id, null, stream id], and AMF0 numbers arrive
    // as Double.
    val id = (createResult.getOrNull(3) as? Double)?.toInt()
        ?: throw EnhancedRtmpClient.RtmpRefused("createStream_no_id", "")
    streamId = id

    phase = "publish"
    message(w, 4, 20, id, 0L, Amf0.encode("publish", 5, null, u.streamKey, "live"))
    awaitPublishStart(reader)

    // Streaming from here: reads block without a deadline.
    s.soTimeout = 0
    // onMetaData (AMF0 data message).
    message(w, 4, 18, id, 0L,
        FlvMetadata.setDataFrame(
            width = video.width, height = video.height, fps = video.fps,
            bitrateBps = video.bitrateBps, signalling = sig,
        ))

    phase = "publishing"
    lastInboundMs = nowMs()
    connected = true
    emit(LiveClientEvent.Connected)

    // Started only after publish succeeds, so until then all replies are read on this thread
    // alone. As a daemon it never keeps the process alive.
    Thread({ readLoop(reader) }, "pose-rtmp-reader-$threadTag").apply {
        isDaemon = true
        start()
    }
    probe(w)
    writeLoop(w, sig, id)
}
