/*
 * Turns this node's stored roster into the channel cache and finds peers that lose camera access
 * when an access row changes. channels reads every member row once, buckets the rows by group,
 * then builds one CachedChannel per kept group. flipped checks each managed transport peer with
 * CameraAccessRules.allows against both rows.
 */
package video.pose.app.control

import video.pose.app.chat.CameraAccessWire
import video.pose.app.interval.CameraAccessRow
import video.pose.app.interval.PoseV2Database

/**
 * Builds the channel cache from this node's own roster rows. Only active
 * groups without an uncertain mark are kept.
 */
internal object CameraAccessFacts {
    suspend fun channels(
        db: PoseV2Database,
        owner: String,
    ): List<CachedChannel> {
        val dao = db.cameraAuthorityDao()
        val rosterRows = dao.rosterMembers(owner)
        // Member rows are bucketed once so each kept group looks up its own rows by ID; a kept
        // group with no member rows gets an empty members map and an empty camera set.
        val byGroup = HashMap<String, MutableList<CameraRosterMemberRow>>()
        rosterRows.forEach { row -> byGroup.getOrPut(row.groupId) { mutableListOf() }.add(row) }
        return dao.rosterGroups(owner)
            .filter { it.active && it.uncertainMark == 0L }
            .map { group ->
                val memberRows = byGroup[group.groupId].orEmpty()
                // A member with a null accessMode maps to null, so CameraAccessRules.newest skips
                // it. Allowed JSON that fails to decode becomes an empty list, a missing revision
                // becomes 0, and a repeated device keeps its last row.
                CachedChannel(
                    groupId = group.groupId,
                    members = memberRows.associate { row ->
                        row.device to row.accessMode?.let { mode ->
                            CameraAccessWire(
                                mode = mode,
                                allowed = row.accessAllowedJson
                                    ?.let(CameraAccessRules::decodeAllowed)
                                    ?.sorted()
                                    .orEmpty(),
                                revision = row.accessRevision ?: 0L,
                            )
                        }
                    },
                    refreshedAtMs = group.refreshedAtMs,
                    cameras = memberRows.filter { it.cameraOk && !it.publicSpki.isNullOrBlank() }
                        .map { it.device }.toCollection(mutableSetOf()),
                )
            }
    }

    /**
     * Managed peers whose access allowance was revoked by [before]→[after].
     */
    suspend fun flipped(
        db: PoseV2Database,
        before: CameraAccessRow?,
        after: CameraAccessRow?,
    ): List<String> =
        db.trustedPeerDao().transportPeers()
            .filter { it.provenance == "managed" }
            .map { it.peerDeviceId }
            .filter { peer ->
                CameraAccessRules.allows(before, peer) && !CameraAccessRules.allows(after, peer)
            }
}
