/*
 * Maps the refresher's roster-cache calls straight onto the authority. Ticket, retain, revoke and
 * refresh-time calls are forwarded unchanged. Only adopt translates the authority's roster outcome
 * into the refresher's result.
 */
package video.pose.app.control

import video.pose.app.chat.ChatGroupState

/**
 * A thin adapter so [CameraRosterRefresher] drives the authority itself.
 */
internal class CameraAuthorityRosterCache(
    private val authority: CameraAuthority,
) : CameraRosterCache {
    override fun ticket(): Long = authority.ticket()

    /**
     * An applied roster yields REFRESHED only when it changed something, otherwise UNCHANGED.
     * NotMember becomes REVOKED. Stale and Invalid both collapse into REFUSED, so the refresher
     * cannot tell them apart.
     */
    override suspend fun adopt(
        groupState: ChatGroupState,
        ticket: Long,
    ): CameraRosterRefresher.Outcome =
        when (val outcome = authority.acceptRoster(groupState, ticket)) {
            is CameraAuthority.RosterOutcome.Applied ->
                if (outcome.changed) {
                    CameraRosterRefresher.Outcome.REFRESHED
                } else {
                    CameraRosterRefresher.Outcome.UNCHANGED
                }
            CameraAuthority.RosterOutcome.NotMember ->
                CameraRosterRefresher.Outcome.REVOKED
            CameraAuthority.RosterOutcome.Stale,
            is CameraAuthority.RosterOutcome.Invalid,
            -> CameraRosterRefresher.Outcome.REFUSED
        }

    override suspend fun retainOnly(authoritative: Set<String>, ticket: Long) {
        authority.retainOnly(authoritative, ticket)
    }

    override suspend fun revoke(groups: Set<String>, ticket: Long, reason: String) {
        authority.revoke(groups, ticket, reason)
    }

    override fun refreshedAt(): Map<String, Long> = authority.refreshedAt()
}
