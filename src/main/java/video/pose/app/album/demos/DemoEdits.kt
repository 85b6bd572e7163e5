package video.pose.app.album.demos

/** Edits of a published demo. Each answers the edited entry (or true) once the edit is accepted. */
interface DemoEdits {
    suspend fun rename(entry: DemoEntry.Published, title: String): DemoEntry.Published?

    suspend fun source(entry: DemoEntry.Published, sourceUrl: String): DemoEntry.Published? = null

    suspend fun trash(entry: DemoEntry.Published): Boolean
}
