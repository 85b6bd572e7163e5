/*
 * Serves one camera's stored captures to a peer over a DataSession. attach must run first: it
 * routes the session's frames to handle and starts a streaming coroutine. handle answers manifest,
 * asset-metadata, ping and pause/resume messages directly, records peer completion acks as
 * replicas, and only validates and enqueues chunk requests. The streamer drains that queue, reads
 * each chunk from storage and sends it as a CHUNK_DATA frame. The paused set, guarded by
 * pausedLock, is shared: handle adds and removes asset ids from it, and the streamer skips paused
 * assets and adds any asset whose read fails.
 */
package video.pose.core.transfer

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import video.pose.core.log.EventLog
import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.model.AssetReplica
import video.pose.core.model.AssetState
import video.pose.core.model.AssetType
import video.pose.core.model.CaptureState
import video.pose.core.model.MediaAsset
import video.pose.core.model.ReplicaState
import video.pose.core.protocol.AssetMetadataPayload
import video.pose.core.protocol.AssetRequestPayload
import video.pose.core.protocol.AssetSummary
import video.pose.core.protocol.CameraSettingsApplied
import video.pose.core.protocol.CaptureSummary
import video.pose.core.protocol.ChunkAckPayload
import video.pose.core.protocol.ChunkDataHeader
import video.pose.core.protocol.ChunkRequestPayload
import video.pose.core.protocol.ErrorPayload
import video.pose.core.protocol.Frame
import video.pose.core.protocol.LiveCaptureSummary
import video.pose.core.protocol.ManifestRequestPayload
import video.pose.core.protocol.ManifestResponsePayload
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType
import video.pose.core.protocol.PingPayload
import video.pose.core.protocol.PongPayload
import video.pose.core.protocol.TransferControlPayload
import video.pose.core.store.DeviceStore
import video.pose.core.util.Clock
import video.pose.core.util.Lock

/**
 * Camera-side file/manifest provider.
 * Serves manifests, asset metadata and chunks over a [DataSession], streaming chunk
 * data from a queue.
 *
 * The [ServePolicy] decides whether original assets may be streamed right now and
 * whether their egress is paced: while originals are not allowed, queued original
 * chunks wait; when the original byte/s cap is >0, a delay is inserted after each
 * original chunk to keep to that rate. Metadata messages are always served.
 */
