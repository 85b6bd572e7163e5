package video.pose.app.album.demos

/** The demo catalogue: looks up, reserves, runs and publishes demo entries. */
interface DemoCatalogue {
    /** The catalogue entry, or why it could not be given. */
    suspend fun get(id: String): DemoAnswer<DemoEntry>

    /**
     * Reserve a draft catalogue entry for [importId]. [title] is the demo's name, [folderId]
     * the folder the entry refers to, and [sourceUrl] an optional source stream (null when
     * there is none).
     */
    suspend fun reserve(
        authority: DemoAuthority,
        id: String,
        requestId: String,
        importId: String,
        expectedAccountId: String,
        title: String,
        folderId: String?,
        sourceUrl: String? = null,
    ): DemoAnswer<DemoEntry.Draft>

    /**
     * Publish the catalogue entry.
     */
    suspend fun publish(
        authority: DemoAuthority,
        id: String,
    ): DemoAnswer<DemoEntry.Published>

    /**
     * Reserve a draft catalogue entry for the given [run].
     */
    suspend fun reserveRun(
        authority: DemoAuthority,
        id: String,
        requestId: String,
        run: DemoRunSource,
        expectedAccountId: String,
        title: String,
        folderId: String?,
    ): DemoAnswer<DemoEntry.Draft>
}
