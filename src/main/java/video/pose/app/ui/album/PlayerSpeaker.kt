/*
 * Draws a round sound button that reads a PlayerSound setting flow, shows a matching icon and
 * spoken state, and writes every change back through sound.save. A tap asks PlayerSound.tapped for
 * the next setting, while drags on either slider go through slide and PlayerSound.slid. Both paths
 * call onSoundOn before saving when the result is audible. A long-press sets the local open flag,
 * which shows a dropdown panel holding a slider and a percent label. wideWindow separately reports
 * whether the window is at least 600 dp wide.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeDown
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import video.pose.app.media.playback.PlayerSound
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t
import kotlin.math.roundToInt

/** The sound button: one tap toggles on/off, a long-press opens a volume
 * panel, and with [inline] the slider sits beside the button. [held] only
 * adds "muted for call" to the spoken state. */
@Composable
fun PlayerSpeaker(
    sound: PlayerSound,
    slowHold: Boolean = false,
    onSoundOn: () -> Unit = {},
    held: Boolean = false,
    enabled: Boolean = true,
    inline: Boolean = false,
    /** Sits on the video: the button gets the viewing disc and the glyph
     * uses onVideo. */
    viewing: Boolean = false,
) {
    // Collection runs only while the lifecycle is at least STARTED, and each new setting
    // recomposes the button, icon, label and sliders.
    val setting by sound.setting.collectAsStateWithLifecycle()
    // Drives both the icon and the spoken On/Off state, so the two always agree.
    val silent = PlayerSound.silent(setting, slowHold)
    var open by remember { mutableStateOf(false) }
    // Volume is a 0..1 fraction shown as a whole percent, e.g. 0.35 becomes 35 and 0.047 becomes
    // 5.
    val percent = (setting.volume * 100).roundToInt()
    // Shared by the panel slider and the inline slider, so both save through the same path.
    fun slide(value: Float) {
        // Reads the flow's current value at event time rather than the setting captured at the
        // last recomposition.
        val next = PlayerSound.slid(sound.setting.value, value)
        // Stricter than the tap path: a slide counts as turning sound on only if the result is
        // unmuted and above zero.
        if (!next.muted && next.volume > 0f) {
            onSoundOn()
        }
        sound.save(next)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(contentAlignment = Alignment.TopStart) {
            Box(
                Modifier
                    .size(TransportButtonSize)
                    .clip(CircleShape)
                    .then(if (viewing) Modifier.viewingDisc() else Modifier)
                    // A tap that leaves the sound on is reported via onSoundOn.
                    .combinedClickable(
                        enabled = enabled,
                        role = Role.Button,
                        onLongClickLabel = t("Volume", "音量"),
                        onLongClick = { open = true },
                    ) {
                        // The tap result depends on slowHold as well as the current setting, and
                        // onSoundOn is reported only for an unmuted result.
                        val next = PlayerSound.tapped(sound.setting.value, slowHold)
                        if (!next.muted) {
                            onSoundOn()
                        }
                        sound.save(next)
                    }
                    .semantics {
                        contentDescription = t("Sound", "声音")
                        // Reads e.g. "On · 35%", with " · muted for call" appended only when held
                        // is true.
                        stateDescription =
                            (if (silent) t("Off", "关") else t("On", "开")) +
                            " · $percent%" +
                            if (held) t(" · muted for call", " · 通话中静音") else ""
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    when {
                        // Silence wins over volume, so a muted setting shows the off glyph
                        // whatever its level.
                        silent -> Icons.AutoMirrored.Rounded.VolumeOff
                        // Below half volume shows the low glyph, e.g. 0.45 gives VolumeDown and
                        // 0.5 gives VolumeUp.
                        setting.volume < 0.5f -> Icons.AutoMirrored.Rounded.VolumeDown
                        else -> Icons.AutoMirrored.Rounded.VolumeUp
                    },
                    null,
                    Modifier.size(24.dp),
                    tint = when {
                        // Disabled is checked first, so a disabled button on the video still gets
                        // the disabled tint.
                        !enabled -> Pose.textDisabled
                        viewing -> Pose.onVideo
                        else -> Pose.textPrimary
                    },
                )
            }
            // Anchored to the enclosing TopStart Box, so the panel opens at the button; dismissing
            // it clears open.
            DropdownMenu(open, onDismissRequest = { open = false }) {
                // 5 % detents.
                Row(
                    Modifier
                        .padding(horizontal = 16.dp)
                        .heightIn(min = 48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The panel slider is wider than the inline one, which is 120 dp.
                    VolumeSlider(setting.volume, enabled, ::slide, Modifier.width(200.dp))
                    Text(
                        "$percent%",
                        Modifier
                            .padding(start = 8.dp)
                            .widthIn(min = 40.dp),
                        color = Pose.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        // Inline slider beside the button.
        if (inline) {
            VolumeSlider(setting.volume, enabled, ::slide, Modifier.width(120.dp))
        }
    }
}

@Composable
private fun VolumeSlider(
    volume: Float,
    enabled: Boolean,
    onVolume: (Float) -> Unit,
    modifier: Modifier,
) {
    // Nineteen steps split 0..1 into twenty intervals, giving 21 stops at 0.05 apart, which are
    // the 5 % detents.
    Slider(
        value = volume,
        onValueChange = onVolume,
        modifier = modifier.semantics { contentDescription = t("Volume", "音量") },
        enabled = enabled,
        valueRange = 0f..1f,
        steps = 19,
        colors = SliderDefaults.colors(inactiveTrackColor = Pose.outline),
    )
}

/** True when the window is at least 600 dp wide. */
@Composable
fun wideWindow(): Boolean {
    val density = LocalDensity.current
    val window = LocalWindowInfo.current
    // containerSize is in pixels, so it is converted with the current density, e.g. 1080 px at
    // density 2.625 is about 411 dp, which is not wide.
    val widthDp = with(density) { window.containerSize.width.toDp() }
    return widthDp >= 600.dp
}
