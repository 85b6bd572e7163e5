/*
 * Test doubles for the calls stack. FakeRemote answers each CallsRemote method from a field a test
 * may set or with a fixed reply, and it appends a short entry to log for the calls that tests
 * assert on. FakeHost plays the call process: it answers each join at once with generation 1 and
 * exposes its state and pulse flows for the test to drive.
 */
package video.pose.app.calls

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/** A scripted server: each answer can be set by a test; every call is logged by name. */
class FakeRemote : CallsRemote {
    /**
     * Entries look like "start g1 ring" or "putPrefs 1 silent null". Methods without a log entry,
     * such as alive, connecting, stillHere, ringAck and the link, history and span reads, leave no
     * trace.
     */
    val log = mutableListOf<String>()
    /**
     * Offline by default; start and join both return this same reply.
     */
    var startReply: CallReply<StartAnswer> = CallReply.Offline
    var grant: CallReply<RtcGrant> = CallReply.Ok(RtcGrant(appId = kotlinx.serialization.json.JsonPrimitive("app"), channel = "room", uid = kotlinx.serialization.json.JsonPrimitive(7), rtcToken = "tok"))
    var connectedReply: CallReply<CallSnapshot> = CallReply.Offline
    /**
     * These queues are consumed front first, one reply per request. Once a queue is empty the
     * request gets Offline but is still logged, so two queued replies and then a third fetch give
     * Ok, Ok, Offline.
     */
    val prefsReplies = ArrayDeque<CallReply<NotifyPrefs>>()
    val putPrefsReplies = ArrayDeque<CallReply<NotifyPrefs>>()

    override suspend fun start(group: String, generation: Long, mode: String, requestId: String) = startReply.also { log += "start $group $mode" }
    override suspend fun join(callId: String, replace: Boolean, requestId: String) = startReply.also { log += "join $callId" }
    override suspend fun credentials(callId: String, generation: Int, requestId: String) = grant.also { log += "credentials $callId" }
    override suspend fun patchMedia(callId: String, generation: Int, mic: Boolean?, requestId: String): CallReply<Unit> = CallReply.Ok(Unit).also { log += "media mic=$mic" }
    override suspend fun alive(callId: String, generation: Int, requestId: String): CallReply<CallSnapshot> = CallReply.Offline
    override suspend fun connecting(callId: String, generation: Int, attempt: Int, lastError: ConnectError?, requestId: String): CallReply<Unit> = CallReply.Offline
    override suspend fun connected(callId: String, generation: Int, requestId: String) = connectedReply.also { log += "connected $callId" }
    override suspend fun leave(callId: String, generation: Int, reason: String?, requestId: String): CallReply<CallSnapshot> = CallReply.Offline.also { log += "leave $callId $reason" }
    override suspend fun stillHere(callId: String, requestId: String): CallReply<CallSnapshot> = CallReply.Offline
    override suspend fun ringAck(callId: String, ringId: String, delivery: String, blockedReason: String?, requestId: String): CallReply<Unit> = CallReply.Offline
    override suspend fun link(group: String, generation: Long): CallReply<LinkState> = CallReply.Offline
    override suspend fun putLink(group: String, generation: Long, action: String, expectedVersion: Long?, requestId: String): CallReply<LinkState> = CallReply.Offline
    override suspend fun linkEntry(token: String, displayName: String, micOn: Boolean, requestId: String, camOn: Boolean): CallReply<LinkEntryAnswer> = CallReply.Offline
    /**
     * removeFirstOrNull yields null on an empty queue, the also block still logs, and the elvis
     * turns null into Offline.
     */
    override suspend fun notifyPrefs() = prefsReplies.removeFirstOrNull().also { log += "prefs" } ?: CallReply.Offline
    /**
     * The channel pair prints as "(g1, off)", and a missing global or channel prints as null.
     */
    override suspend fun putNotifyPrefs(expectedRevision: Long, global: GlobalNotify?, channel: Pair<String, String?>?, requestId: String) =
        putPrefsReplies.removeFirstOrNull().also { log += "putPrefs $expectedRevision ${global?.mode} $channel" } ?: CallReply.Offline
    override suspend fun setRecording(callId: String, enabled: Boolean, expectedRevision: Long, requestId: String): CallReply<RecordingAnswer> = CallReply.Offline
    override suspend fun history(group: String, generation: Long, before: String?, limit: Int): CallReply<CallHistory> = CallReply.Offline
    override suspend fun spans(group: String, generation: Long): CallReply<CallSpanPage> = CallReply.Offline
    override suspend fun spanMedia(spanId: String): CallReply<SpanMedia> = CallReply.Offline
    override suspend fun spanTranscript(spanId: String, lang: String?): CallReply<SpanTranscript> = CallReply.Offline
    override suspend fun inbox(): CallReply<CallInbox> = CallReply.Offline
    override suspend fun decline(callId: String, ringId: String, requestId: String): CallReply<Unit> = CallReply.Ok(Unit).also { log += "decline $callId $ringId" }
}

/** The call process as the main process sees it: joins are answered at once, state is set by the test. */
class FakeHost : CallHost {
    /**
     * The extra buffer lets a test emit without suspending while collectors lag.
     */
    override val events = MutableSharedFlow<CallHostEvent>(extraBufferCapacity = 8)
    override val state = MutableStateFlow(CallHostState())
    /** The call process's pulse (every 15 s while connected), which the test sends. */
    override val pulse = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val grants = mutableListOf<CallGrant>()
    var block: PoseBlock? = null
    var left = 0

    /**
     * Every join records its grant and reports generation 1 in state "joining"; a test moves the
     * connection on by writing state itself.
     */
    override suspend fun join(callId: String, grant: CallGrant, mic: Boolean): CallJoinResult {
        grants += grant
        state.value = CallHostState(generation = 1L, callId = callId, connection = "joining", mic = mic)
        return CallJoinResult.Joined(1L)
    }
    /**
     * Counts leaves and resets to the empty state.
     */
    override suspend fun leave() { left++; state.value = CallHostState() }
    override fun poseBlock(): PoseBlock? = block
    /**
     * Always reports the mic change as applied.
     */
    override fun setMic(on: Boolean) = true
}
