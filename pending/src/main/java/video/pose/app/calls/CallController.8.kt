package video.pose.app.calls

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class CallController(
    private val remote: CallsRemote,
    private val host: CallHost,
    private val now: () -> Long,
    private val trace: (String) -> Unit,
) {

    companion object {
        /** Retry delays, indexed by attempt number. */
        val BACKOFF_MS = longArrayOf(1_000, 3_000, 6_000, 10_000, 20_000)

        /** The camera starts on join only for a video call that has video enabled. */
        fun wantsCameraOnJoin(call: CallSnapshot): Boolean =
            call.initialMode == "video" && call.videoEnabled

        /** Delay before the given (1-based) attempt; attempts past the table reuse its last entry. */
        fun backoffMs(attempt: Int): Long =
            BACKOFF_MS[(attempt - 1).coerceIn(0, BACKOFF_MS.size - 1)]
    }

    // Results of starting, answering or resuming a call.
    private sealed interface Begin {
        data class Entered(val answer: StartAnswer) : Begin
        data class Refused(val key: ToastKey) : Begin
        data class Retry(val code: String) : Begin
    }

    private val _session = MutableStateFlow<CallSession?>(null)

    /**
     * With no replay, 64 slots and DROP_OLDEST, tryEmit never fails; when the buffer is full the
     * oldest event is lost.
     */
    internal val _events = MutableSharedFlow<CallEvent>(0, 64, BufferOverflow.DROP_OLDEST)
    private val _audioOwned = MutableStateFlow(false)
    private val _rejoin = MutableStateFlow<String?>(null)

    private var hostGeneration: Long? = null
    private var wantCamera = false          // the wanted state, not the current seat
    private var resumeCamera = false
    private var joinedAt = 0L               // 0 while not joined

    /** The server ended the call: drop it locally, optionally tell the server, and toast. */
    private suspend fun endedByServer(s: CallSession, tellServer: Boolean = false) {
        trace("ended-by-server phase=${s.phase} viaInboxMiss=$tellServer")
        _rejoin.value = null
        // Read before dropLocal, which resets joinedAt to 0 and would make this 0.
        val length = if (joinedAt > 0L) now() - joinedAt else 0L
        // Only participants who have joined and have a non-blank name are kept; a missing snapshot
        // gives an empty list.
        val names = s.snapshot?.participants
            ?.filter { it.joinedAt != null }
            ?.map { it.displayName }
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        // Local state is torn down before the server call, so it is gone even if leave suspends or
        // throws.
        dropLocal(s, null)
        if (tellServer) {
            remote.leave(s.callId, s.connectionGeneration, "user")
        }
        _events.tryEmit(CallEvent.Toast(ToastKey.ENDED))
    }

    /** Tears down the local session and the host's seat, then shows [key] if given. */
    private suspend fun dropLocal(s: CallSession, key: ToastKey?) {
        trace("drop-local toast=$key phase=${s.phase} gen=${s.connectionGeneration}")
        stopTimers()
        _session.value = null
        _audioOwned.value = false
        wantCamera = false
        resumeCamera = false
        host.leave()
        hostGeneration = null
        joinedAt = 0L
        key?.let { _events.tryEmit(CallEvent.Toast(it)) }
    }
}
