/*
 * Runs one tus upload attempt for a stored asset, blocking the calling thread. It reloads and
 * validates the record, registers it with the backend, and stops early when accept approves the
 * registration; otherwise it saves an UPLOADING state and streams the file chunk by chunk. Chunks
 * can yield to a priority gate, be paced by a send buffer, and report their stages, while the
 * bearer scope is renewed along the way. Resume URLs are read and written through the store by
 * asset id. Protocol errors become IOExceptions, and the attempt ends only when a fresh validation
 * and the backend lookup agree.
 */
package video.pose.core.cloud

import io.tus.java.client.ProtocolException
import io.tus.java.client.TusClient
import io.tus.java.client.TusURLStore
import io.tus.java.client.TusUpload
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import video.pose.core.net.UploadSendBuffer

/**
 * Removing the interceptor runs the body on the current thread but keeps the caller's job, so
 * ensureActive reacts to the caller's cancellation.
 */
internal fun TusTransferEngine.makeAttempt(
    intent: Ref.ObjectRef<UploadIntent>,
    id: String,
    context: CoroutineContext,
): Unit = runBlocking(context.minusKey(ContinuationInterceptor)) {
    ensureActive()
    // The double-bang throws if the store holds no record for this id.
    intent.element = validate(store.get(id)!!)
    val registered = backend.register(intent.element)
    if (accept(intent.element, registered)) return@runBlocking
    // A registration without uploadPath leaves uploadUrl null, which later selects createUpload
    // instead of resumeUpload.
    intent.element = intent.element.copy(
        uploadUrl = registered.uploadPath?.let { backend.baseUrl + it },
        state = "UPLOADING",
        failure = null,
    )
    store.save(intent.element)
    var scope = backend.scope(id)
    var lastRenewal = System.nanoTime()
    val sampleWire = boundSendBuffer()
    // The buffer's supplier reads the shared streaming counter each time it is called, not once
    // here.
    val sendBuffer = if (sampleWire) {
        UploadSendBuffer { streaming.get() }
    } else null
    val connectionFactory = sendBuffer?.connectionTuner()

    val client = object : TusClient() {
        override fun prepareConnection(connection: HttpURLConnection) {
            super.prepareConnection(connection)
            // The tuner runs after TusClient's own setup, so its settings win over the defaults.
            connectionFactory?.invoke(connection)
        }
    }
    client.setUploadCreationURL(URL(backend.baseUrl + "/files/"))
    client.setHeaders(mapOf("Authorization" to "Bearer ${scope.token}"))
    // The fingerprint is ignored: the resume URL lives in the stored record for this id, and
    // remove keeps it.
    client.enableResuming(object : TusURLStore {
        override fun set(fingerprint: String, url: URL) {
            runBlocking { store.get(id)?.let { store.save(it.copy(uploadUrl = url.toString())) } }
        }

        override fun get(fingerprint: String): URL? =
            runBlocking { store.get(id)?.uploadUrl?.let(::URL) }

        override fun remove(fingerprint: String) {
        }
    })
    client.disableRemoveFingerprintOnSuccess()
    val upload = TusUpload(File(intent.element.path)).also {
        it.setFingerprint(id)
        it.setMetadata(mapOf("assetId" to id, "generation" to intent.element.generation))
    }
    try {
        val uploader =
            if (intent.element.uploadUrl == null) client.createUpload(upload) else client.resumeUpload(upload)
        // The counter is raised only after an uploader exists, and the finally below lowers it
        // again.
        streaming.incrementAndGet()
        try {
            // 262144 bytes is 256 KiB, the chunk size used until the send buffer supplies a write
            // unit.
            uploader.chunkSize = 262144
            uploader.requestPayloadSize = requestPayloadSize
            checkpoint("server-offset", uploader.offset)

            // Uploads one chunk after yielding to higher-priority uplink traffic,
            // reporting each chunk's stages and feeding the send buffer's measurements.
            fun observedUploadChunk(): Int {
                priority?.let { gate ->
                    val waited = runBlocking(context) { gate.yieldToControl() }
                    if (waited > 0L) runCatching { onUplinkEvent(id, "yielded", waited) }
                }
                sendBuffer?.apply()?.let { drain ->
                    runCatching { onUplinkEvent(id, "send-buffer", drain.toLong()) }
                }
                // The send buffer decides the write unit of each request body.
                sendBuffer?.writeUnit()?.let { paced ->
                    if (paced != uploader.chunkSize) uploader.chunkSize = paced
                }
                val observedStart = uploader.offset
                val observedStartedAt = System.nanoTime()
                fun stage(name: String) {
                    runCatching {
                        onChunkStage(
                            id,
                            name,
                            uploader.offset,
                            (System.nanoTime() - observedStartedAt) / 1_000_000L)
                    }
                }
                stage("started")
                try {
                    return uploader.uploadChunk()
                } finally {
                    stage("finished")
                    // Bytes moved and elapsed milliseconds are recorded even when uploadChunk
                    // throws.
                    sendBuffer?.record(uploader.offset - observedStart,
                        (System.nanoTime() - observedStartedAt) / 1_000_000L)
                }
            }

            // uploadChunk returns -1 once the whole file has been sent.
            while (observedUploadChunk() > -1) {
                ensureActive()
                checkpoint("progress", uploader.offset)
                // Renew the upload scope once half of its lifetime has passed.
                if ((System.nanoTime() - lastRenewal) / 1_000_000 >= scope.ttlMs / 2) {
                    // With ttlMs 600000, renewal happens after 300000 ms; the new headers apply to
                    // later chunk requests.
                    scope = backend.scope(id)
                    lastRenewal = System.nanoTime()
                    client.setHeaders(mapOf("Authorization" to "Bearer ${scope.token}"))
                }
            }
            uploader.finish()
        } finally {
            streaming.decrementAndGet()
            // This runs on every exit, so a failed transfer still gets a finish call, and its
            // errors are dropped.
            runCatching { uploader.finish() }
        }
    } catch (error: ProtocolException) {
        // A null causingConnection gives no code, so the error is rethrown unchanged.
        when (error.causingConnection?.responseCode) {
            401, 403 -> throw IOException("renew upload scope", error)
            404, 410 -> {
                // The tus resource is gone: store the recovered upload URL before failing the attempt.
                val recovered = backend.recover(id)
                if (accept(intent.element, recovered)) return@runBlocking
                store.save(store.get(id)!!.copy(
                    uploadUrl = recovered.uploadPath?.let { backend.baseUrl + it }))
                throw IOException("resource reconciled", error)
            }
            else -> throw error
        }
    } finally {
        // Closes the file stream on every exit path, including the early return.
        upload.inputStream.close()
    }
    checkpoint("remote-bytes", intent.element.size)
    // Re-validate the local file before checking the remote copy against it.
    intent.element = validate(store.get(id)!!)
    // A null lookup and a rejected one both fail the attempt.
    if (backend.lookup(id)?.let { accept(intent.element, it) } != true) throw IOException("remote verification pending")
}
