package video.pose.core.interval

class CameraCoordinator(
    val cameraId: String,
    private val journal: CameraJournal,
) {
    suspend fun bindOutputGroup(group: CaptureOutputGroup): Boolean = serialized {
        journal.update(CameraJournalScope.ACTIVE) { before ->
            if (
                before.state.executionId != group.domainExecutionId ||
                before.state.phase != SensorPhase.START_REQUESTED
            ) {
                // Returns the state unchanged and reports false.
                return@update before to false
            }
            val members = before.intervals.values.filter {
                it.status == IntervalStatus.ACCEPTED &&
                    it.servedByExecution(group.domainExecutionId)
            }
            // Exactly one accepted interval may be served by this execution; zero or several throw
            // IllegalArgumentException.
            require(members.size == 1)
            val member = members.single()
            require(member.plan.captureSource == "screen_camera")
            require(member.cameraId == cameraId)
            require(group.sources.all { it.cameraId == cameraId })
            // Rebinding the same group is allowed, but a different group is rejected.
            require(member.outputGroup == null || member.outputGroup == group)
            // Without a recorded membership start, the group's timeline origin is used.
            val memberSince = member.memberSince(group.domainExecutionId) ?: group.timelineOriginElapsedMs
            // The interval and the state share one revision.
            val nextRevision = before.state.revision + 1L
            val next = member.copy(
                revision = nextRevision,
                outputGroup = group,
                physicalExecutionIds = group.sources.map { it.executionId },
                memberElapsedMs = group.sources.map { memberSince },
            )
            before.copy(
                state = before.state.copy(revision = nextRevision),
                intervals = before.intervals + (member.key to next),
            ) to true
        }
    }
}
