package video.pose.app.ui.media

/**
 * A null from retry, or false from remove, makes the store read that job's channel again.
 */
interface LinkImportRemote {
    /**
     * The channel's jobs, or null when they can't be read. This is not "nothing here": it has to
     * be a different value from an empty list, which would clear the channel's jobs.
     */
    suspend fun list(channel: String): List<LinkJob>?

    suspend fun start(url: String, channel: String, folder: String?, isPublic: Boolean): LinkStart

    /** The job as it now stands, or null when it can't be given back; the channel is then read again. */
    suspend fun retry(id: String): LinkJob?

    suspend fun remove(id: String): Boolean
}
