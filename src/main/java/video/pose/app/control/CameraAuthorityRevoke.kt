package video.pose.app.control

/**
 * Writes a roster group row for each marked group, updating the stored
 * row or creating one when none is stored.
 */
internal suspend fun CameraAuthority.revokeMarked(marked: Set<String>) {
    val epoch = current().epoch
    for (groupId in marked) {
        val existing = dao.rosterGroup(owner, groupId)
        // A stored row keeps its other fields. A new row takes its generation from the current
        // state, or 0 if the group is unknown.
        val updated =
            existing?.copy(active = false)
                ?: CameraRosterGroupRow(
                    owner = owner,
                    groupId = groupId,
                    generation = current().groups[groupId]?.generation ?: 0,
                    rosterAt = 0,
                    refreshedAtMs = 0,
                    authorityEpoch = epoch,
                    active = false,
                )
        dao.putRosterGroup(updated)
    }
}
