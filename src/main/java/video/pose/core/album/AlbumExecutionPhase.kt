package video.pose.core.album

/**
 * Run execution phase derived from a status string. A status that is not
 * recognized maps to UNKNOWN rather than throwing.
 */
enum class AlbumExecutionPhase {
    ACTIVE,
    TERMINAL,
    UNKNOWN,
    ;

    companion object {
        /**
         * A null status, or one found in neither set, maps to UNKNOWN; the sets share no value.
         */
        fun ofStatus(status: String?): AlbumExecutionPhase = when (status) {
            in ACTIVE_STATUSES -> ACTIVE
            in TERMINAL_STATUSES -> TERMINAL
            else -> UNKNOWN
        }

        val ACTIVE_STATUSES = setOf("ACCEPTED", "PENDING_TIME")
        val TERMINAL_STATUSES = setOf(
            "CANCELLED",
            "ENDED",
            "EXPIRED",
            "INTERRUPTED",
            "FAILED",
        )
    }
}
