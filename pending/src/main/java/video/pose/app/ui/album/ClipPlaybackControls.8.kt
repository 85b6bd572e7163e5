package video.pose.app.ui.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material.icons.rounded.Draw
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t

/**
 * Default choices for `speeds`, from 1x to 2x in 0.25 steps.
 */
private val PLAYER_SPEEDS = listOf(1f, 1.25f, 1.5f, 1.75f, 2f)

/**
 * The clip review transport: speaker, speed, step, play and tool controls.
 * Audio clips get a single evenly spaced row.
 */
@Composable
fun ReviewTransport(
    compact: Boolean, speed: Float, playing: Boolean, tool: ReviewTool,
    trimmed: Boolean, enabled: Boolean, canTrim: Boolean, voiceover: Boolean,
    canVoiceover: Boolean, recording: Boolean, onSpeed: (Float) -> Unit,
    speeds: List<Float> = PLAYER_SPEEDS, onTrim: () -> Unit, onVoiceover: () -> Unit,
    onPlay: () -> Unit, onTools: (() -> Unit)? = null, onStepBack: () -> Unit,
    onStepForward: () -> Unit, speaker: @Composable (Boolean) -> Unit = {},
    onScan: ((Long) -> Unit)? = null, audio: Boolean = false, editing: Boolean = true
) {
    // Remembered so the menu stays open across recompositions until an item is picked or it is
    // dismissed.
    val speedsOpen = remember { mutableStateOf(false) }
    val speedButton: @Composable () -> Unit = {
        Box {
            // At 1x the label reads "Speed"; other speeds use Float text, so 2f shows "2.0x" and
            // 1.25f shows "1.25x".
            ReviewIcon(Icons.Rounded.Speed,
                if (speed == 1f) t("Speed", "速度") else "${speed}x",
                enabled, onClick = { speedsOpen.value = true })
            DropdownMenu(
                expanded = speedsOpen.value,
                onDismissRequest = { speedsOpen.value = false }) {
                // An entry is bold only when it equals `speed` exactly; a speed not in the list
                // bolds nothing.
                speeds.forEach { value ->
                    DropdownMenuItem(
                        text = { Text(t("${value}x", "${value}x 播放速度"),
                            fontWeight = if (value == speed) FontWeight.SemiBold
                                else FontWeight.Normal) },
                        onClick = { onSpeed(value); speedsOpen.value = false })
                }
            }
        }
    }
    // Renders nothing when not editing, so in that case neither the audio row nor the tool slot
    // shows trim.
    val trimButton: @Composable () -> Unit = {
        if (editing) ReviewIcon(Icons.Rounded.ContentCut,
        t("Trim", "剪辑"),
        enabled && canTrim, tool == ReviewTool.TRIM,
        activeLabel = if (trimmed) t("Trimmed", "已剪辑") else null,
        onClick = onTrim)
    }
    // The `&&` binds before `||`, so while recording the button stays clickable even when
    // `enabled` or `canVoiceover` is false.
    val voiceoverButton: @Composable () -> Unit = {
        if (voiceover) ReviewIcon(Icons.Rounded.Mic,
        t("Voice-over", "讲解"),
        enabled && canVoiceover || recording, recording,
        onClick = onVoiceover)
    }
    // Shows the tools button only when editing, `onTools` is set and `transportToolSlot` picks
    // TOOLS; otherwise the trim button takes the slot.
    val toolSlot: @Composable () -> Unit = {
        if (editing && onTools != null &&
            transportToolSlot(compact, true) == TransportToolSlot.TOOLS)
            ReviewIcon(Icons.Rounded.Draw, t("Tools", "工具"),
                enabled, onClick = onTools)
        else trimButton()
    }
    // Audio clips always get a non-compact speaker and no tools or voice-over button.
    if (audio) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp),
            Arrangement.SpaceEvenly, Alignment.CenterVertically) {
            speaker(false); speedButton()
            GlyphButton("−15", t("Back 15 s", "后退 15 秒"), enabled, null, onClick = onStepBack)
            TransportPlayButton(playing, enabled, onPlay)
            GlyphButton("+15", t("Forward 15 s", "前进 15 秒"), enabled, null, onClick = onStepForward)
            trimButton()
        }
        // Returning here keeps the video layout below from drawing a second row.
        return
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp),
            Arrangement.SpaceEvenly, Alignment.CenterVertically) {
            if (editing) speaker(compact)
            speedButton()
            GlyphButton("−15", t("Back 15 s", "后退 15 秒"), enabled, null, onClick = onStepBack)
            TransportPlayButton(playing, enabled, onPlay)
            GlyphButton("+15", t("Forward 15 s", "前进 15 秒"), enabled, null, onClick = onStepForward)
            if (editing) toolSlot()
            voiceoverButton()
        }
    }
}
