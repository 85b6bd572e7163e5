package video.pose.app.album.library

/** Op rows that belong to [owner]'s account, in their original order. */
internal fun opsForAccount(rows: List<LibraryOpRow>, owner: String): List<LibraryOpRow> =
    rows.filter { it.accountId == owner }
