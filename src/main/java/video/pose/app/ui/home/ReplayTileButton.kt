package video.pose.app.ui.home

import androidx.compose.runtime.Composable
import video.pose.app.ui.GhostButton
import video.pose.app.ui.t

/** The Record tab's replay of the last run's camera ([HomeState.replay]); its tap is [HomeActions.replay]. */
@Composable
internal fun ReplayTileButton(tile: ReplayTile, onReplay: () -> Unit) {
    GhostButton(
        text = if (tile.runOver) t("Replay {name} (time limit)", "回放 {name}（时长上限）", "name" to tile.name)
        else t("Replay {name}", "回放 {name}", "name" to tile.name),
        onClick = onReplay,
    )
}
