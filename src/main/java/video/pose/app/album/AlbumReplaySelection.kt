package video.pose.app.album

import video.pose.core.album.RiderRunAuthority
import video.pose.core.album.RiderRunItem
import video.pose.core.album.RunTap
import video.pose.core.interval.RunKey
import video.pose.core.media.IndexedPlaybackSelection
import video.pose.core.media.ReplayRun

/**
 * Turns an album selection into a replay selection OR a typed denial. Rooted in [RiderRunAuthority];
 * the selection is built from that grant's camera and run, and every refusal maps to an
 * [AlbumOpen.Reason].
 */
object AlbumReplaySelection {

    /**
     * Decide the open of [item]'s camera [cameraId] for owner [self], using [activeExchange] to obtain
     * the exchange for the granted camera. Allowed -> [AlbumOpen.Replay], a revalidate tap ->
     * [AlbumOpen.CheckAgain], otherwise a denial.
     */
    suspend fun of(
        self: String,
        item: RiderRunItem,
        cameraId: String,
        activeExchange: suspend (String) -> String?,
    ): AlbumOpen {
        // Every later lookup uses the grant's camera and run, not the caller's cameraId argument.
        val authority = when (val decision = RiderRunAuthority.request(self, item, cameraId)) {
            is RiderRunAuthority.Decision.Refused -> return AlbumOpen.Details(
                when (decision.reason) {
                    // This when must cover every Refusal, so a new refusal value will not compile
                    // until it is mapped here.
                    RiderRunAuthority.Refusal.NOT_OWN_RUN -> AlbumOpen.Reason.NOT_OWN_RUN
                    RiderRunAuthority.Refusal.NOT_A_CAMERA_OF_THIS_RUN ->
                        AlbumOpen.Reason.NOT_A_CAMERA_OF_THIS_RUN
                    RiderRunAuthority.Refusal.NOT_PAIRED -> AlbumOpen.Reason.NOT_PAIRED
                    RiderRunAuthority.Refusal.PAIRING_UNKNOWN -> AlbumOpen.Reason.PAIRING_UNKNOWN
                    RiderRunAuthority.Refusal.NOTHING_TO_REPLAY -> AlbumOpen.Reason.NOTHING_TO_REPLAY
                },
            )
            is RiderRunAuthority.Decision.Granted -> decision.authority
        }

        // The record for the granted camera on this row; null means it is not a camera of this run.
        val replay = item.contribution(authority.cameraId)?.state
            ?: return AlbumOpen.Details(AlbumOpen.Reason.NOT_A_CAMERA_OF_THIS_RUN)

        // When replay is not allowed, a revalidate tap asks the caller to check again instead of
        // denying; any other tap is denied as nothing to replay.
        if (!replay.replayAllowed) {
            return if (replay.tap == RunTap.REVALIDATE) {
                AlbumOpen.CheckAgain
            } else {
                AlbumOpen.Details(AlbumOpen.Reason.NOTHING_TO_REPLAY)
            }
        }

        // The exchange is asked for only after the grant and the replay check pass; null here
        // becomes PAIRING_ENDED, a reason the authority never returns.
        val exchange = activeExchange(authority.cameraId)
            ?: return AlbumOpen.Details(AlbumOpen.Reason.PAIRING_ENDED)
        return AlbumOpen.Replay(
            IndexedPlaybackSelection(
                ReplayRun(authority.cameraId, RunKey(authority.run.sessionId, authority.run.runId)),
                exchange,
            ),
        )
    }
}
