package video.pose.app.media

import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import video.pose.app.interval.V2Http
import video.pose.core.cloud.PoseApiConnection
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.ReplayAtHome
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplayManifestWire
import video.pose.core.media.ReplayRun
import video.pose.core.media.ReplaySource

/**
 * Replay manifest source reading through [V2Http].
 *
 * [baseUrl] must be an https origin on an approved host (or plain-http
 * 127.0.0.1 when `allowLoopback` is set); [mediaHost] must pass the same host
 * rule and is handed to the wire decoders. The injectable [elapsedMs] stamps
 * when each request starts.
 */
public class HttpReplayManifest(
    baseUrl: String,
    credential: () -> String,
    private val mediaHost: String,
    private val elapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
    connectTimeoutMs: Int = 15_000,
    readTimeoutMs: Int = 30_000,
    deadlineMs: Long = 30_000L,
    allowLoopback: Boolean = false,
    private val lane: Lane = LANE,
    // How long a load waits for the lane's previous request to finish before
    // failing with [OUTSTANDING] rather than stacking.
    private val outstandingWaitMs: Long = 2_000L,
    connection: (URL) -> HttpURLConnection = PoseApiConnection::open,
    // When true the request advertises the regional-fallback capability in
    // [CAPS_HEADER].
    regionalFallback: Boolean = false,
) : ReplayManifestSource {
    private val http: V2Http

    init {
        val origin = URI(baseUrl)
        // A URI with no parseable host has a null host, which approved rejects.
        require(
            origin.userInfo == null &&
                origin.rawQuery == null &&
                origin.fragment == null &&
                (
                    origin.scheme == "https" &&
                        approved(origin.host) ||
                        allowLoopback &&
                        origin.scheme == "http" &&
                        origin.host == "127.0.0.1"
                )
        )
        require(approved(mediaHost))
        http = V2Http(
            baseUrl,
            credential,
            connectTimeoutMs,
            readTimeoutMs,
            deadlineMs,
            connection,
            lane,
            extraHeaders = mapOf("X-Pose-Target-Protocol" to "target-filtering-v1") +
                if (regionalFallback) mapOf("X-Pose-Caps" to REGIONAL_FALLBACK) else emptyMap(),
        )
    }

    /**
     * Read one manifest page for [run], optionally resuming after the opaque
     * [after] cursor. A 5xx or transport failure is
     * [ReplayManifestResult.Unreachable]; any other non-2xx status is
     * [ReplayManifestResult.Refused] carrying the body's `code` when it is
     * well-formed; a page that fails validation or decoding is
     * [ReplayManifestResult.Invalid].
     */
    override suspend fun page(run: ReplayRun, after: String?): ReplayManifestResult = page(run, after, source = null)

    /** With a non-null [source] the request asks for that source through
     *  `&source=`; null leaves the choice to the server's default. */
    public suspend fun page(run: ReplayRun, after: String?, source: ReplaySource?): ReplayManifestResult {
        val pageRun = run
        val owner = http.query(pageRun.owner)
        val session = http.query(pageRun.key.sessionId)
        val runId = http.query(pageRun.key.runId)
        val sourceParam = if (source != null) "&source=${source.wire}" else ""
        val cursor = if (after == null) "" else "&after=${http.query(after)}"
        val home = home()
        val path = "/originals/manifest?owner=$owner&sessionId=$session&runId=$runId$sourceParam$cursor$home"
        return load(path) { body, started ->
            val version = (Json.parseToJsonElement(body).jsonObject["v"] as? JsonPrimitive)?.content
            // Only v "5" uses the composition decoder; a missing or other v uses the standard one,
            // and a body that is not a JSON object throws and becomes Invalid.
            if (version == "5") {
                ReplayManifestWire.decodeComposition(body, pageRun, mediaHost, started, source)
            } else {
                ReplayManifestWire.decode(body, pageRun, mediaHost, started, source = source)
            }
        }
    }

    /** A view of this manifest that always requests [source]. */
    public fun forSource(source: ReplaySource): ReplayManifestSource = object : ReplayManifestSource {
        override suspend fun page(run: ReplayRun, after: String?): ReplayManifestResult =
            this@HttpReplayManifest.page(run, after, source)
    }

    public suspend fun previewPage(
        target: PlaybackTarget.Preview,
        after: String?,
    ): ReplayManifestResult {
        val pageTarget = target
        val owner = http.query(pageTarget.owner)
        val session = http.query(pageTarget.key.sessionId)
        val previewId = http.query(pageTarget.key.previewId)
        val cursor = if (after == null) "" else "&after=${http.query(after)}"
        val home = home()
        val path = "/previews/manifest?owner=$owner&sessionId=$session&previewId=$previewId$cursor$home"
        return load(path) { body, started ->
            ReplayManifestWire.decodePreview(body, pageTarget, mediaHost, started)
        }
    }

    private suspend fun home(): String = if (ReplayAtHome.asked()) "&at=home" else ""

    public class Lane(private val name: String) : Executor {
        private val busy = AtomicBoolean()

        @Volatile
        private var done: CompletableDeferred<Unit> = CompletableDeferred(Unit)
        private val turn = Mutex()

        public val outstanding: Boolean get() = busy.get()

        override fun execute(task: Runnable) {
            // A lane runs one task at a time; a second execute while busy is refused rather than
            // queued.
            if (!busy.compareAndSet(false, true)) {
                throw RejectedExecutionException(name)
            }
            val finished = CompletableDeferred<Unit>()
            done = finished
            // The guard makes release run once, so the worker's finally after an early
            // releaseCurrent cannot clear the busy flag of a task accepted since.
            val freed = AtomicBoolean()
            val free = {
                if (freed.compareAndSet(false, true)) {
                    busy.set(false)
                    finished.complete(Unit)
                }
            }
            try {
                val thread = Thread({
                    // Exposes this task's release to releaseCurrent on the worker thread, so the
                    // task can free the lane before returning.
                    releaser.set(free)
                    try {
                        task.run()
                    } finally {
                        releaser.remove()
                        free()
                    }
                }, name)
                // A daemon worker does not keep the process alive.
                thread.isDaemon = true
                thread.start()
            } catch (failure: Throwable) {
                // If the thread cannot be created or started, the lane is freed before rethrowing
                // so it is not left busy forever.
                free()
                throw failure
            }
        }

        public suspend fun idle() {
            while (busy.get()) {
                val wait = done
                // It frees as the worker exits. Checking the flag again handles
                // the narrow return after the job was accepted but before the
                // thread entered its finally; the completed deferred is safe.
                wait.await()
            }
        }

        public suspend inline fun <T> inTurn(block: () -> T): T {
            lock()
            try {
                return block()
            } finally {
                unlock()
            }
        }

        public suspend fun lock() {
            turn.lock()
        }

        public fun unlock() {
            turn.unlock()
        }

        public companion object {
            private val releaser = ThreadLocal<() -> Unit>()

            /**
             * Frees the lane of the task running on the calling thread; on any other thread there
             * is nothing to release and it does nothing.
             */
            public fun releaseCurrent() {
                releaser.get()?.invoke()
            }
        }
    }

    private suspend fun load(
        path: String,
        decode: (body: String, started: Long) -> ReplayManifestPage,
    ): ReplayManifestResult {
        var started = 0L
        val result: V2Http.Response = try {
            // Requests on one lane are serialized. A load waits a bounded time
            // for the lane's previous request to finish and otherwise fails
            // rather than stacking.
            lane.inTurn {
                // The turn mutex stays held while waiting, so queued loads enter one by one; a
                // timeout returns Unreachable(OUTSTANDING) and inTurn's finally still unlocks.
                withTimeoutOrNull(outstandingWaitMs) { lane.idle() }
                    ?: return ReplayManifestResult.Unreachable(OUTSTANDING)
                // Stamped after the wait for the lane, so time spent queued is not counted in the
                // page's start time.
                started = elapsedMs()
                // Responses are capped at 1,048,576 bytes (1 MiB).
                http.execute("GET", path, null, successLimit = 1_048_576)
            }
        } catch (deadline: CancellationException) {
            throw deadline
        } catch (exception: Exception) {
            return ReplayManifestResult.Unreachable(exception::class.java.simpleName)
        }

        return when {
            result.status >= 500 -> ReplayManifestResult.Unreachable("HTTP ${result.status}")
            // Any status outside 2xx and below 500, including 1xx and 3xx, is Refused.
            result.status !in 200..299 -> ReplayManifestResult.Refused(result.status, code(result.body))
            else -> try {
                // Any literal U+FFFD, including one that stood in for bytes that failed to decode,
                // makes the page Invalid.
                require('\uFFFD' !in result.body)
                // Runs before decode because the parser would silently keep one value for a
                // repeated key.
                uniqueKeys(result.body)
                ReplayManifestResult.Page(decode(result.body, started))
            } catch (expected: CancellationException) {
                throw expected
            } catch (expected: Exception) {
                ReplayManifestResult.Invalid
            }
        }
    }

    public companion object {
        private val CODE = Regex("[a-z0-9_]{1,64}")
        /**
         * Instances built with the default lane all share this one lane, so their requests are
         * serialized together.
         */
        public val LANE: Lane = Lane("pose-replay-manifest")
        public const val OUTSTANDING: String = "request_outstanding"

        // Capability header sent when regional fallback is enabled.
        public const val CAPS_HEADER: String = "X-Pose-Caps"
        public const val REGIONAL_FALLBACK: String = "regional-fallback"

        internal fun code(body: String): String? = try {
            val element = Json.parseToJsonElement(body).jsonObject["code"] as? JsonPrimitive
            // Only a string matching CODE is kept: {"code":"rate_limited"} gives "rate_limited",
            // while {"code":42} or a non-JSON body gives null.
            element?.takeIf { it.isString }?.content?.takeIf { it.matches(CODE) }
        } catch (failure: Throwable) {
            null
        }

        /**
         * The host must already be lowercase, made of alphanumeric labels joined by single dots or
         * hyphens, and be app.example or end in ".app.example"; "media.app.example" passes,
         * "xapp.example" and "app.example." do not.
         */
        internal fun approved(host: String?): Boolean =
            host != null &&
                host == host.lowercase(Locale.ROOT) &&
                Regex("[a-z0-9]+([.-][a-z0-9]+)*").matches(host) &&
                (host == "app.example" || host.endsWith(".app.example"))

        // The JSON parser keeps only one value for a repeated key, so the raw
        // text is scanned for duplicate object keys before decoding. Nesting
        // depth is bounded.
        internal fun uniqueKeys(raw: String) {
            var i = 0
            fun space() {
                while (i < raw.length && raw[i].isWhitespace()) i++
            }
            fun string(): String {
                val start = i
                i++
                while (i < raw.length) {
                    val c = raw[i++]
                    if (c == '\\') {
                        // Skips the escaped character, so an escaped quote does not end the
                        // string.
                        i++
                        continue
                    }
                    if (raw[i - 1] == '"') break
                }
                // The key is unescaped by the JSON parser itself.
                return Json.parseToJsonElement(raw.substring(start, i)).jsonPrimitive.content
            }
            fun value(depth: Int) {
                // Deeper than 32 nested containers fails; running past the end throws an index
                // exception, and both make the page Invalid.
                require(depth <= 32)
                space()
                when (raw[i]) {
                    '{' -> {
                        i++
                        space()
                        val keys = mutableSetOf<String>()
                        if (raw[i] == '}') {
                            i++
                            return
                        }
                        while (true) {
                            space()
                            // For {"a":1,"a":2} the second add returns false and the check fails.
                            require(keys.add(string()))
                            space()
                            require(raw[i++] == ':')
                            value(depth + 1)
                            space()
                            when (raw[i++]) {
                                ',' -> Unit
                                '}' -> return
                                else -> throw IllegalArgumentException("Failed requirement.")
                            }
                        }
                    }
                    '[' -> {
                        i++
                        space()
                        if (raw[i] == ']') {
                            i++
                            return
                        }
                        while (true) {
                            value(depth + 1)
                            space()
                            when (raw[i++]) {
                                ',' -> Unit
                                ']' -> return
                                else -> throw IllegalArgumentException("Failed requirement.")
                            }
                        }
                    }
                    '"' -> string()
                    else -> {
                        // Numbers, literals and other scalars are only skipped to the next
                        // delimiter; their content is checked by the decoder.
                        while (i < raw.length && raw[i] !in ",]} \r\n\t") i++
                    }
                }
            }
            value(0)
            space()
            // Trailing non-whitespace after the top-level value fails.
            require(i == raw.length)
        }
    }
}
