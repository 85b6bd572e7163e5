package video.pose.app.album

import kotlinx.coroutines.flow.MutableStateFlow

class ClipMetadataSync(
  private val db: ClipMetadataDao,
  private val remote: ClipMetadataRemote,
  val owner: String,
  private val holdBack: suspend (ClipKey) -> Boolean,
  private val onAdopted: suspend () -> Unit,
) {

  /**
   * True once a push could not reach the server, or got back an answer that did not match the
   * group it sent.
   */
  private var pushUnreachable = false

  private val _favoriteRevision = MutableStateFlow(0L)

  private suspend fun push(fence: Fence): Boolean {
    // The pending-owner journal is read only when the fence has a principal.
    val owners = listOfNotNull(
      owner,
      fence.principal?.let { principal -> pendingMetadataOwner(owner, principal) },
    )
    for (journalOwner in owners) {
      var after: ClipMetadataSyncRow? = null
      pages@ while (true) {
        val batch = fenced(fence) { db.pendingClipMetadata(journalOwner, after) }
        if (batch.isEmpty()) break@pages
        // The cursor moves past the whole batch, so held-back or ineligible rows are not fetched
        // again in this pass.
        after = batch.last()
        // Annotation rows only ship under the principal account and binding they were written for.
        val eligible = batch.filter { row ->
          !holdBack(ClipKey(row.sessionId, row.runId)) && when {
            !annotationItem(row.item) -> true
            row.principalAccount != fence.account -> false
            else -> row.principalBindingVersion == fence.principal?.bindingVersion
          }
        }
        if (eligible.isNotEmpty()) {
          val prepared = fenced(fence) { prepareAll(eligible) }
          if (prepared.isNotEmpty()) {
            // Ordinary rows are sent first, then the remaining new-kind rows, then rotations.
            val (newer, ordinary) = prepared.partition { ClipMetadataItems.isNewKind(it.row.item) }
            val (rotations, legacy) = newer.partition { ClipMetadataItems.isRotation(it.row.item) }
            for (group in groups(ordinary) + groups(legacy) + groups(rotations)) {
              // Checked on both sides of the network call so a fence that went stale meanwhile
              // commits nothing.
              requireCurrent(fence)
              val results = remote.push(
                group.map(Prepared::push),
                fence.principal,
              )
              requireCurrent(fence)
              if (results == null) {
                // An answered push without results is tolerated only for groups made up
                // entirely of new-kind items.
                if (remote.lastPushAnswered() && group.all { ClipMetadataItems.isNewKind(it.row.item) }) {
                  fenced(fence) { keepMetadataFreeze(group) }
                  continue
                }
                pushUnreachable = true
                return false
              }
              // Results are matched to rows by index, so a count mismatch stops the whole push
              // rather than committing misaligned outcomes.
              if (results.size != group.size) {
                pushUnreachable = true
                return false
              }
              val notKept = ArrayList<NotKept>()
              fenced(
                fence,
              ) { commitGroup(results, group, fence, notKept) }
              afterCommit(notKept)
              if (results.any { (it as? ClipMetadataPushResult.Written)?.receipt != null }) {
                requireCurrent(fence)
                onAdopted()
                requireCurrent(fence)
              }
              // At most one revision bump per group, however many favorite rows were written.
              group.indices.any { i -> group[i].row.item == "favorite" && results[i] is ClipMetadataPushResult.Written }
                .let { if (it) _favoriteRevision.value++ }
            }
          }
        }
        // A page shorter than 200 rows is taken as the last one; a full page always triggers
        // another fetch.
        if (batch.size < 200) break@pages
      }
    }
    return true
  }
}
