/*
 * Sends the calls feature's requests over HTTP and turns each reply into a CallReply. Each public
 * method picks a verb, a path and a body string built by CallWire or CaptionsWire. It then goes
 * through the chain of private call overloads, which fill in default size and wait limits.
 * executeWhenFree runs the request once a thread on the shared lane is free, and the final
 * overload sorts the outcome into Ok, Refused or Offline. The lane is a companion-level executor,
 * so every HttpCalls instance competes for the same four threads.
 */
package video.pose.app.calls

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import video.pose.app.interval.V2Http

/**
 * HTTP client for the `/calls` routes. Every reply is decoded into a [CallReply]: a decoded
 * 2xx body is [CallReply.Ok], a non-2xx answer is [CallReply.Refused], anything else is
 * [CallReply.Offline].
 */
class HttpCalls(
    baseUrl: String,
    credential: () -> String,
) : CallsRemote {

    /**
     * One V2Http per instance, built from the base URL, the credential provider, three positional
     * settings and the shared LANE executor.
     */
    private val http = V2Http(
        baseUrl = baseUrl,
        credential = credential,
        5_000,
        12_000,
        20_000L,
        lane = LANE,
    )

    /**
     * Shortest overload, used by most endpoints: it fixes successLimit at 262_144 (256 × 1024) and
     * then falls through to the wait default of the next overload.
     */
    private suspend fun <T> call(method: String, path: String, body: String?, decode: (String) -> T?): CallReply<T> =
        call(method, path, body, 262_144, decode)

    /**
     * Adds no headers and a 3_000 ms lane wait, so only setRecording, which calls the full
     * overload directly, ever uses a different wait.
     */
    private suspend fun <T> call(
        method: String,
        path: String,
        body: String?,
        successLimit: Int,
        decode: (String) -> T?,
    ): CallReply<T> = call(method, path, body, successLimit, emptyMap(), 3_000, decode)

    /**
     * Every endpoint ends here, so this is the single place where transport failures, non-2xx
     * statuses and undecodable bodies become one of the three CallReply cases.
     */
    private suspend fun <T> call(
        method: String,
        path: String,
        body: String?,
        successLimit: Int,
        headers: Map<String, String>,
        maxWaitMs: Int = 3_000,
        decode: (String) -> T?,
    ): CallReply<T> =
        try {
            // Runs the request while honouring maxWaitMs for a free lane thread; an IOException or
            // a lane rejection surfaces as an exception caught below.
            val r = executeWhenFree(method, path, body, successLimit, headers, maxWaitMs)
            // Any status outside 200..299 is a refusal, 3xx included; decode is never run on such
            // bodies.
            if (r.status !in 200..299) {
                // When the error body cannot be parsed, e is null and every field below falls
                // back: for example a bare 503 gives code "http_503", retryable false and no
                // retryAfterMs.
                val e = CallWire.error(r.body)
                CallReply.Refused(
                    status = r.status,
                    code = e?.error?.code ?: "http_${r.status}",
                    retryable = e?.error?.retryable ?: false,
                    // The error body's call snapshot, if any, rides along with the refusal.
                    snapshot = e?.snapshot,
                    retryAfterMs = e?.error?.retryAfterMs,
                )
            } else {
                // A 2xx whose decoder returns null is reported as Offline, not Refused; endpoints
                // whose decoder is { Unit } can never hit this, so any 2xx is Ok(Unit) for them.
                decode(r.body)?.let { CallReply.Ok(it) } ?: CallReply.Offline
            }
        } catch (c: CancellationException) {
            // Cancellation is rethrown so that cancelling the caller's coroutine is not swallowed
            // into an Offline reply.
            throw c
        } catch (_: Exception) {
            // Catches everything else, including exceptions thrown by decode or by CallWire.error,
            // so callers never see a thrown error except cancellation.
            CallReply.Offline
        }

    // Waits up to maxWaitMs for a free thread on the lane before giving up.
    @Throws(IOException::class)
    private suspend fun executeWhenFree(
        method: String,
        path: String,
        body: String?,
        successLimit: Int,
        headers: Map<String, String>,
        maxWaitMs: Int,
    ) =
        retryWhileLaneBusy(maxWaitMs) {
            // The same arguments are reused on every attempt the busy-lane retry makes, and
            // headers is always an empty map for the calls in this class.
            http.execute(
                method = method,
                path = path,
                body = body,
                successLimit = successLimit,
                headers = headers,
            )
        }

    /**
     * Every caller-supplied value placed into a path or query string goes through this helper;
     * numeric values such as generation, limit and after are inserted as they are.
     */
    private fun q(v: String): String = http.query(v)

    override suspend fun inbox(): CallReply<CallInbox> =
        call("GET", "/calls/inbox", null) { CallWire.inbox(it) }

    override suspend fun start(
        group: String,
        generation: Long,
        mode: String,
        requestId: String,
    ): CallReply<StartAnswer> =
        call("POST", "/calls/start", CallWire.startBody(requestId, group, generation, mode)) { CallWire.start(it) }

    /**
     * A false replace is sent as null rather than false, so the field only ever carries true or
     * null.
     */
    override suspend fun join(callId: String, replace: Boolean, requestId: String): CallReply<StartAnswer> =
        call("POST", "/calls/${q(callId)}/join",
            CallWire.requestBody(requestId, "replaceConnection" to (if (replace) true else null)), CallWire::joined)

    override suspend fun credentials(callId: String, generation: Int, requestId: String): CallReply<RtcGrant> =
        call("POST", "/calls/${q(callId)}/credentials",
            CallWire.requestBody(requestId, "connectionGeneration" to generation), CallWire::grant)

    override suspend fun connected(callId: String, generation: Int, requestId: String): CallReply<CallSnapshot> =
        call("POST", "/calls/${q(callId)}/connected",
            CallWire.requestBody(requestId, "connectionGeneration" to generation), CallWire::snapshot)

    override suspend fun leave(callId: String, generation: Int, reason: String?, requestId: String): CallReply<CallSnapshot> =
        call("POST", "/calls/${q(callId)}/leave",
            CallWire.requestBody(requestId, "connectionGeneration" to generation, "reason" to reason), CallWire::snapshot)

    /**
     * The reply body is ignored, so any 2xx decline counts as success.
     */
    override suspend fun decline(callId: String, ringId: String, requestId: String): CallReply<Unit> =
        call("POST", "/calls/${q(callId)}/decline", CallWire.requestBody(requestId, "ringId" to ringId)) { Unit }

    /**
     * Delivery is always sent; blockedReason goes in as given, null included.
     */
    override suspend fun ringAck(
        callId: String,
        ringId: String,
        delivery: String,
        blockedReason: String?,
        requestId: String,
    ): CallReply<Unit> =
        call("POST", "/calls/${q(callId)}/ring-ack", CallWire.requestBody(
            requestId, "ringId" to ringId, "delivery" to delivery, "blockedReason" to blockedReason,
        )) { Unit }

    override suspend fun stillHere(callId: String, requestId: String): CallReply<CallSnapshot> =
        call("POST", "/calls/${q(callId)}/still-here", CallWire.requestBody(requestId), CallWire::snapshot)

    /**
     * The only endpoint that waits up to 15_000 ms for a lane thread, five times the 3_000 ms
     * default; size limit and headers are restated only to reach that argument.
     */
    override suspend fun setRecording(
        callId: String,
        enabled: Boolean,
        expectedRevision: Long,
        requestId: String,
    ): CallReply<RecordingAnswer> =
        call(
            "PUT", "/calls/${q(callId)}/recording",
            CallWire.requestBody(
                requestId,
                "enabled" to enabled,
                "expectedRevision" to expectedRevision,
            ),
            262_144,
            emptyMap(),
            15_000,
            decode = { CallWire.recording(it) },
        )

    /**
     * Shares the PATCH /media route with patchVideo; mic true becomes "on", false becomes "off",
     * and null is passed on as null.
     */
    override suspend fun patchMedia(callId: String, generation: Int, mic: Boolean?, requestId: String): CallReply<Unit> =
        call("PATCH", "/calls/${q(callId)}/media",
            CallWire.requestBody(requestId, "connectionGeneration" to generation, "mic" to mic?.let { if (it) "on" else "off" }),
        ) { Unit }

    /**
     * Camera and screen flags map the same way as mic, and camShape is passed through untouched.
     */
    override suspend fun patchVideo(callId: String, generation: Int, cam: Boolean?, screen: Boolean?, slot: ScreenSlot?, camShape: String?, requestId: String): CallReply<Unit> =
        call("PATCH", "/calls/${q(callId)}/media",
            CallWire.requestBody(
                requestId,
                "connectionGeneration" to generation,
                "cam" to cam?.let { if (it) "on" else "off" },
                "camShape" to camShape,
                "screen" to screen?.let { if (it) "on" else "off" },
                // The screen slot is only sent alongside a screen change.
                "reservationId" to (slot?.reservationId?.takeIf { screen != null }),
                "screenGeneration" to (slot?.screenGeneration?.takeIf { screen != null }),
            ),
        ) { Unit }

    /**
     * Unlike patchVideo, the slot fields are sent whenever a slot is given, whatever the action.
     */
    override suspend fun screen(callId: String, generation: Int, action: String, expectedRevision: Long, replace: Boolean, slot: ScreenSlot?, requestId: String): CallReply<ScreenAnswer> =
        call(
            "POST", "/calls/${q(callId)}/screen",
            CallWire.requestBody(
                requestId,
                "action" to action,
                "connectionGeneration" to generation,
                "expectedRevision" to expectedRevision,
                "replace" to (if (replace) true else null),
                "reservationId" to slot?.reservationId,
                "screenGeneration" to slot?.screenGeneration,
            ),
        ) { CallWire.screen(it) }

    /**
     * Here the slot is required, so reservationId and screenGeneration always come from a real
     * slot.
     */
    override suspend fun screenCredentials(callId: String, generation: Int, slot: ScreenSlot, requestId: String): CallReply<RtcGrant> =
        call("POST", "/calls/${q(callId)}/screen-credentials",
            CallWire.requestBody(
                requestId,
                "connectionGeneration" to generation,
                "reservationId" to slot.reservationId,
                "screenGeneration" to slot.screenGeneration,
            ),
        ) { CallWire.screenGrant(it) }

    /**
     * The body layout, including how lastError and attempt are written, is left entirely to
     * CallWire.connectingBody.
     */
    override suspend fun connecting(callId: String, generation: Int, attempt: Int, lastError: ConnectError?, requestId: String): CallReply<Unit> =
        call("POST", "/calls/${q(callId)}/connecting", CallWire.connectingBody(requestId, generation, attempt, lastError)) { Unit }

    override suspend fun alive(callId: String, generation: Int, requestId: String): CallReply<CallSnapshot> =
        call("POST", "/calls/${q(callId)}/alive", CallWire.requestBody(requestId, "connectionGeneration" to generation)) {
            // Decoded with aliveCall rather than the snapshot decoder used by connected, leave and
            // stillHere.
            CallWire.aliveCall(it)
        }

    /**
     * For example, on = false with translate = true sends translate and platform as null, while
     * lang is still sent as given.
     */
    override suspend fun setCaptions(callId: String, generation: Int, on: Boolean, lang: String?, translate: Boolean?, requestId: String): CallReply<Unit> =
        // Translate and platform are only sent when captions are switched on.
        call(
            "POST", "/calls/${q(callId)}/captions",
            CallWire.requestBody(
                requestId,
                "connectionGeneration" to generation,
                "on" to on,
                "lang" to lang,
                "translate" to (if (on) translate else null),
                "platform" to (if (on) "android" else null),
            ),
        ) { Unit }

    /**
     * Uses CaptionsWire rather than CallWire to build the body, but goes through the same call
     * path.
     */
    override suspend fun relayTranscript(callId: String, generation: Int, items: List<RelayItem>, requestId: String): CallReply<Unit> =
        call("POST", "/calls/${q(callId)}/transcript/relay",
            CaptionsWire.relayBody(requestId, generation, items)) { Unit }

    /**
     * Allows up to 2 × 1024 × 1024 = 2,097,152 for successLimit, eight times the default, and
     * after is appended raw.
     */
    override suspend fun transcript(callId: String, after: Long): CallReply<WireTranscriptPage> =
        call("GET", "/calls/${q(callId)}/transcript?after=$after", null, 2 * 1024 * 1024, CallWire::transcriptPage)

    override suspend fun notifyPrefs(): CallReply<NotifyPrefs> =
        call("GET", "/calls/notify-preferences", null, CallWire::notifyPrefs)

    /**
     * The PUT uses the same decoder as the GET, so both reply with a full NotifyPrefs.
     */
    override suspend fun putNotifyPrefs(
        expectedRevision: Long,
        global: GlobalNotify?,
        channel: Pair<String, String?>?,
        requestId: String,
    ): CallReply<NotifyPrefs> =
        call("PUT", "/calls/notify-preferences", CallWire.notifyPatch(requestId, expectedRevision, global, channel), CallWire::notifyPrefs)

    override suspend fun linkEntry(token: String, displayName: String, micOn: Boolean, requestId: String, camOn: Boolean): CallReply<LinkEntryAnswer> =
        call("POST", "/calls/link-entry", CallWire.linkEntryBody(requestId, token, displayName, micOn, camOn), CallWire::linkEntry)

    override suspend fun linkPreview(token: String): CallReply<LinkPreview> =
        call("GET", "/calls/link-preview?t=${q(token)}", null, CallWire::linkPreview)

    /**
     * With before = null the query ends at limit, for example group g, generation 3, limit 20
     * gives "?group=" + q("g") + "&generation=3&limit=20".
     */
    override suspend fun history(group: String, generation: Long, before: String?, limit: Int): CallReply<CallHistory> =
        call("GET", "/calls/history?group=${q(group)}&generation=$generation&limit=$limit${before?.let { "&before=${q(it)}" } ?: ""}", null, CallWire::history)

    /**
     * The first page is spansAfter with no cursor, so no after parameter is added.
     */
    override suspend fun spans(group: String, generation: Long): CallReply<CallSpanPage> = spansAfter(group, generation, null)

    override suspend fun spansAfter(group: String, generation: Long, after: String?): CallReply<CallSpanPage> =
        call("GET", "/calls/spans?group=${q(group)}&generation=$generation${after?.let { "&after=${q(it)}" } ?: ""}", null, CallWire::spans)

    override suspend fun spanMedia(spanId: String): CallReply<SpanMedia> =
        call("GET", "/calls/spans/${q(spanId)}/media", null, CallWire::spanMedia)

    /**
     * The lang parameter is added only when lang is non-null, and it is the only query parameter.
     */
    override suspend fun spanTranscript(spanId: String, lang: String?): CallReply<SpanTranscript> =
        call("GET", "/calls/spans/${q(spanId)}/transcript${lang?.let { "?lang=${q(it)}" } ?: ""}", null, CallWire::spanTranscript)

    /**
     * Posts to a /chat route rather than /calls, but still shares this client, lane and reply
     * handling.
     */
    override suspend fun entriesDelete(group: String, callIds: List<String>): CallReply<Unit> =
        call("POST", "/chat/entries/delete", CallWire.entriesDeleteBody(group, callIds)) { Unit }

    /**
     * Each instance passes this single executor to its own V2Http. With a core size of 0, idle
     * threads end after 30 seconds and the pool can shrink to nothing.
     */
    private companion object {
        // Up to four daemon threads and no queue: work beyond that is rejected (AbortPolicy).
        val LANE = ThreadPoolExecutor(
            0,
            4,
            30L,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            ThreadFactory { task -> Thread(task, "pose-calls-http").apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy(),
        )
    }

    override suspend fun link(group: String, generation: Long): CallReply<LinkState> =
        call("GET", "/calls/link?group=${q(group)}&generation=$generation", null, CallWire::link)

    /**
     * expectedVersion may be null. The reply is decoded like the GET link reply, so both return a
     * LinkState.
     */
    override suspend fun putLink(group: String, generation: Long, action: String, expectedVersion: Long?, requestId: String): CallReply<LinkState> =
        call(
            "PUT", "/calls/link",
            CallWire.requestBody(
                requestId,
                "group" to group,
                "generation" to generation,
                "action" to action,
                "expectedVersion" to expectedVersion,
            ),
            CallWire::link,
        )
}
