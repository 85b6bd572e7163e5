package video.pose.app.ui.album

import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.filterNotNull
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.MediaRef
import video.pose.app.album.RunPosterKey
import video.pose.app.album.RunPostersRemote
import video.pose.app.chat.TalkComparisonActions
import video.pose.app.ui.Screen
import video.pose.app.ui.album.compare.CompareGroupController
import video.pose.app.ui.calls.PlayerWorkspaceState

/** A take of the album as a compare source: its rider's run (this phone's, [owner], when it has none) seen by [cameraId]. */
internal fun clipCompareSource(clip: Clip, cameraId: String, owner: String): CompareSource =
    CompareSource.Run(MediaRef.Run(clip.riderId ?: owner, clip.key.sessionId, clip.key.runId), cameraId)

/**
 * The player's Compare: the open take ([key] by [cameraId]) is locked in as the first pick and the
 * chooser opens over the player.
 */
internal fun openPlayerCompare(workspace: PlayerWorkspaceState, clips: List<Clip>, key: ClipKey, cameraId: String, owner: String) {
    val clip = clips.firstOrNull { it.key == key } ?: return
    val source = clipCompareSource(clip, cameraId, owner)
    workspace.comparePending = listOf(source)
    workspace.playerCompare.locked = CompareSelection.key(source)
    workspace.compareChooserOpen = true
}

/**
 * The chooser the player's Compare opens: every angle of the album's [clips] as a choice (with its run's poster from
 * [posters]), the open take locked in. Compare sets two to four picks side by side (COMPARE, whose back returns to the
 * player); Cancel closes it.
 */
@Composable
internal fun PlayerCompareChooser(workspace: PlayerWorkspaceState, clips: List<Clip>, owner: String, posters: RunPostersRemote?) {
    if (!workspace.compareChooserOpen) return
    val chosen = workspace.comparePending.orEmpty()
    val locked = workspace.playerCompare.locked
    val choices = clips.filterNot { it.hidden }.flatMap { clip ->
        clip.angles.map { angle ->
            CompareChoice(clipCompareSource(clip, angle.cameraId, owner), clip.title, angle.cameraName, clip.startedWallEpochMs, audio = clip.audio,
                thumb = { CompareRunPicture(RunPosterKey(angle.cameraId, clip.key.sessionId, clip.key.runId), posters) })
        }
    }
    CompareChooserSheet(
        chosen, compareChoiceSections(choices, locked, emptyList()),
        onToggle = { source ->
            // The locked take stays fixed; a refused toggle leaves the picks as they are.
            if (CompareSelection.key(source) != locked) {
                (CompareSelection.toggle(chosen, source, CompareGroupController.MAX_PANES) as? CompareSelection.Outcome.Success)
                    ?.let { workspace.comparePending = it.value }
            }
        },
        onDone = {
            workspace.compareSources = chosen
            workspace.playerCompare.backToPlayer = true
            workspace.closeCompareChooser()
            workspace.screen = Screen.COMPARE
        },
        onDismiss = workspace::closeCompareChooser,
        max = CompareGroupController.MAX_PANES,
        locked = locked,
    )
}

/**
 * Opens the comparison a Talk card offers (the card's tap, [TalkComparisonActions.openComparison]):
 * each offer is claimed, and its comparison shows on COMPARE as it was sent.
 */
internal suspend fun openTalkComparisons(actions: TalkComparisonActions, workspace: PlayerWorkspaceState) {
    actions.openRequest.filterNotNull().collect { offered ->
        val request = actions.takeOpenRequest(offered.requestId) ?: return@collect
        workspace.comparisonGlue.received = request.messageId to request.payload.descriptor
        workspace.compareSources = savedComparisonSources(request.payload.descriptor)
        workspace.playerCompare.backToPlayer = false
        workspace.screen = Screen.COMPARE
    }
}
