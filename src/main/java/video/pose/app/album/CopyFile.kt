package video.pose.app.album

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * One transferable file of a take. `name` is its stored name; `lane` is
 * the lane it imports as (`camera` names a **follower**, everything else
 * is the primary).
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CopyFile(
    val name: String,
    val ordinal: Int,
    val durationMs: Long,
    val bytes: Long,
    // Written only when set, even though defaults are encoded otherwise.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val lane: String? = null,
) {
    /**
     * Whether importing this file creates a **follower** lane rather than
     * the primary take: `camera` = follower, anything else the primary.
     */
    val follower: Boolean get() = lane == "camera"

    companion object {
        /**
         * Only lane has a default, and its NEVER mode overrides this, so a null lane is left out
         * of the text.
         */
        private val json = Json { encodeDefaults = true }
        /**
         * Unknown keys are not ignored: one stray or missing field makes decode return null for
         * the whole list.
         */
        private val list = ListSerializer(serializer())

        /** Parses a list of files; null for null or unreadable text. */
        fun decode(text: String?): List<CopyFile>? =
            text?.let { runCatching { json.decodeFromString(list, it) }.getOrNull() }

        fun encode(files: List<CopyFile>): String = json.encodeToString(list, files)
    }
}
