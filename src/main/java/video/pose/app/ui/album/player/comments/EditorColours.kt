/*
 * Names the comment editor's colours in one place. Each getter is @Composable and reads the
 * palette when called, so no value is stored in the object. The first four come straight from
 * Pose, and the rest pass through to ComposerColors, so the editor shares those tones with the
 * composer.
 */
package video.pose.app.ui.album.player.comments

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import video.pose.app.ui.theme.Pose

/** The comment editor's colours, read from the live Pose palette as [ComposerColors] are. */
object EditorColours {
    val page: Color @Composable get() = Pose.background
    val bar: Color @Composable get() = Pose.surface
    val tag: Color @Composable get() = Pose.goldTint
    val sendOff: Color @Composable get() = Pose.sunken
    /**
     * Any change to ComposerColors.gold reaches the editor as well.
     */
    val gold: Color @Composable get() = ComposerColors.gold
    val goldInk: Color @Composable get() = ComposerColors.goldInk
    val ink: Color @Composable get() = ComposerColors.ink
    val text: Color @Composable get() = ComposerColors.text
    val muted: Color @Composable get() = ComposerColors.muted
    val disabled: Color @Composable get() = ComposerColors.disabled
    val ring: Color @Composable get() = ComposerColors.ring
}
