package video.pose.app.control

/** Reads the complete roster and run-authority snapshot for recovery. */
internal suspend fun CameraAuthority.recoverSnapshot(): Triple<
    List<CameraRosterGroupRow>,
    Map<String, List<CameraRosterMemberRow>>,
    List<CameraRunAuthorityRow>,
> {
    val groups = dao.rosterGroups(owner)
    // Groups that have no members get no entry in this map.
    val members =
        dao.rosterMembers(owner).groupBy { it.groupId }
    val authorities = dao.runAuthorities(owner)
    return Triple(groups, members, authorities)
}
