package video.pose.app.control

/** Collects the connection's link state into an [ObserveLinkCollector]. */
internal class LinkObserver(private val connection: OwnedRtmSdk, private val owner: RtmLink) {
    /**
     * Returns Nothing, so it ends only by exception or cancellation.
     */
    suspend fun run(): Nothing = connection.link.collect(ObserveLinkCollector(owner))
}
