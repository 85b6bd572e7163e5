/*
 * Merges confirmed and local run-mark rows into one row per artifact key, drops removed rows,
 * overlays the newest pending edit, and groups the resulting marks by rider and clip. Synced local
 * rows (positive seq, not failed) replace confirmed rows only when their seq is higher. Unsynced
 * local rows that pass shown fill only keys that are still missing.
 */
package video.pose.app.album

internal fun RoomRunMarks.projectMarks(
    local: List<RunMarkRow>,
    confirmed: List<RunMarkRow>,
    edits: List<RunMarkEditRow>,
    trigger: Any?
): Map<RunKey, List<RunMark>> {
    val principal = currentPrincipal()
    val account = principal?.accountId ?: signedInAccount()
    val base = confirmed.associateBy { it.artifactKey() }.toMutableMap()
    local.forEach { item ->
        if (item.seq > 0L && !item.failed) {
            val current = base[item.artifactKey()]
            // Clears dirty and the edit fields. A deleted and dirty row becomes not deleted here,
            // but locallyRemoved, which reads the original rows, still hides it.
            if (current == null || current.seq < item.seq) base[item.artifactKey()] = item.copy(deleted = item.deleted && !item.dirty, dirty = false, editText = null, editId = null, editError = null)
            return@forEach
        }
        if (shown(item) && item.artifactKey() !in base) base[item.artifactKey()] = item
    }
    // Rows deleted locally but not yet synced for the current principal stay hidden.
    val locallyRemoved = local
        .filter { it.deleted && it.dirty && it.principalAccount == account && (principal == null || it.principalVersion == principal.bindingVersion) }
        .mapTo(HashSet()) { it.artifactKey() }
    // Only PENDING, CONFLICT or REMOVE_PENDING edits for this account count, and they must also
    // match the binding version when a principal exists.
    val pendingEdits = edits
        .filter { it.accountId == account && (principal == null || it.bindingVersion == principal.bindingVersion) }
        .filter { it.status in setOf("PENDING", "CONFLICT", "REMOVE_PENDING") }
        .groupBy { it.artifactKey() }
    return base.values.mapNotNull { remote ->
        val edit = pendingEdits[remote.artifactKey()]?.maxByOrNull { it.localOrder }
        if (remote.deleted || remote.artifactKey() in locallyRemoved || edit?.status == "REMOVE_PENDING") return@mapNotNull null
        // An append edit joins the base text and the edit text with a newline and skips empty
        // parts, so "a" plus "" gives "a".
        val displayed = edit?.let { remote.copy(deleted = false, editText = if (it.append) listOf(remote.text, it.text).filter(String::isNotEmpty).joinToString("\n") else it.text, editId = it.operationId, editError = it.error) } ?: remote.copy(deleted = false, editText = null, editId = null, editError = null)
        RunKey(remote.riderId, ClipKey(remote.sessionId, remote.runId)) to mark(displayed)
    }
        .groupBy({ it.first }, { it.second })
}
