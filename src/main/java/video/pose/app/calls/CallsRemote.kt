/*
 * Declares the suspend call-control operations that return a CallReply, plus a busy-lane retry
 * helper. Operations with a default body answer CallReply.Offline, so an implementation only has
 * to override the abstract ones. Every requestId defaults to a fresh newId() at each call.
 * Group-scoped operations take a Long generation, while operations scoped to a callId take an Int.
 * retryWhileLaneBusy re-runs a block while its IOException reports the outstanding call limit,
 * pausing stepMs between attempts until maxWaitMs of pauses have accumulated.
 */
package video.pose.app.calls

import java.util.UUID
import java.io.IOException
import kotlinx.coroutines.delay

/** The call-control seam. Every operation answers with a [CallReply]; operations that
 *  carry a request id default to a fresh [newId]. */
interface CallsRemote {

    suspend fun start(
        group: String,
        generation: Long,
        mode: String,
        requestId: String = newId(),
    ): CallReply<StartAnswer>

    /**
     * Unlike start, join carries no generation; replace stays false unless the caller sets it.
     */
    suspend fun join(
        callId: String,
        replace: Boolean = false,
        requestId: String = newId(),
    ): CallReply<StartAnswer>

    suspend fun credentials(
        callId: String,
        generation: Int,
        requestId: String = newId(),
    ): CallReply<RtcGrant>

    suspend fun patchMedia(
        callId: String,
        generation: Int,
        mic: Boolean?,
        requestId: String = newId(),
    ): CallReply<Unit>

    /** Liveness heartbeat; answers with the current call snapshot. */
    suspend fun alive(
        callId: String,
        generation: Int,
        requestId: String = newId(),
    ): CallReply<CallSnapshot>

    suspend fun connecting(
        callId: String,
        generation: Int,
        attempt: Int,
        lastError: ConnectError?,
        requestId: String = newId(),
    ): CallReply<Unit>

    suspend fun connected(
        callId: String,
        generation: Int,
        requestId: String = newId(),
    ): CallReply<CallSnapshot>

    suspend fun leave(
        callId: String,
        generation: Int,
        reason: String?,
        requestId: String = newId(),
    ): CallReply<CallSnapshot>

    /**
     * The default body answers Offline without doing any work, so an implementation that lacks
     * screen sharing returns Offline here.
     */
    suspend fun screen(
        callId: String,
        generation: Int,
        action: String,
        expectedRevision: Long,
        replace: Boolean = false,
        slot: ScreenSlot? = null,
        requestId: String = newId(),
    ): CallReply<ScreenAnswer> = CallReply.Offline

    suspend fun screenCredentials(
        callId: String,
        generation: Int,
        slot: ScreenSlot,
        requestId: String = newId(),
    ): CallReply<RtcGrant> = CallReply.Offline

    suspend fun patchVideo(
        callId: String,
        generation: Int,
        cam: Boolean?,
        screen: Boolean?,
        slot: ScreenSlot?,
        camShape: String? = null,
        requestId: String = newId(),
    ): CallReply<Unit> = CallReply.Offline

    suspend fun stillHere(
        callId: String,
        requestId: String = newId(),
    ): CallReply<CallSnapshot>

    suspend fun ringAck(
        callId: String,
        ringId: String,
        delivery: String,
        blockedReason: String? = null,
        requestId: String = newId(),
    ): CallReply<Unit>

    suspend fun link(group: String, generation: Long): CallReply<LinkState>

    suspend fun putLink(
        group: String,
        generation: Long,
        action: String,
        expectedVersion: Long?,
        requestId: String = newId(),
    ): CallReply<LinkState>

    /**
     * linkPreview and link take no requestId, unlike putLink and linkEntry.
     */
    suspend fun linkPreview(token: String): CallReply<LinkPreview> = CallReply.Offline

    /**
     * requestId sits before camOn, so a fourth positional argument binds to requestId; callers
     * must pass camOn by name to turn the camera on.
     */
    suspend fun linkEntry(
        token: String,
        displayName: String,
        micOn: Boolean,
        requestId: String = newId(),
        camOn: Boolean = false,
    ): CallReply<LinkEntryAnswer>

