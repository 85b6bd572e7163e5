package video.pose.app.support

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The app-side hooks for the rider's own client actions.
 *
 *  The settings map (canonical, whitelisted — [ActionSettings]):
 *   - `language`
 *   - `appearance`
 *   - `keepScreenOn`
 *   - `talk.readAloud` / `talk.notify`
 *   - `review.layout`
 */
interface ClientActionHost {
    /**
     * Runs [block] serialized with the host's other operations; `null`
     * means the operation was refused.
     */
    suspend fun <T> serialized(block: suspend () -> T): T?

    fun support(key: String): SettingSupport

    /** The current value of one setting as its canonical token. */
    fun read(key: String): JsonPrimitive?

    /** Write one setting from its canonical token; returns whether it
     *  applied. */
    fun write(key: String, value: JsonPrimitive): Boolean

    /**
     * Write one setting from a stored value; by default the same as
     * [write].
     */
    fun restore(key: String, value: JsonPrimitive): Boolean = write(key, value)

    /**
     * Retry the upload of the run named in [args]; returns whether a
     * retry actually ran.
     */
    suspend fun retryUpload(args: JsonObject): Boolean
}
