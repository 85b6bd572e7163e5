package video.pose.core.media

/**
 * Names and stream names of live renditions.
 */
object LiveRenditions {
    /**
     * A rendition name is 1..16 lowercase ASCII letters with at least one letter in `g`..`z`, so it
     * is never made of hex letters only. It never contains `_`, so `[streamName]_[rendition]` has
     * exactly one separator before the rendition.
     */
    private val NAME = Regex("^(?=[a-z]*[g-z])[a-z]{1,16}$")

    /**
     * Example: "hd" and "fhd" match; "cafe" (hex letters only), "h264" and "" do not.
     */
    fun isValidName(name: String): Boolean = NAME.matches(name)

    /**
     * The stream name for a rendition: `[streamName]_[rendition]`.
     *
     * @throws IllegalArgumentException if the base is not a valid stream name or [rendition] is not a
     *   valid rendition name.
     */
    fun streamName(streamName: String, rendition: String): String {
        // Example: ("cam1-s1", "hd") gives "cam1-s1_hd".
        require(LiveStreamNames.isValid(streamName) && isValidName(rendition)) { "invalid rendition stream" }
        return "${streamName}_$rendition"
    }

}
