package video.pose.core.media

/**
 * A published live stream name is `[cameraDeviceId]-[streamId]`. The separator `-` is not in the
 * `[A-Za-z0-9_]` component alphabet, so the pair round-trips from the name.
 */
object LiveStreamNames {
    const val MAX_COMPONENT_CHARS = 64

    /** Letters, digits and `_`, 1..[MAX_COMPONENT_CHARS] characters. */
    private val COMPONENT = Regex("^[A-Za-z0-9_]{1,$MAX_COMPONENT_CHARS}$")
    /**
     * `_` is outside the group, so "a_b_hd" yields "b" and "hd" as separate matches.
     */
    private val AFTER_UNDERSCORE = Regex("_([A-Za-z0-9]+)")

    fun isValidComponent(id: String): Boolean = COMPONENT.matches(id)

    /**
     * True iff [name] is exactly two valid components joined by one `-`, and no `_`-suffix in it is
     * itself a valid rendition name.
     */
    fun isValid(name: String): Boolean {
        val parts = name.split('-')
        // "cam" (no `-`), "a-b-c" and "-s1" (empty part) all fail here.
        if (parts.size != 2 || !parts.all(::isValidComponent)) return false
        // A suffix that reads as a rendition would make the name look like a rendition stream name
        // (see [LiveRenditions.streamName]).
        return AFTER_UNDERSCORE.findAll(name).none { LiveRenditions.isValidName(it.groupValues[1]) }
    }

    /** The published stream name for ([cameraDeviceId], [streamId]). */
    fun of(cameraDeviceId: String, streamId: String): String {
        val name = "$cameraDeviceId-$streamId"
        require(isValid(name)) { "invalid live stream name components" }
        return name
    }

    /**
     * Parses a composed name back into its ([cameraDeviceId], [streamId]) pair, or `null` if [name]
     * is not valid.
     */
    fun parse(name: String): Pair<String, String>? =
        if (isValid(name)) name.substringBefore('-') to name.substringAfter('-') else null
}
