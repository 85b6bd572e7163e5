package video.pose.app.album.library

/** Builds the [LibraryView] for [scope] from the row snapshots, applying the
 *  account's decodable ops on top of the base projection. Ops whose payload
 *  cannot be decoded are skipped. */
internal fun buildLibraryView(
    scope: String,
    sync: LibrarySync,
    folders: List<LibraryFolderRow>,
    members: List<LibraryMemberRow>,
    items: List<DemoItemRow>,
    ops: List<LibraryOpRow>,
    triple: Triple<String, Boolean, Map<String, Map<String, Int>>>,
): LibraryView {
    val (accountId, pulled, counts) = triple
    // Undecodable payloads become null and are dropped, so one bad row never aborts the view.
    val mine = opsForAccount(ops, accountId).mapNotNull { runCatching { LibraryJson.decodeOp(it.payloadJson) }.getOrNull() }
    // The clock is read once, so every op applies against one instant.
    val base = LibraryProjection.apply(LibraryProjection.base(scope, folders, members, items), mine, sync.nowMs())
    // Ops of this account that have not been acknowledged yet.
    val pending = ops.count { it.accountId == accountId && it.ackUpTo == null }
    // Counts for this scope are only reported when no ops were applied.
    val applied = if (mine.isEmpty()) counts[scope] else null
    // The pending count includes undecodable rows, which mine excludes.
    return base.copy(
        pendingOps = pending,
        loaded = pulled,
        serverCounts = applied,
    )
}