class ChunkServer(
    private val store: DeviceStore,
    private val storage: AssetStorage,
    private val cameraId: String,
    private val cameraLabel: () -> String,
    private val clock: Clock,
    private val log: EventLog,
    private val policy: ServePolicy = UnlimitedServePolicy,
    private val scope: CoroutineScope,
    /** Invoked after a queued chunk's source could not be read. */
    private val onSourceUnavailable: () -> Unit = {},
    /** Invoked after a peer confirms it holds a complete copy of one of this camera's assets. */
    private val onPeerHoldsAsset: () -> Unit = {},
    /** Supplies the applied camera settings reported in the manifest. */
    private val appliedCameraSettings: () -> CameraSettingsApplied = { CameraSettingsApplied() },
) : DataSession.Handler {

    // One queued chunk send. The asset is a snapshot taken when the request arrived, and offset,
    // length and hash come from it. requestId is the CHUNK_REQUEST message id, used as inReplyTo
    // when a read fails.
    internal data class ChunkJob(val asset: MediaAsset, val index: Int, val requestId: String)

    // Unlimited capacity means queue.send in handle never suspends for space. Jobs are consumed in
    // FIFO order.
    internal val queue = Channel<ChunkJob>(Channel.UNLIMITED)
    private val pausedLock = Lock()
    // Asset ids whose queued chunks are dropped. TRANSFER_PAUSE and failed reads add ids;
    // TRANSFER_RESUME and a valid CHUNK_REQUEST for the asset remove them.
    private val paused = HashSet<String>()
    // Holds the loop of the most recent attach; each call replaces it.
    internal var streamer: Job? = null

    fun attach(session: video.pose.core.transfer.DataSession) {
        session.handler = this
        // The loop ends when the session is found closed, when the scope is cancelled, or when any
        // other exception closes the session.
        streamer = scope.launch {
            try {
                for (job in queue) {
                    // The set is copied under the lock and checked once per dequeued job. A job
                    // for a paused asset is consumed and not re-queued, so TRANSFER_RESUME alone
                    // does not replay it; the peer must request the chunk again.
                    val prs = pausedLock.withLock { paused.toSet() }
                    if (job.asset.assetId in prs) continue
                    // A closed session stops the loop and leaves any remaining jobs in the queue.
                    if (!session.isOpen) break
                    // Originals are deferred while the policy disallows them.
                    if (job.asset.assetType == AssetType.ORIGINAL) {
                        // Polls the policy every 500 ms. The single loop waits here, so every job
                        // queued behind this original waits too. return@launch leaves without
                        // closing the session.
                        while (!policy.allowOriginals()) {
                            delay(500)
                            if (!session.isOpen) return@launch
                        }
                    }
                    val offset = ChunkMath.offset(job.index, job.asset.chunkSize)
                    val length = ChunkMath.length(job.index, job.asset.byteSize, job.asset.chunkSize)
                    // Re-reads the asset so that a state or path change after the request was
                    // enqueued is seen before reading.
                    val current = store.asset(job.asset.assetId)
                    // A failed local source read pauses the asset and is reported to the
                    // peer; the streaming loop itself goes on. Cancellation propagates.
                    val bytes = try {
                        // Each of these checks, including a short read, throws and sends the job
                        // to the failure branch below.
                        if (current == null || current.state != AssetState.COMPLETE) {
                            throw IOException("source unavailable")
                        }
                        val source = current.filePath ?: throw IOException("source unavailable")
                        val capture = store.capture(current.captureId)
                        if (capture?.deletedAt != null) throw IllegalStateException("capture deleted")
                        val b = storage.read(source, offset, length)
                        // A read shorter than the expected chunk length counts as a failed source,
                        // so partial chunks are never sent.
                        if (b.size != length) throw IllegalArgumentException("source truncated")
                        b
                    } catch (e: CancellationException) {
                        // Rethrown so that scope cancellation stops the coroutine instead of being
                        // handled as a read failure.
                        throw e
                    } catch (e: Exception) {
                        // Stop sending this asset until the peer asks for it again.
                        pausedLock.withLock { paused.add(job.asset.assetId) }
                        val path = current?.filePath
                        if (current != null && path != null) {
                            // Only runs when a stored asset with a recorded path existed; the
                            // store may update the asset, which the next line re-reads.
                            store.reconcileAssetSource(current, path, false, clock.nowMillis())
                        }
                        val latest = store.asset(job.asset.assetId)
                        // Compared with equals against the pre-read snapshot. If the stored asset
                        // is now different and still COMPLETE, the peer is told to refetch
                        // metadata; otherwise, including when the asset is gone, it gets
                        // SOURCE_UNAVAILABLE.
                        val sourceChanged = latest != current && latest?.state == AssetState.COMPLETE
                        val code = if (sourceChanged) {
                            "SOURCE_CHANGED"
                        } else {
                            "SOURCE_UNAVAILABLE"
                        }
                        val reason = if (sourceChanged) {
                            "Source moved; retry using current metadata"
                        } else {
                            "Source cannot be read; retry after source reconciliation"
                        }
                        val error = session.newEnvelope(
                            MessageType.ERROR,
                            MessageCodec.json.encodeToJsonElement(ErrorPayload.serializer(), ErrorPayload(code, reason)) as JsonObject,
                            inReplyTo = job.requestId,
                        )
                        // One error per failed job. Later jobs for the same asset are skipped
                        // because it is now paused.
                        session.send(Frame(error, Frame.EMPTY))
                        log.log(
                            EventType.MEDIA_RECONCILED,
                            assetId = job.asset.assetId,
                            details = kv("action" to "source-read-failed", "reason" to e::class.simpleName),
                        )
                        onSourceUnavailable()
                        // Skips sending and pacing for this job; the loop moves on to the next
                        // one.
                        continue
                    }
                    val header = ChunkDataHeader(
                        job.asset.assetId,
                        job.index,
                        offset,
                        length,
                        job.asset.chunkHashes.getOrElse(job.index) { "" },
                    )
                    val env = session.newEnvelope(
                        MessageType.CHUNK_DATA,
                        MessageCodec.json.encodeToJsonElement(ChunkDataHeader.serializer(), header) as JsonObject,
                        inReplyTo = null,
                    )
                    // The chunk bytes travel as the frame body, alongside the JSON header.
                    session.send(Frame(env, bytes))
                    // Only ORIGINAL egress is paced; other asset types are sent unpaced.
                    val cap = if (job.asset.assetType == AssetType.ORIGINAL) policy.originalBpsCap() else null
                    // A null, zero or negative cap means no pacing. For example, a 1,048,576-byte
                    // chunk with a cap of 2,097,152 byte/s waits 1,048,576*1000/2,097,152 = 500 ms
                    // after sending.
                    if (cap != null && cap > 0L) {
                        // Pace originals to the configured byte/s cap.
                        delay(length * 1000L / cap)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any non-cancellation failure, such as a send error, ends streaming for this
                // session by closing it.
                session.close()
            }
        }
        scope.launch { closeWhenSessionClosed(session) }
    }

    // Called for each incoming frame once attach has set the handler. Manifest requests and acks
    // tolerate undecodable payloads. For the other decoded types, a decode failure throws out of
    // handle.
    override suspend fun handle(session: video.pose.core.transfer.DataSession, frame: Frame) {
        val env = frame.header
        when (env.type) {
            MessageType.MANIFEST_REQUEST -> {
                // An undecodable manifest request is answered with a manifest built from default
                // request values.
                val req = runCatching {
                    MessageCodec.json.decodeFromJsonElement(ManifestRequestPayload.serializer(), env.payload)
                }.getOrElse { ManifestRequestPayload() }
                val manifest = buildManifest(req)
                val resp = session.newEnvelope(
                    MessageType.MANIFEST_RESPONSE,
                    MessageCodec.json.encodeToJsonElement(ManifestResponsePayload.serializer(), manifest) as JsonObject,
                    inReplyTo = env.messageId,
                )
                session.send(Frame(resp, Frame.EMPTY))
                log.log(EventType.MANIFEST_EXCHANGED, cameraId = cameraId, details = kv("captures" to manifest.captures.size, "peer" to session.peerDeviceId))
            }
            MessageType.ASSET_REQUEST -> {
                val req = MessageCodec.json.decodeFromJsonElement(AssetRequestPayload.serializer(), env.payload)
                val asset = store.asset(req.assetId)
                // Metadata also needs a sha256, which CHUNK_REQUEST does not check. Missing,
                // incomplete or deleted-capture assets all get the same NOT_FOUND reply.
                if (asset == null || asset.state != AssetState.COMPLETE || asset.sha256 == null
                    || store.capture(asset.captureId)?.deletedAt != null) {
                    val err = session.newEnvelope(
                        MessageType.ERROR,
                        MessageCodec.json.encodeToJsonElement(ErrorPayload.serializer(), ErrorPayload("NOT_FOUND", "asset not available")) as JsonObject,
                        inReplyTo = env.messageId,
                    )
                    session.send(Frame(err, Frame.EMPTY))
                } else {
                    val md = AssetMetadataPayload(
                        asset.assetId,
                        asset.byteSize,
                        asset.sha256,
                        asset.chunkSize,
                        asset.chunkCount,
                        asset.chunkHashes,
                    )
                    val resp = session.newEnvelope(
                        MessageType.ASSET_METADATA,
                        MessageCodec.json.encodeToJsonElement(AssetMetadataPayload.serializer(), md) as JsonObject,
                        inReplyTo = env.messageId,
                    )
                    session.send(Frame(resp, Frame.EMPTY))
                }
            }
            MessageType.CHUNK_REQUEST -> {
                val req = MessageCodec.json.decodeFromJsonElement(ChunkRequestPayload.serializer(), env.payload)
                val asset = store.asset(req.assetId)
                if (asset == null || asset.state != AssetState.COMPLETE || store.capture(asset.captureId)?.deletedAt != null) {
                    val err = session.newEnvelope(
                        MessageType.ERROR,
                        MessageCodec.json.encodeToJsonElement(ErrorPayload.serializer(), ErrorPayload("NOT_FOUND", "asset not available")) as JsonObject,
                        inReplyTo = env.messageId,
                    )
                    session.send(Frame(err, Frame.EMPTY))
                } else {
                    // A fresh request clears a pause, including one set by a failed read, so the
                    // peer can retry after a SOURCE_ error.
                    pausedLock.withLock { paused.remove(asset.assetId) }
                    for (i in req.chunkIndexes) {
                        // Out-of-range indexes are dropped silently, and duplicates are queued
                        // each time. For example, with chunkCount 4, indexes [0, 3, 4, -1] enqueue
                        // only 0 and 3.
                        if (i in 0 until asset.chunkCount) queue.send(ChunkJob(asset, i, env.messageId))
                    }
                }
            }
            MessageType.CHUNK_ACK -> {
                // An undecodable ack is ignored. Only an assetComplete ack from another
                // device for one of this camera's assets is recorded, as a COMPLETE
                // replica; duplicate acks leave an existing COMPLETE replica untouched.
                val ack = runCatching {
                    MessageCodec.json.decodeFromJsonElement(ChunkAckPayload.serializer(), env.payload)
                }.getOrNull() ?: return
                if (!ack.assetComplete) return
                // An ack from this camera itself never counts as a peer copy.
                val peer = session.peerDeviceId
                if (peer == cameraId) return
                val asset = store.asset(ack.assetId) ?: return
                if (asset.cameraId != cameraId) return
                // Looked up per asset and peer device, so each peer has its own replica record.
                val existing = store.replica(ack.assetId, peer)
                if (existing?.state == ReplicaState.COMPLETE) return
                val now = clock.nowMillis()
                // Copying an existing replica keeps its firstSeenAt. Only a new replica takes now as
                // firstSeenAt.
                val replica = existing?.copy(
                    state = ReplicaState.COMPLETE,
                    bytesReceived = asset.byteSize,
                    updatedAt = now,
                ) ?: AssetReplica(
                    ack.assetId, peer, ReplicaState.COMPLETE,
                    bytesReceived = asset.byteSize, updatedAt = now, firstSeenAt = now,
                )
                store.upsertReplica(replica)
                log.log(
                    EventType.ASSET_COMPLETE, cameraId = cameraId, assetId = ack.assetId,
                    details = kv("peer" to peer, "type" to asset.assetType.name),
                )
                onPeerHoldsAsset()
            }
            MessageType.TRANSFER_PAUSE -> {
                // Only affects jobs dequeued after this point; a chunk already being read or sent
                // still goes out.
                val p = MessageCodec.json.decodeFromJsonElement(TransferControlPayload.serializer(), env.payload)
                pausedLock.withLock { paused.add(p.assetId) }
            }
            MessageType.TRANSFER_RESUME -> {
                val p = MessageCodec.json.decodeFromJsonElement(TransferControlPayload.serializer(), env.payload)
                pausedLock.withLock { paused.remove(p.assetId) }
            }
            MessageType.PING -> {
                val ping = MessageCodec.json.decodeFromJsonElement(PingPayload.serializer(), env.payload)
                // t2 and the last PongPayload value are two consecutive clock reads, taken just
                // before the reply is built.
                val t2 = clock.nowMillis()
                val pong = PongPayload(ping.t1, t2, clock.nowMillis())
                val env2 = session.newEnvelope(MessageType.PONG, MessageCodec.json.encodeToJsonElement(PongPayload.serializer(), pong) as JsonObject, inReplyTo = env.messageId)
                session.send(Frame(env2, Frame.EMPTY))
            }
            else -> {
                // Any message type not handled above gets a BAD_REQUEST error echoing the type.
                val err = session.newEnvelope(
                    MessageType.ERROR,
                    MessageCodec.json.encodeToJsonElement(ErrorPayload.serializer(), ErrorPayload("BAD_REQUEST", "unsupported ${env.type}")) as JsonObject,
                    inReplyTo = env.messageId,
                )
                session.send(Frame(err, Frame.EMPTY))
            }
        }
    }

    /** Build the camera's manifest from its store, newest runs first. */
    suspend fun buildManifest(
        req: ManifestRequestPayload = ManifestRequestPayload(),
        includeFilePaths: Boolean = false,
    ): ManifestResponsePayload {
        // May be null; the live-capture choice below then ignores it.
        val observation = store.recordingObservation(cameraId)

        // Only non-deleted captures of this camera with an original path and a runNumber at or
        // above sinceRunNumber are listed, highest runNumber first.
        val caps = store.captures()
            .filter { it.cameraId == cameraId && it.runNumber >= req.sinceRunNumber && it.originalPath != null && it.deletedAt == null }
            .sortedByDescending { it.runNumber }
        // Limit the manifest to the requested maxCaptures; hasMore tells the requester there are more.
        val limited = caps.take(req.maxCaptures)
        // Asset filePath is included only when includeFilePaths is true, so default manifests sent
        // to peers carry no paths.
        val summaries = limited.map { cap ->
            val assets = store.assetsForCapture(cap.captureId).map {
                AssetSummary(it.assetId, it.assetType.name, it.mimeType, it.byteSize, it.sha256, it.chunkSize, it.chunkCount, it.state.name, if (includeFilePaths) it.filePath else null)
            }
            CaptureSummary(
                cap.captureId, cap.runId, cap.runNumber, cap.sessionId.ifBlank { null },
                cap.captureStartedLocalTime, cap.captureEndedLocalTime, cap.durationMs,
                cap.state.name, assets, cap.kind.name, cap.trigger, cap.stopReason,
            )
        }
        // Original asset ids of this camera's deleted captures, newest first, bounded by
        // both maxCaptures and MAX_REMOVED_CAPTURES.
        val removedAssetIds = store.captures()
            .filter { it.cameraId == cameraId && it.deletedAt != null }
            .sortedByDescending { it.runNumber }
            .take(minOf(MAX_REMOVED_CAPTURES, req.maxCaptures))
            .flatMap { cap -> store.assetsForCapture(cap.captureId).filter { it.assetType == AssetType.ORIGINAL }.map { it.assetId } }
        // truncated is true when maxCaptures cut the list. For example, 7 eligible captures and
        // maxCaptures 5 give 5 summaries with truncated true. removedAssetIds ignores
        // sinceRunNumber. For example, maxCaptures 100 lists at most 50 deleted captures'
        // originals.
        return ManifestResponsePayload(
            cameraId = cameraId,
            cameraLabel = cameraLabel(),
            generatedAt = clock.nowMillis(),
            captures = summaries,
            truncated = limited.size < caps.size,
            removedAssetIds = removedAssetIds,
            // The live capture follows the recording observation, not only the
            // capture's own state.
            liveCapture = store.captures().firstOrNull {
                // Takes the first match in store order, not the newest. It needs a non-deleted
                // capture of this camera that is starting or recording, and no originalPath is
                // required. When an observation exists, it must be live and name this capture.
                it.cameraId == cameraId && it.deletedAt == null
                    && (
                        observation == null
                            || (observation.isLive && observation.captureId == it.captureId)
                    )
                    && (
                        it.state == CaptureState.STARTING_RECORDING
                            || it.state == CaptureState.RECORDING
                    )
            }?.let {
                LiveCaptureSummary(
                    it.captureId, it.runId, it.runNumber,
                    it.sessionId.ifBlank { null }, it.state.name,
                    it.requestedStartLocalTime, it.captureStartedLocalTime,
                )
            },
            cameraSettings = appliedCameraSettings(),
            recordingObservation = observation,
        )
    }

    private companion object {
        /**
         * Upper bound on how many deleted captures contribute asset ids to one manifest, whatever
         * maxCaptures is.
         */
        const val MAX_REMOVED_CAPTURES = 50
    }

}
