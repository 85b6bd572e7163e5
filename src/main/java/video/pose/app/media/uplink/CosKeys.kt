package video.pose.app.media.uplink

import video.pose.core.media.AssetKind
import java.util.Locale

/**
 * Object-key construction and confinement: every uploaded object lives under
 * keyPrefix, inside `<streamId>/<trackId>/`.
 */
object CosKeys {
    private val PREFIX = Regex("")
    private val SEGMENT = Regex("")

    /** Throws unless [prefix] has the expected key-prefix shape. */
    fun requirePrefix(prefix: String) {
        require(prefix.matches(PREFIX) && !prefix.contains("..")) {
            "keyPrefix must look like pose/<cameraId>/"
        }
    }

    fun key(prefix: String, streamId: String, trackId: Int, kind: AssetKind, partSequence: Long?): String {
        requirePrefix(prefix)
        require(streamId.matches(SEGMENT) && streamId != "." && streamId != "..") { "unsafe streamId" }
        require(trackId >= 0) { "negative trackId" }
        val leaf = when (kind) {
            AssetKind.INIT -> "init.mp4"
            AssetKind.PART -> {
                require(partSequence != null && partSequence >= 0) { "part without a sequence" }
                "".format(Locale.US, partSequence)
            }
        }
        return "$prefix$streamId/$trackId/$leaf".also { requireWithin(prefix, it) }
    }

    /** Throws unless [key] lies below [prefix] and every remaining segment is safe. */
    fun requireWithin(prefix: String, key: String) {
        requirePrefix(prefix)
        require(key.startsWith(prefix)) { "key outside keyPrefix" }
        val rest = key.removePrefix(prefix).split(*charArrayOf())
        require(rest.isNotEmpty() && rest.all { it.matches(SEGMENT) && it != "." && it != ".." }) {
            "unsafe key below keyPrefix"
        }
    }
}
