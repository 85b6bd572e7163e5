package video.pose.app.album

class RunMarksSync(
    private val dao: RoomRunMarks,
    private val api: VideoApi,
    private val endpointSeam: VideoEndpointSeam,
    private val credentialSeam: VideoCredentialSeam,
) {
    /** Cheap local check that the server accepts the row: non-empty rider,
     *  session and run ids of at most 512 UTF-8 bytes, well-formed mark,
     *  camera and stream ids, a non-negative timestamp, well-formed text of
     *  at most 64 KiB, and a drawing that decodes if there is one. */
    private fun sendable(row: RunMarkRow): Boolean =
        listOf(row.riderId, row.sessionId, row.runId).all { it.isNotEmpty() && it.encodeToByteArray().size <= 512 } &&
            MARK_ID.matches(row.id) && SHORT_ID.matches(row.cameraId) && SHORT_ID.matches(row.streamId) &&
            row.sourcePtsUs >= 0 && RoomRunMarks.wellFormed(row.text) &&
            row.text.encodeToByteArray().size <= 65536 &&
            (row.drawing == null || MarkDrawing.decode(row.drawing) != null)

    /** Splits rows into push groups of at most 50 ops whose estimated body
     *  stays within 507,904 bytes. A row is never split, so a row that alone
     *  exceeds the limits still goes into a group when it starts one. */
    private fun groups(rows: List<RunMarkRow>): List<List<RunMarkRow>> {
        val out = mutableListOf<List<RunMarkRow>>()
        var current = mutableListOf<RunMarkRow>()
        var ops = 0
        // Starts from the size of an empty push body, so the envelope is counted once per group.
        var bytes = runMarksPushBodyBytes(emptyList())
        for (row in rows) {
            val rowOps = opsOf(row)
            // Each op is counted at its estimated size plus one byte, so a row with two 100-byte
            // ops adds 202.
            val rowBytes = rowOps.sumOf { runMarksOpBytes(it) + 1 }
            val fits = ops + rowOps.size <= 50 && bytes + rowBytes <= 507904
            // An empty group takes any row, so an oversized row is never dropped.
            if (fits || current.isEmpty()) {
                current.add(row); ops += rowOps.size; bytes += rowBytes
            } else {
                out.add(current)
                current = mutableListOf(row); ops = rowOps.size
                bytes = runMarksPushBodyBytes(emptyList()) + rowBytes
            }
        }
        // An empty input yields no groups.
        if (current.isNotEmpty()) out.add(current)
        return out
    }

    private companion object {
        /**
         * `matches` tests the whole string, so no anchors are needed.
         */
        val MARK_ID = Regex("[A-Za-z0-9-]{1,48}")
        val SHORT_ID = Regex("[A-Za-z0-9-]{1,32}")
    }
}
