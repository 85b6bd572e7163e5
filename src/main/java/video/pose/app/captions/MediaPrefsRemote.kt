package video.pose.app.captions

/** Remote store of the [MediaPrefs] mirror. */
interface MediaPrefsRemote {
    /**
     * Both calls may return null, so callers must handle a missing MediaPrefs.
     */
    suspend fun read(): MediaPrefs?

    suspend fun write(autoTranslate: Boolean? = null, autoName: Boolean? = null): MediaPrefs?
}
