package video.pose.app.album.imports

/** Combines the row list with the other inputs and passes the rows through unchanged. */
internal class PassRows {
    suspend operator fun invoke(
        rows: List<ImportJobRow>,
        hasPower: Boolean,
        busy: Boolean,
        count: Int,
    ): List<ImportJobRow> {
        // hasPower, busy and count are ignored; rows come back as given.
        return rows
    }
}
