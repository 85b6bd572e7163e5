package video.pose.app.backup

/**
 * A row's logical id is a canonical JSON tuple, so embedded delimiters and Unicode cannot collide
 * with another tuple.
 */
fun backupJournalLogicalId(vararg columns: String): String =
    BackupContentJson.json.encodeToString(
        kotlinx.serialization.json.JsonArray.serializer(),
        kotlinx.serialization.json.JsonArray(columns.map { kotlinx.serialization.json.JsonPrimitive(it) })
    )
