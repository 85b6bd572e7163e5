package video.pose.app.ui.album.player.comments

import androidx.compose.runtime.Composable
import video.pose.app.ui.theme.Pose

/**
 * The composer's colors, each read from the live Pose palette.
 */
object ComposerColors {
    /**
     * Getters rather than stored values, so each read follows the current palette and can only
     * happen inside composition.
     */
    val gold: Long @Composable get() = Pose.gold
    val goldEdge: Long @Composable get() = Pose.goldEdge
    val goldInk: Long @Composable get() = Pose.goldInk
    /**
     * ink is onGold, meant for content drawn over gold, not the general text color.
     */
    val ink: Long @Composable get() = Pose.onGold
    val red: Long @Composable get() = Pose.recordDot
    val text: Long @Composable get() = Pose.textPrimary
    val muted: Long @Composable get() = Pose.textTertiary
    val disabled: Long @Composable get() = Pose.textDisabled

    val sheet: Long @Composable get() = Pose.surface

    val field: Long @Composable get() = Pose.sunken

    val tagBg: Long @Composable get() = Pose.goldTint

    val chipOn: Long @Composable get() = Pose.selected
    val ring: Long @Composable get() = Pose.primary
    val edge: Long @Composable get() = Pose.outline
}
