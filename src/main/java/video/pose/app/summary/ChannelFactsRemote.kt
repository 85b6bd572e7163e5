package video.pose.app.summary

/** The three requests the facts sheet makes, seen from the controller. */
interface ChannelFactsRemote {
    /**
     * Only ChatFetch.Answer counts as success; any other result is handled as a failure.
     */
    suspend fun facts(group: String): ChatFetch<List<ChannelFact>>
    suspend fun deleteFact(group: String, id: String): ChatFetch<Unit>
    suspend fun restoreFact(group: String, id: String): ChatFetch<Unit>
}