    /**
     * after is a Long cursor, while history and spansAfter page with nullable String cursors.
     */
    suspend fun transcript(
        callId: String,
        after: Long,
    ): CallReply<WireTranscriptPage> = CallReply.Offline

    suspend fun setCaptions(
        callId: String,
        generation: Int,
        on: Boolean,
        lang: String?,
        translate: Boolean? = null,
        requestId: String = newId(),
    ): CallReply<Unit> = CallReply.Offline

    suspend fun relayTranscript(
        callId: String,
        generation: Int,
        items: List<RelayItem>,
        requestId: String = newId(),
    ): CallReply<Unit> = CallReply.Offline

    suspend fun notifyPrefs(): CallReply<NotifyPrefs>

    suspend fun putNotifyPrefs(
        expectedRevision: Long,
        global: GlobalNotify?,
        channel: Pair<String, String?>?,
        requestId: String = newId(),
    ): CallReply<NotifyPrefs>

    suspend fun setRecording(
        callId: String,
        enabled: Boolean,
        expectedRevision: Long,
        requestId: String = newId(),
    ): CallReply<RecordingAnswer>

    /** Call history page; [limit] defaults to 30. */
    suspend fun history(
        group: String,
        generation: Long,
        before: String? = null,
        limit: Int = 30,
    ): CallReply<CallHistory>

    /** Without a cursor this is the first page from [spans]; by default any later page is offline. */
    suspend fun spansAfter(
        group: String,
        generation: Long,
        after: String?,
    ): CallReply<CallSpanPage> =
        if (after == null) spans(group, generation) else CallReply.Offline

    /**
     * spansAfter delegates to this for its first page, so overriding only spans leaves later pages
     * Offline.
     */
    suspend fun spans(group: String, generation: Long): CallReply<CallSpanPage>

    suspend fun spanMedia(spanId: String): CallReply<SpanMedia>

    suspend fun spanTranscript(
        spanId: String,
        lang: String?,
    ): CallReply<SpanTranscript>

    /**
     * Like the other defaulted members, this answers Offline unless an implementation overrides
     * it.
     */
    suspend fun entriesDelete(group: String, callIds: List<String>): CallReply<Unit> = CallReply.Offline

    suspend fun inbox(): CallReply<CallInbox>

    suspend fun decline(
        callId: String,
        ringId: String,
        requestId: String = newId(),
    ): CallReply<Unit>

    companion object {
        // Strips the hyphens from a random UUID, leaving 32 hex characters. The default argument
        // is evaluated on every call, so a retry that must reuse an id has to pass it explicitly.
        fun newId(): String = UUID.randomUUID().toString().replace("-", "")
    }
}

/** How long to keep retrying while the lane reports it is busy. */
const val BUSY_WAIT_MS = 3_000

/** How long to keep retrying while a recording call is still holding the lane. */
const val RECORDING_WAIT_MS = 15_000

/** Retry [block] for up to [maxWaitMs], but only while it fails with the outstanding call limit. */
suspend fun <T> retryWhileLaneBusy(
    maxWaitMs: Int,
    stepMs: Long = 250,
    delayFn: suspend (Long) -> Unit = { delay(it) },
    block: suspend () -> T
): T {
    // Counts only the time spent in delayFn, not in block, so total wall time can exceed
    // maxWaitMs.
    var waited = 0L
    while (true) {
        try {
            return block()
        } catch (e: IOException) {
            // A null message, any other message, or an exhausted budget rethrows the exception.
            // Other exception types are not caught and propagate on the first failure. With
            // maxWaitMs 3000 and stepMs 250, waited reaches 3000 after 12 pauses, so the 13th
            // failing attempt rethrows.
            if (e.message?.contains("outstanding call limit") != true || waited >= maxWaitMs) {
                throw e
            }
            // Replacing delayFn changes only how the pause happens; waited still advances by
            // stepMs.
            delayFn(stepMs)
            waited += stepMs
        }
    }
}
