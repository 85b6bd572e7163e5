/*
 * Implements WatchRemote over HTTP. Each operation builds a JSON body tagged with VERSION and
 * sends it through the shared call helper, using the long-poll client for poll and the write
 * client for everything else. It then decodes the reply through strict key-set validators in the
 * companion. Before sending, call takes the chosen lane's lock, waits up to OUTSTANDING_WAIT_MS
 * for the lane to go idle, consults the caller's admit callback, and records local send and
 * receive times around the request. HTTP statuses and decode failures are folded into WatchAnswer
 * variants, and a 409 reply is decoded into the server's current session when possible.
 */
package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest

/** HTTP transport for the Watch v3 session endpoints; JSON encoding and decoding stay here. */
class HttpWatch(
    baseUrl: String,
    credential: () -> String,
    private val pollLane: HttpReplayManifest.Lane = POLL_LANE,
    private val writeLane: HttpReplayManifest.Lane = WRITE_LANE,
    private val localClock: () -> Long = { System.currentTimeMillis() }
) : WatchRemote {
    // The read timeout and overall deadline are much longer than the write client's, leaving room
    // for a server that holds a poll open for the wait passed in poll's query.
    private val pollHttp = V2Http(
        baseUrl,
        credential,
        connectTimeoutMs = 5_000,
        readTimeoutMs = 35_000,
        deadlineMs = 40_000L,
        lane = pollLane,
        strictUtf8 = true,
        longPoll = true
    )
    // This client serves every operation except poll, including the read-only discover and probe,
    // so those share the write lane's serialization.
    private val writeHttp = V2Http(
        baseUrl,
        credential,
        connectTimeoutMs = 5_000,
        readTimeoutMs = 10_000,
        deadlineMs = 15_000L,
        lane = writeLane,
        strictUtf8 = true
    )

    // There is no admit callback and no conflict decoder, so a 409 whose code is neither
    // channel_archived nor call_required becomes Failed. A JSON null session decodes to a null
    // value rather than an error.
    override suspend fun discover(group: String): WatchAnswer<WatchSessionWire?> = call(
        writeLane,
        writeHttp,
        "GET",
        "/recordings/watch?group=${writeHttp.query(group)}",
        null
    ) { decodeNullableSession(it) }

    // On a 409 watch_conflict, decodeConflictSession returns the session the server already holds
    // for the group, reported as Conflict.
    override suspend fun create(
        group: String,
        admit: () -> Boolean
    ): WatchAnswer<WatchSessionWire> =
        call(writeLane, writeHttp, "POST", "/recordings/watch",
            buildJsonObject { put("v", VERSION); put("group", group) }.toString(),
            admit, conflict = { decodeConflictSession(it) }) { decodeSessionAnswer(it) }

    // path(id) runs while the arguments are evaluated, before call starts, so an id failing the ID
    // pattern throws IllegalArgumentException straight to the caller instead of becoming a
    // WatchAnswer.
    override suspend fun claim(
        id: String,
        expectedPresenterEpoch: Long,
        admit: () -> Boolean
    ): WatchAnswer<WatchSessionWire> = call(
        writeLane,
        writeHttp,
        "POST",
        "/recordings/watch/${path(id)}/claim",
        buildJsonObject {
            put("v", VERSION)
            put("expectedPresenterEpoch", expectedPresenterEpoch)
        }.toString(),
        admit,
        conflict = { decodeConflictSession(it) }
    ) { decodeSessionAnswer(it) }

    // Passing sendNav = false makes writeNav leave the nav key out of the body entirely.
    override suspend fun write(
        id: String,
        presenterEpoch: Long,
        contentEpoch: Long,
        target: WatchScene?,
        away: Boolean,
        admit: () -> Boolean
    ): WatchAnswer<WatchSessionWire> = writeNav(
        id,
        presenterEpoch,
        contentEpoch,
        target,
        away,
        nav = null,
        sendNav = false,
        admit
    )

    override suspend fun writeNav(
        id: String,
        presenterEpoch: Long,
        contentEpoch: Long,
        target: WatchScene?,
        away: Boolean,
        nav: WatchNav?,
        sendNav: Boolean,
        admit: () -> Boolean
    ): WatchAnswer<WatchSessionWire> {
        // A null target passes, because null?.valid == false evaluates to false. Only a present
        // but invalid target or nav is rejected locally, with no request sent.
        if (target?.valid == false) return WatchAnswer.Rejected(INVALID)
        if (sendNav && nav?.valid == false) return WatchAnswer.Rejected(INVALID)
        val body = buildJsonObject {
            put("v", VERSION)
            put("presenterEpoch", presenterEpoch)
            put("contentEpoch", contentEpoch)
            // The target key is always present and is written as JSON null when there is no
            // target. The nav key appears only when sendNav is true, so the body can tell an
            // absent nav from an explicit null.
            put("target", target?.let { scene -> WatchJson.sceneJson(scene) } ?: JsonNull)
            put("away", away)
            if (sendNav) put("nav", nav?.json() ?: JsonNull)
        }.toString()
        return call(
            writeLane,
            writeHttp,
            "PUT",
            "/recordings/watch/${path(id)}",
            body,
            admit,
            conflict = { decodeConflictSession(it) }
        ) { decodeSessionAnswer(it) }
    }

    // Builds the same body as writeNav but fixes away to false and adds expectedSyncEpoch,
    // commandId and the encoded sync. expectedRev is sent only when it is non-null.
    override suspend fun writeSync(
        id: String,
        presenterEpoch: Long,
        contentEpoch: Long,
        target: WatchScene?,
        nav: WatchNav?,
        sendNav: Boolean,
        sync: WatchSync,
        expectedSyncEpoch: Long,
        expectedRev: Long?,
        commandId: String,
        admit: () -> Boolean
    ): WatchAnswer<WatchSessionWire> {
        if (target?.valid == false) return WatchAnswer.Rejected(INVALID)
        if (sendNav && nav?.valid == false) return WatchAnswer.Rejected(INVALID)
        val body = buildJsonObject {
            put("v", VERSION); put("presenterEpoch", presenterEpoch)
            put("contentEpoch", contentEpoch)
            put("target", target?.let { scene -> WatchJson.sceneJson(scene) } ?: JsonNull)
            put("away", false)
            if (sendNav) put("nav", nav?.json() ?: JsonNull)
            put("expectedSyncEpoch", expectedSyncEpoch)
            expectedRev?.let { put("expectedRev", it) }
            put("commandId", commandId); put("sync", WatchSyncJson.syncJson(sync))
        }.toString()
        return call(writeLane, writeHttp, "PUT", "/recordings/watch/${path(id)}", body, admit,
            conflict = { decodeConflictSession(it) }) { decodeSessionAnswer(it) }
    }

    // The reply goes through decodeReadyAnswer, which also accepts an optional report
    // acknowledgement in addition to the clock.
    override suspend fun ready(
        id: String,
        presenterEpoch: Long,
        contentEpoch: Long,
        syncEpoch: Long,
        seq: Long,
        report: ReadyReport,
        admit: () -> Boolean
    ): WatchAnswer<WatchSessionWire> = call(
        writeLane, writeHttp, "POST",
        "/recordings/watch/${path(id)}/ready",
        readyBody(VERSION, presenterEpoch, contentEpoch, syncEpoch, seq, report).toString(),
        admit, conflict = { decodeConflictSession(it) }) { decodeReadyAnswer(it) }

    // after and waitMs are formatted directly into the query as numbers. decodePolled also
    // requires the returned session id to equal id.
    override suspend fun poll(
        id: String,
        after: Long,
        waitMs: Long
    ): WatchAnswer<WatchRemote.Polled> = call(
        pollLane,
        pollHttp,
        "GET",
        "/recordings/watch/${path(id)}?after=$after&wait=$waitMs",
        null
    ) { decodePolled(it, id) }

    // Uses after=0 and wait=0, but runs on the write lane and write client, so it queues behind
    // in-flight writes rather than polls.
    override suspend fun probe(id: String): WatchAnswer<WatchRemote.Polled> = call(
        writeLane,
        writeHttp,
        "GET",
        "/recordings/watch/${path(id)}?after=0&wait=0",
        null
    ) { decodePolled(it, id) }

    override suspend fun end(
        id: String,
        presenterEpoch: Long,
        admit: () -> Boolean
    ): WatchAnswer<WatchSessionWire> = call(
        writeLane,
        writeHttp,
        "DELETE",
        "/recordings/watch/${path(id)}",
        buildJsonObject {
            put("v", VERSION)
            put("presenterEpoch", presenterEpoch)
        }.toString(),
        admit,
        conflict = { decodeConflictSession(it) }
    ) { decodeSessionAnswer(it) }

    // The flow is: size check, then lane lock, idle wait, admit and execute, then lane unlock,
    // then status mapping, then decode. Only a 2xx reply that decodes cleanly yields Ok, together
    // with the server's now and the local sent and received times.
    private suspend fun <T> call(
        lane: HttpReplayManifest.Lane,
        http: V2Http,
        method: String,
        path: String,
        body: String?,
        admit: () -> Boolean = { true },
        conflict: ((String) -> Pair<T, Long>?)? = null,
        decode: (String) -> Pair<T, Long>
    ): WatchAnswer<T> {
        // The limit applies to UTF-8 bytes, not characters. A body encoding to 40,000 bytes
        // exceeds 32 × 1024 = 32,768 and returns Rejected(TOO_LARGE) before the lane is touched.
        if (body != null) {
            val bytes = body.toByteArray(Charsets.UTF_8)
            if (bytes.size > MAX_REQUEST_BODY_BYTES) return WatchAnswer.Rejected(TOO_LARGE)
        }
        // sent stays 0 unless execute is reached, and it is read only after a response exists.
        var sent = 0L
        val r = try {
            lane.lock()
            // The lane is held only while the request is in flight; any failure releases it.
            val response = try {
                // withTimeoutOrNull yields null once 5,000 ms pass without the lane going idle,
                // and that path ends as Failed.
                val idle = withTimeoutOrNull(OUTSTANDING_WAIT_MS) { lane.idle() }
                if (idle == null) {
                    null
                } else {
                    // This throws CancellationException if the coroutine was cancelled during the
                    // wait; the outer catch rethrows it.
                    coroutineContext.ensureActive()
                    // admit runs after the wait and just before sending, so the callback sees
                    // state as of the moment of sending. Returning false ends in Failed.
                    if (!admit()) {
                        null
                    } else {
                        // Taken immediately before execute, so the sent-to-received span covers
                        // only the HTTP exchange.
                        sent = localClock()
                        // Every Watch request carries the frame headers.
                        http.execute(
                            method, path, body, successLimit = MAX_RESPONSE_BODY_BYTES,
                            headers = WATCH_HEADERS
                        )
                    }
                }
            } catch (e: Throwable) {
                // The unlock here and the one after the block mean the lane is released exactly
                // once on each path out of the inner try.
                lane.unlock()
                throw e
            }
            lane.unlock()
            // The return here is non-local and leaves call with Failed when the idle wait timed
            // out or admit declined.
            response ?: return WatchAnswer.Failed
        } catch (e: CancellationException) { throw e }
        catch (e: V2Http.BodyTooLarge) {
            // An oversized successful response is treated as a protocol mismatch (Terminal
            // UNSUPPORTED), while an oversized error response is a plain Failed.
            return if (e.success) WatchAnswer.Terminal(UNSUPPORTED) else WatchAnswer.Failed
        }
        catch (e: V2Http.MalformedBody) { return WatchAnswer.Terminal(UNSUPPORTED) }
        catch (e: Exception) { return WatchAnswer.Failed }
        // received is recorded before any decoding, so the timestamp does not include parse time.
        val received = localClock()
        return when {
            // A 409 is classified by the body's code before any other status mapping. An
            // unrecognised code falls to the conflict decoder, and a missing decoder or a body it
            // cannot parse yields Failed.
            r.status == 409 -> when (HttpReplayManifest.code(r.body)) {
                "channel_archived" -> WatchAnswer.Terminal("channel_archived")
                CALL_REQUIRED -> WatchAnswer.Rejected(CALL_REQUIRED)
                else -> {
                    val entity = conflict?.let {
                        runCatching { it(r.body) }.getOrNull()
                    }
                    if (entity == null) WatchAnswer.Failed
                    else WatchAnswer.Conflict(entity.first, entity.second, sent, received, "watch_conflict")
                }
            }
            // Order matters. After 409, the terminal statuses (401, 403, 410, and 404 only with
            // code unavailable) are checked, then the rejected ones (400, 413), then any other
            // non-2xx gives Failed. A 404 with a different code therefore ends as Failed.
            terminal(r.status, r.body) != null -> WatchAnswer.Terminal(terminal(r.status, r.body)!!)
            rejected(r.status, r.body) != null -> WatchAnswer.Rejected(rejected(r.status, r.body)!!)
            r.status !in 200..299 -> WatchAnswer.Failed
            else -> try {
                // A 2xx body the decoder refuses, for example one with an extra key or the wrong
                // v, becomes Terminal(UNSUPPORTED) rather than Failed.
                val (value, now) = decode(r.body)
                WatchAnswer.Ok(value, now, sent, received)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                WatchAnswer.Terminal(UNSUPPORTED)
            }
        }
    }

    companion object {
        const val VERSION = "watch-v3"
        const val UNSUPPORTED = "unsupported"
        const val INVALID = "invalid"
        const val TOO_LARGE = "too_large"
        const val CALL_REQUIRED = "call_required"
        const val CONFLICT = "watch_conflict"
        /**
         * Both limits are 32,768 bytes and are enforced separately, for request bodies in call and
         * for responses via execute's successLimit.
         */
        const val MAX_REQUEST_BODY_BYTES = 32 * 1024
        const val MAX_RESPONSE_BODY_BYTES = 32 * 1024
        const val OUTSTANDING_WAIT_MS = 5_000L
        val WATCH_HEADERS = mapOf("X-Pose-Frame" to "flip,zoom")
        /**
         * Default lanes are shared by every HttpWatch that does not pass its own, so instances
         * using the defaults serialize against each other.
         */
        val POLL_LANE = HttpReplayManifest.Lane("pose-watch-poll")
        val WRITE_LANE = HttpReplayManifest.Lane("pose-watch-write")
        /**
         * Matches 1 to 64 ASCII letters, digits or hyphens. It guards both request paths and ids
         * decoded from responses.
         */
        private val ID = Regex("^[A-Za-z0-9-]{1,64}$")
        val END_REASONS = setOf("leader_ended", "leader_left", "leader_revoked", "expired",
            "replaced", "call_ended")
        /**
         * Session objects must carry exactly these keys. ENDED_KEYS may only be added as a pair,
         * never one without the other.
         */
        private val SESSION_KEYS = setOf(
            "id", "group", "leader", "presenterEpoch", "contentEpoch", "rev", "syncEpoch", "target",
            "contentStatus", "sync", "participants", "nav", "away", "createdAt", "updatedAt"
        )
        private val ENDED_KEYS = setOf("endedAt", "endReason")

        /**
         * Returns the id unchanged or throws IllegalArgumentException; it is not URL-encoded
         * because the pattern admits no characters needing it.
         */
        private fun path(id: String) = id.also { require(ID.matches(it)) }

        /**
         * A 404 is terminal only when the body's code is unavailable; any other 404 returns null
         * here.
         */
        internal fun terminal(status: Int, body: String): String? = when (status) {
            401 -> "unauthorized"
            403 -> "forbidden"
            404 -> if (HttpReplayManifest.code(body) == "unavailable") "unavailable" else null
            410 -> "ended"
            else -> null
        }

        internal fun rejected(status: Int, body: String): String? = when (status) {
            400 -> INVALID; 413 -> TOO_LARGE; else -> null
        }

        /**
         * Accepts only v, session and now, optionally with clock. A report key makes this decoder
         * fail.
         */
        private fun decodeSessionAnswer(text: String): Pair<WatchSessionWire, Long> {
            val root = WatchJson.body(text)
            require(root.keys == setOf("v", "session", "now") ||
                root.keys == setOf("v", "session", "now", "clock")) { "fields" }
            version(root)
            val session = root["session"] as? JsonObject ?: throw IllegalArgumentException("session")
            val wire = decodeSession(session, null)
                .copy(clock = root["clock"]?.let(WatchSyncJson::clock))
            return wire to WatchJson.count(root, "now")
        }

        internal fun decodeReadyAnswer(text: String): Pair<WatchSessionWire, Long> {
            val root = WatchJson.body(text)
            // Subtracting clock and report lets each appear or be absent independently, while any
            // other extra or missing key fails.
            require(root.keys - "clock" - "report" == setOf("v", "session", "now")) { "fields" }
            version(root)
            val session = root["session"] as? JsonObject ?: throw IllegalArgumentException("session")
            val wire = decodeSession(session, null)
                .copy(clock = root["clock"]?.let(WatchSyncJson::clock), report = root["report"]?.let(WatchSyncJson::reportAck))
            return wire to WatchJson.count(root, "now")
        }

        internal fun decodeNullableSession(text: String): Pair<WatchSessionWire?, Long> {
            val root = WatchJson.body(text)
            require(root.keys - "clock" == setOf("v", "session", "now")) { "fields" }
            version(root)
            val clock = root["clock"]?.let(WatchSyncJson::clock)
            // getValue throws when the session key is absent, so the key is mandatory even though
            // its value may be JSON null.
            val session = when (val raw = root.getValue("session")) {
                is JsonNull -> null
                is JsonObject -> decodeSession(raw, null).copy(clock = clock)
                else -> throw IllegalArgumentException("session")
            }
            return session to WatchJson.count(root, "now")
        }

        /**
         * Passing id makes decodeSession reject a reply describing a different session.
         */
        internal fun decodePolled(text: String, id: String): Pair<WatchRemote.Polled, Long> {
            val root = WatchJson.body(text)
            require(root.keys - "marks" - "clock" == setOf("v", "session", "now")) { "fields" }
            version(root)
            // `marks`, when present, must be true.
            val marked = "marks" in root
            // A marks value of false is rejected, so Polled.marked is true only when the key is
            // present with the value true.
            if (marked) require(WatchJson.boolean_(root, "marks")) { "marks" }
            val sessionObject = root["session"] as? JsonObject ?: throw IllegalArgumentException("session")
            val session = decodeSession(sessionObject, id)
                .copy(clock = root["clock"]?.let(WatchSyncJson::clock))
            return WatchRemote.Polled(session, marked) to WatchJson.count(root, "now")
        }

        /**
         * runCatching turns every validation failure into null, which call then reports as Failed.
         * Both error and code must equal CONFLICT.
         */
        internal fun decodeConflictSession(text: String): Pair<WatchSessionWire, Long>? = runCatching {
            val root = WatchJson.body(text)
            require(root.keys - "clock" == setOf("v", "session", "now", "error", "code")) { "fields" }
            version(root)
            require(WatchJson.string(root, "error") == CONFLICT && WatchJson.string(root, "code") == CONFLICT) { "conflict" }
            val session = root["session"] as? JsonObject ?: throw IllegalArgumentException("session")
            decodeSession(session, null)
                .copy(clock = root["clock"]?.let(WatchSyncJson::clock)) to WatchJson.count(root, "now")
        }.getOrNull()

        internal fun decodeSession(root: JsonObject, expectedId: String?): WatchSessionWire {
            // The key set must match exactly, so an unknown or missing field rejects the whole
            // session.
            require(root.keys == SESSION_KEYS || root.keys == SESSION_KEYS + ENDED_KEYS) { "fields" }
            val id = WatchJson.string(root, "id")
            require(ID.matches(id) && (expectedId == null || id == expectedId)) { "id" }
            val presenterEpoch = WatchJson.count(root, "presenterEpoch")
            // presenterEpoch, contentEpoch and rev must each be at least 1, while syncEpoch has no
            // lower bound here.
            require(presenterEpoch >= 1L) { "presenterEpoch" }
            val contentEpoch = WatchJson.count(root, "contentEpoch")
            require(contentEpoch >= 1L) { "contentEpoch" }
            val rev = WatchJson.count(root, "rev")
            require(rev >= 1L) { "rev" }
            val syncEpoch = WatchJson.count(root, "syncEpoch")
            val sync = root.getValue("sync").takeUnless { it is JsonNull }?.let {
                WatchSyncJson.sync(it as? JsonObject ?: throw IllegalArgumentException("sync"))
            }
            // A non-null sync must carry the same epoch as the top-level syncEpoch field.
            if (sync != null) require(sync.epoch == syncEpoch) { "syncEpoch" }
            val participantArray = root.getValue("participants") as? JsonArray
                ?: throw IllegalArgumentException("participants")
            val participants = WatchSyncJson.participants(participantArray)
            val status = WatchContentStatus.ofKey(WatchJson.string(root, "contentStatus"))
                ?: throw IllegalArgumentException("contentStatus")
            val endReason = "endReason" in root
            if (endReason) {
                require(WatchJson.string(root, "endReason") in END_REASONS) { "endReason" }
                // endedAt is read only to check that it is a valid count; its value is discarded.
                WatchJson.count(root, "endedAt")
            }
            // An unreadable target is reported as unavailable instead of failing the whole session.
            var unavailable = false
            // A null target is refused when the status is AVAILABLE. An undecodable target sets
            // unavailable instead of failing. A decodable target with a non-AVAILABLE status
            // throws outside the runCatching, so that case fails the whole decode.
            val target = when (val raw = root.getValue("target")) {
                is JsonNull -> null.also {
                    if (status == WatchContentStatus.AVAILABLE) throw IllegalArgumentException("contentStatus")
                }
                else -> runCatching { WatchJson.scene(raw) }.getOrNull()?.also {
                    if (status != WatchContentStatus.AVAILABLE) throw IllegalArgumentException("contentStatus")
                } ?: run { unavailable = true; null }
            }
            // When unavailable is set, the status is forced to UNAVAILABLE and targetRefused is
            // true, whatever contentStatus the server sent.
            return WatchSessionWire(id, WatchJson.string(root, "group"), WatchJson.string(root, "leader"),
                presenterEpoch, contentEpoch, rev, target,
                if (unavailable) WatchContentStatus.UNAVAILABLE else status, WatchJson.boolean_(root, "away"), WatchJson.count(root, "createdAt"),
                WatchJson.count(root, "updatedAt"), if (endReason) WatchJson.string(root, "endReason") else null, targetRefused = unavailable,
                nav = WatchNav.decode(root.getValue("nav")),
                sync = sync, participants = participants,
                syncEpoch = syncEpoch)
        }

        /**
         * Every decoder calls this, so any reply whose v differs from VERSION is refused.
         */
        private fun version(root: JsonObject) { require(WatchJson.string(root, "v") == VERSION) { "v" } }
    }
}
