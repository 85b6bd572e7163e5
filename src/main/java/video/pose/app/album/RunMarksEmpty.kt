package video.pose.app.album

import kotlinx.serialization.json.JsonObject

/** Always answers with no entries, whatever rows it is given. */
private suspend fun runMarksEmpty(rows: List<RunMarkRow>): Map<List<String>, JsonObject> =
    emptyMap()
