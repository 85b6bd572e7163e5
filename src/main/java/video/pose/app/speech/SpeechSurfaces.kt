package video.pose.app.speech

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The per-surface speech controllers (talk, voiceover, annotation), all bound to the
 * active reader lifetime derived from the current account, device and identity epoch.
 */
class SpeechSurfaces(
    private val accountId: () -> String?,
    private val deviceId: () -> String?,
    private val identityEpoch: () -> Long,
    internal val cache: SpeechCacheDao,
    private val remote: SpeechRemote,
    parentScope: CoroutineScope,
    serial: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val requests: SpeechRecognitionRequests? = null,
) {
    // Child of the parent scope, supervised so one failing surface does not cancel the others.
    private val scope: CoroutineScope = CoroutineScope(
        parentScope.coroutineContext +
            SupervisorJob(parentScope.coroutineContext[Job]) +
            serial
    )

    /**
     * Each surface gets the lambda rather than a value, so it rereads the lifetime whenever it
     * asks.
     */
    internal val talk: SpeechTranscriptsController =
        SpeechTranscriptsController(remote, cache, scope, { currentLifetime() }, io = io, requests = requests)
    internal val voiceover: SpeechTranscriptsController =
        SpeechTranscriptsController(remote, cache, scope, { currentLifetime() }, io = io, requests = requests)
    internal val annotation: SpeechTranscriptsController =
        SpeechTranscriptsController(remote, cache, scope, { currentLifetime() }, io = io, requests = requests)

    /** The active reader lifetime, or null when the account or device id is missing or blank. */
    fun currentLifetime(): SpeechReaderLifetime? {
        // A blank id counts as missing.
        val account = accountId()?.takeUnless { it.isBlank() } ?: return null
        val device = deviceId()?.takeUnless { it.isBlank() } ?: return null
        return SpeechReaderLifetime(readerId(account, device), identityEpoch())
    }

    /** The reader id and identity epoch of the active lifetime, if any. */
    fun transcriptIdentity(): Pair<String, Long>? =
        currentLifetime()?.let { it.readerId to it.identityEpoch }

    /** Tells every surface that the reader identity is no longer valid. */
    fun onIdentityChanged() {
        // Runs on the serial dispatcher and invalidates talk, voiceover and annotation in that
        // order.
        scope.launch {
            talk.onIdentityInvalidated()
            voiceover.onIdentityInvalidated()
            annotation.onIdentityInvalidated()
        }
    }

    /**
     * Drops the given chat messages from the talk surface, then deletes the cached chat rows
     * whose source key ends with one of the message ids for the active reader.
     */
    fun forgetChatMessages(ids: Collection<String>) {
        // Captured before launching, so rows are deleted for the reader active at call time. With
        // no lifetime, even the talk surface is left untouched.
        val lifetime = currentLifetime() ?: return
        val suffixes = ids.map { "\u0000$it" }
        scope.launch {
            talk.forgetMessages(ids)
            // Cache failures are ignored; the talk surface has already forgotten the messages.
            runCatching {
                withContext(io) {
                    cache.rows(lifetime.readerId, lifetime.identityEpoch)
                        .filter { row ->
                            row.sourceKind == "chat" && suffixes.any { row.sourceKey.endsWith(it) }
                        }
                        .forEach { row ->
                            cache.deleteSource(lifetime.readerId, lifetime.identityEpoch, row.sourceKey)
                        }
                }
            }
        }
    }

    /** Stops every surface. */
    fun stopAll() {
        // Unlike onIdentityChanged, these stops run synchronously on the caller's thread.
        talk.stop()
        voiceover.stop()
        annotation.stop()
    }

    companion object {
        /**
         * For example, account "a1" and device "d9" give "a1+d9".
         */
        fun readerId(accountId: String, deviceId: String): String = "$accountId+$deviceId"
    }
}
