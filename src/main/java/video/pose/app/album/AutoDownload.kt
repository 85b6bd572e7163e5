package video.pose.app.album

/** Inbound media download policy. */
enum class AutoDownload(val key: String) {
    /**
     * Keys are matched by of(); an unmatched stored key becomes ALWAYS.
     */
    UNMETERED("unmetered"),

    ALWAYS("always"),

    OFF("off");

    /** Decides what happens to new runs, given whether the network is unmetered. */
    fun newRuns(unmetered: Boolean): NewRuns = when (this) {
        ALWAYS -> NewRuns.QUEUE
        // Metered networks make runs wait, not skip.
        UNMETERED -> if (unmetered) NewRuns.QUEUE else NewRuns.WAIT
        OFF -> NewRuns.SKIP
    }

    companion object {
        /** Unknown or missing keys fall back to [ALWAYS]. */
        fun of(key: String?) = entries.firstOrNull { it.key == key } ?: ALWAYS
    }
}
