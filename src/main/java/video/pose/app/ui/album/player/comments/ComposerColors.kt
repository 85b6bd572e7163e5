/*
 * Maps each composer color role to a Pose palette token through a @Composable getter. Nothing is
 * stored, so each read happens inside composition and returns whatever the palette holds at that
 * moment.
 */
package video.pose.app.ui.album.player.comments

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import video.pose.app.ui.theme.Pose

/**
 * The composer's colors, each read from the live Pose palette.
 */
object ComposerColors {
    val gold: Color @Composable get() = Pose.gold
    val goldEdge: Color @Composable get() = Pose.goldEdge
    val goldInk: Color @Composable get() = Pose.goldInk
    /**
     * ink reads onGold, not a text token; red, sheet, field and tagBg likewise keep names that
     * differ from the tokens they read.
     */
    val ink: Color @Composable get() = Pose.onGold
    val red: Color @Composable get() = Pose.recordDot
    val text: Color @Composable get() = Pose.textPrimary
    val muted: Color @Composable get() = Pose.textTertiary
    val disabled: Color @Composable get() = Pose.textDisabled

    val sheet: Color @Composable get() = Pose.surface

    val field: Color @Composable get() = Pose.sunken

    val tagBg: Color @Composable get() = Pose.goldTint

    val chipOn: Color @Composable get() = Pose.selected
    val ring: Color @Composable get() = Pose.primary
    val edge: Color @Composable get() = Pose.outline
}
