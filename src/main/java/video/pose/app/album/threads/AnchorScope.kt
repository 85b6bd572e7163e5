package video.pose.app.album.threads

/** Where a thread's anchor points at, with its wire name. */
enum class AnchorScope(val wire: String) {
    MOMENT("moment"), VIDEO("video"), RANGE("range");
    /**
     * Null, or any unknown or differently cased wire name, yields null.
     */
    companion object { fun of(s: String?) = entries.find { it.wire == s } }
}
