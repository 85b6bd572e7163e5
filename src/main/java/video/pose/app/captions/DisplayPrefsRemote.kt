package video.pose.app.captions

/**
 * Remote store for [DisplayPrefs] snapshots.
 */
interface DisplayPrefsRemote {
    /**
     * Reads the remote snapshot with its stamp; may return null.
     */
    suspend fun readDisplay(): DisplayAnswer?

    /** Writes [patch] to the remote display prefs. */
    suspend fun writeDisplay(patch: Map<String, Any?>): DisplayAnswer?
}
