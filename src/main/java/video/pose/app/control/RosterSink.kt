package video.pose.app.control

import video.pose.app.chat.CameraRosterSink
import video.pose.app.chat.ChatGroupState

internal class RosterSink(
    private val authority: CameraAuthority,
    private val onNewGroup: (String) -> Unit,
) : CameraRosterSink {
    override fun ticket(): Long = authority.ticket()

    override suspend fun groupAnswer(state: ChatGroupState, ticket: Long) {
        // The known-id set is captured BEFORE the write: a NEW group is one whose id was not
        // known when this answer arrived.
        val knownBefore = authority.current().groups.keys
        val event = authority.acceptRoster(state, ticket)
        // Only an Applied outcome for a previously unknown id fires onNewGroup; any other outcome
        // never does.
        if (event is CameraAuthority.RosterOutcome.Applied && state.group !in knownBefore) {
            onNewGroup(state.group)
        }
    }

    override suspend fun membershipsAnswer(groups: Set<String>, ticket: Long) {
        authority.retainOnly(groups, ticket)
    }
}
