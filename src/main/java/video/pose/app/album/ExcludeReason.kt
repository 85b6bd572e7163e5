package video.pose.app.album

/** Why a member is excluded from a run's watch. */
enum class ExcludeReason(
    /** Stable, translation-free key. */
    val key: String,
) {
    /**
     * ofKey matches these keys exactly, so changing one makes ofKey return null for text holding
     * the old key.
     */
    LATE_JOIN("lateJoin"),
    OFFLINE("offline"),
    UNAVAILABLE("unavailable"),
    PLAY_ANYWAY("playAnyway"),
    ;

    companion object {
        /** Looks up the reason by its key; null when the key is unknown. */
        fun ofKey(text: String): ExcludeReason? = entries.firstOrNull { it.key == text }
    }
}
