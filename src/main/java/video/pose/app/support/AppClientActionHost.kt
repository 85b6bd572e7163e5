package video.pose.app.support

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import video.pose.app.camera.AppSettings
import video.pose.app.ui.AppTheme

/**
 * The app-side wiring for the rider's local client actions.
 *
 *  - EVERY operation is serialized through [op].
 *  - [serialized] runs the block only when the quiet predicate holds
 *    while the lock is held; otherwise it returns `null` ("refused").
 *
 *  The settings map is the canonical whitelist of [ActionSettings]: a
 *  key OUTSIDE it is `null` from [read] and a clean `false` from
 *  [write].
 */
class AppClientActionHost(
    private val settings: AppSettings,
    /** The lifecycle's quiet predicate. */
    private val quiet: () -> Boolean,
    /** The rerun hook for [retryUpload], invoked once the run is known. */
    private val recheckUploads: () -> Unit,
    /** Is the run with these ids known? An unknown run is a clean
     *  `false` from [retryUpload]. */
    private val hasRun: suspend (riderId: String, sessionId: String, runId: String) -> Boolean,
) : ClientActionHost {

    // ONE mutex for every operation of this host.
    private val op = Mutex()

    /**
     * quiet() is checked only after the lock is taken, so a block queued behind another operation
     * is judged by the state when it would run, not when it was queued.
     */
    override suspend fun <T> serialized(block: suspend () -> T): T? = op.withLock {
        if (!quiet()) null else block()
    }

    override fun support(key: String): SettingSupport = ActionSettings.support(key)

    /**
     * Tokens are canonical: a null language reads as "", AUTO reads as "system" instead of its
     * key, and the grid flag reads as "grid" or "list".
     */
    override fun read(key: String): JsonPrimitive? = when (key) {
        "language" -> JsonPrimitive(settings.language.value.orEmpty())
        "appearance" -> JsonPrimitive(
            if (settings.appTheme.value == AppTheme.AUTO) "system" else settings.appTheme.value.key,
        )
        "keepScreenOn" -> JsonPrimitive(settings.keepScreenOn.value)
        "talk.readAloud" -> JsonPrimitive(settings.talkReadAloud.value)
        "talk.notify" -> JsonPrimitive(settings.talkNotify.value)
        "review.layout" -> JsonPrimitive(if (settings.reviewGrid.value) "grid" else "list")
        else -> null
    }

    override fun write(key: String, value: JsonPrimitive): Boolean {
        // The canonical tokens ONLY (ActionSettings' single grammar);
        // a non-canonical value is refused, never coerced.
        val v = ActionSettings.canonical(key, value) ?: return false
        // A boolean key whose token is not a JSON boolean returns false without writing.
        // Appearance applies only when assistantTheme maps the token.
        return when (key) {
            "language" -> { settings.setLanguage(v.content); true }
            "appearance" -> assistantTheme(v.content)?.let { settings.setAppTheme(it) } != null
            "keepScreenOn" -> v.booleanOrNull?.let { settings.setKeepScreenOn(it); true } ?: false
            "talk.readAloud" -> v.booleanOrNull?.let { settings.setTalkReadAloud(it); true } ?: false
            "talk.notify" -> v.booleanOrNull?.let { settings.setTalkNotify(it); true } ?: false
            "review.layout" -> { settings.setReviewGrid(v.content == "grid"); true }
            else -> false
        }
    }

    // Stored values for restore: a string language (empty means the
    // system default) and a string appearance; every other key goes
    // through [write].
    override fun restore(key: String, value: JsonPrimitive): Boolean {
        // raw is null for a non-string primitive, so language and appearance refuse numbers and
        // booleans. Language skips ActionSettings.canonical here, and "" restores as null.
        val raw = value.takeIf { it.isString }?.content
        return when (key) {
            "language" ->
                raw?.let { settings.setLanguage(it.ifEmpty { null }) } != null
            "appearance" ->
                raw?.let(::assistantTheme)?.let { settings.setAppTheme(it) } != null
            else -> write(key, value)
        }
    }

    override suspend fun retryUpload(args: JsonObject): Boolean {
        val run = args["run"] as? JsonObject ?: return false
        // An id must be a non-empty JSON string; a missing, non-string or empty id refuses before
        // hasRun is asked.
        fun id(k: String) = (run[k] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotEmpty() }
        val riderId = id("riderId") ?: return false
        val sessionId = id("sessionId") ?: return false
        val runId = id("runId") ?: return false
        // An unknown run is not a retry to run.
        if (!hasRun(riderId, sessionId, runId)) return false
        // Runs only for a known run, so true means the recheck was triggered.
        recheckUploads()
        return true
    }
}
