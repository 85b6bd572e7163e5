package video.pose.app.control

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import video.pose.app.chat.CameraAccessWire
import video.pose.app.interval.CameraAccessRow

object CameraAccessRules {
    /** Absent rows are treated as the ALL default. */
    fun allows(
        row: CameraAccessRow?,
        peer: String,
    ): Boolean = row == null || row.mode == "ALL" || decodeAllowed(row.allowedJson).orEmpty().contains(peer)

    /**
     * @param self this device's ID.
     * @param camera the camera the asker wants.
     * @param channels our channel cache.
     * @return true when the camera is this device, no policy is known for it,
     *   or its newest policy allows [self].
     */
    fun allowsMe(
        self: String,
        camera: String,
        channels: Collection<CachedChannel>,
    ): Boolean {
        // A device always allows itself, whatever policy other groups hold for it.
        if (camera == self) return true
        // With no policy in any channel, the camera defaults to allowed. On equal revisions the
        // first channel's policy wins.
        val row = newest(camera, channels) ?: return true
        return row.mode == "ALL" || row.allowed.contains(self)
    }

    /** Newest revision wins across every group that knows the camera. */
    fun newest(
        device: String,
        channels: Collection<CachedChannel>,
    ): CameraAccessWire? =
        channels.mapNotNull { it.members[device] }.maxByOrNull { it.revision }

    /** Encodes the allowed set in sorted order. */
    fun encodeAllowed(allowed: Collection<String>): String =
        Json.encodeToString(ListSerializer(String.serializer()), allowed.toSortedSet().toList())

    /**
     * Malformed JSON yields null rather than throwing, and callers treat that as an empty allowed
     * set.
     */
    fun decodeAllowed(json: String): Set<String>? =
        runCatching { Json.decodeFromString(ListSerializer(String.serializer()), json).toSet() }.getOrNull()
}
