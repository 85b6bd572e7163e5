/*
 * Builds the playback settings bottom sheet and the reusable sheet pieces it is made of.
 * PlaybackSheet reads fields of a MobilePlayerUi, passes them to private rows, and sends taps back
 * through that object's callbacks. The sound row is the exception: it reads and writes the
 * PlayerSound setting flow directly. SheetScaffold, SheetHeader, CloseButton, SheetHandle and
 * NavRow are public and share SheetGroup, the Pose colours and the GloveTarget hit size, so the
 * sheet can reuse one look. Row order inside the grouped box is fixed: camera, sound, captions,
 * then loop.
 */
package video.pose.app.ui.album.player

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import video.pose.app.media.playback.PlayerSound
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * A composable getter, so the colour is read from Pose at each composition rather than stored
 * once; it fills grouped rows, chip groups and the close disc.
 */
val SheetGroup: Color
    @Composable get() = Pose.sunken

/** Bottom sheet with the playback settings: speed, camera, sound, captions and loop. */
@Composable
fun PlaybackSheet(ui: MobilePlayerUi, onDismiss: () -> Unit) {
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-open
    // resting state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Pose.surface,
        dragHandle = { SheetHandle() },
    ) {
        // scrollPortrait is true here, so in portrait the header scrolls away together with the
        // rows.
        SheetScaffold(scrollPortrait = true,
            header = { SheetHeader(t("Playback", "播放设置"), onDismiss) }) {
            SectionLabel(t("Speed", "速度"))
            SpeedRow(speed = ui.speed, speeds = ui.speeds, enabled = ui.enabled, onSpeed = ui.onSpeed)
            Spacer(Modifier.size(12.dp))
            Column(
                Modifier.clip(RoundedCornerShape(16.dp)).background(SheetGroup)
                    .border(1.5.dp, Pose.outline, RoundedCornerShape(16.dp)),
            ) {
                // The camera row appears only with two or more angles; with zero or one there is
                // nothing to switch between.
                if (ui.angles.size >= 2) CameraRow(ui)
                VolumeRow(ui.sound, ui.slowHold, ui.onSoundOn)
                // The captions row exists only when ui.captions is non-null. A tap requests
                // dismissal of this sheet first and then runs the row's own onClick.
                ui.captions?.let {
                    NavRow(it.icon, it.label, it.value, it.enabled) { onDismiss(); it.onClick() }
                }
                LoopRow(ui)
            }
        }
    }
}

/** Sheet frame: fixed header on top, body below. Portrait: everything scrolls (set
 *  [scrollPortrait] false to keep the body non-scrolling). Landscape: only the body scrolls,
 *  so the header and close button never leave a short screen. */
@Composable
fun SheetScaffold(
    scrollPortrait: Boolean, header: @Composable () -> Unit, body: @Composable ColumnScope.() -> Unit,
) {
    // Read from LocalConfiguration, so a rotation recomposes this frame into the other layout.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Padding order matters: gutter sides first, then the navigation bar inset, then a further
    // 16dp at the bottom above that inset.
    val frame = Modifier.fillMaxWidth().padding(horizontal = Pose.gutter, vertical = 0.dp)
        .navigationBarsPadding().padding(bottom = 16.dp)
    if (landscape) Column(frame) {
        header()
        // weight(1f, fill = false) lets the body shrink to whatever height is left under the
        // header without stretching when its content is short, so only the body scrolls.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) { body() }
    } else {
        // With scrollPortrait false the column is not scrollable, so content taller than the
        // screen is clipped.
        val outer = if (scrollPortrait) frame.verticalScroll(rememberScrollState()) else frame
        Column(outer) { header(); body() }
    }
}

/** Glove-sized hit target around the Material 3 drag handle; the handle itself stays the M3 capsule. */
@Composable
fun SheetHandle() {
    // Both minimum sizes are GloveTarget, and the standard handle is centred in that box.
    Box(Modifier.sizeIn(minWidth = GloveTarget, minHeight = GloveTarget), contentAlignment = Alignment.Center) {
        BottomSheetDefaults.DragHandle()
    }
}

/** Large title, optional trailing content and a close button. */
@Composable
fun SheetHeader(title: String, onClose: () -> Unit, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width the trailing content and close button leave,
        // which pushes them to the end; a long title ellipsizes on one line.
        Text(
            title, color = Pose.textPrimary, style = MaterialTheme.typography.titleLarge,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        trailing()
        CloseButton(onClose)
    }
}

/** Glove-sized hit target around a 36dp disc showing the close icon. */
@Composable
fun CloseButton(onClose: () -> Unit) {
    // The outer box is the tappable, described element, and the inner 36dp disc is only visual, so
    // the icon gets a null description.
    Box(
        Modifier.size(GloveTarget).clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClose)
            .semantics { contentDescription = t("Close", "关闭") },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier.size(36.dp).clip(CircleShape).background(SheetGroup)
                .border(1.5.dp, Pose.outline, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Close, null, Modifier.size(20.dp), tint = Pose.textPrimary)
        }
    }
}

@Composable
private fun SectionLabel(text: String) = Text(
    text, color = Pose.textSecondary, style = MaterialTheme.typography.labelLarge,
    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
)

/** Speed choices laid out in rows of four. */
@Composable
private fun SpeedRow(speed: Float, speeds: List<Float>, enabled: Boolean, onSpeed: (Float) -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(SheetGroup)
            .border(1.5.dp, Pose.outline, RoundedCornerShape(16.dp)).padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // chunked(4) splits the list into rows, so six speeds give a row of four and a row of two.
        // An empty list renders no rows at all.
        for (row in speeds.chunked(4)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                for (s in row) {
                    // The match uses exact Float equality, so a current speed missing from speeds
                    // leaves no chip selected.
                    val selectedSpeed = s == speed
                    Box(
                        Modifier.weight(1f).heightIn(min = GloveTarget).clip(RoundedCornerShape(12.dp))
                            .background(if (selectedSpeed) Pose.selected else Color.Transparent)
                            .then(
                                if (selectedSpeed) Modifier.border(
                                    2.5.dp,
                                    if (enabled) Pose.primary else Pose.divider,
                                    RoundedCornerShape(12.dp),
                                ) else Modifier,
                            )
                            .clickable(enabled = enabled, role = Role.RadioButton) { onSpeed(s) }
                            .semantics {
                                selected = selectedSpeed
                                contentDescription = t("Speed {s}", "速度 {s}", "s" to playbackChipText(s))
                            },
                        contentAlignment = Alignment.Center,
                    ) { Text(speedChoiceText(s), color = if (enabled) Pose.textPrimary else Pose.textDisabled, maxLines = 1, style = MaterialTheme.typography.titleMedium) }
                }
                // The row always has exactly 4 equal slots; a ragged tail stays left-aligned.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun CameraRow(ui: MobilePlayerUi) {
    // Expansion lives only in remembered local state, so it is not saved and starts collapsed each
    // time this row enters composition.
    var expanded by remember { mutableStateOf(false) }
    // indexOfFirst returns -1 when playingAngle is not in the list. getOrNull then gives null and
    // the label becomes empty, and the counter shows 0. With three angles playing the second, the
    // row reads "name · 2 of 3".
    val index = ui.angles.indexOfFirst { it.id == ui.playingAngle }
    val label = ui.angles.getOrNull(index)?.name.orEmpty()
    NavRow(Icons.Rounded.Videocam, t("Camera", "机位"),
        t("{name} · {i} of {n}", "{name} · 第 {i}/{n} 个", "name" to label, "i" to index + 1, "n" to ui.angles.size),
        enabled = ui.canChooseAngle) { expanded = !expanded }
    if (expanded) ui.angles.forEach { angle ->
        val selectedAngle = angle.id == ui.playingAngle
        Row(
            Modifier.fillMaxWidth().heightIn(min = GloveTarget)
                .clickable(enabled = ui.canChooseAngle && angle.playable, role = Role.RadioButton) { expanded = false; ui.onAngle(angle.id) }
                .semantics { selected = selectedAngle }
                .padding(start = 56.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                angle.name, modifier = Modifier.weight(1f), maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (angle.playable) Pose.textPrimary else Pose.textDisabled,
            )
            if (selectedAngle) Icon(Icons.Rounded.Check, null, tint = Pose.primary)
        }
    }
}

@Composable
private fun VolumeRow(sound: PlayerSound, slowHold: Boolean, onSoundOn: () -> Unit) {
    // This lifecycle-aware collected value drives the icon, the spoken state and the slider
    // position.
    val stored by sound.setting.collectAsStateWithLifecycle()
    // Audibility depends on both the stored setting and slowHold, so the icon can show muted even
    // when the stored volume is above zero.
    val audible = !PlayerSound.silent(stored, slowHold)
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(GloveTarget).clip(CircleShape)
                .clickable(role = Role.Button) {
                    // The handler reads sound.setting.value at tap time, not the composed stored
                    // value, so it toggles from the latest setting. onSoundOn fires before the
                    // save, and only when the result is unmuted.
                    PlayerSound.tapped(sound.setting.value, slowHold).let {
                        if (!it.muted) onSoundOn()
                        sound.save(it)
                    }
                }
                .semantics {
                    contentDescription = t("Sound", "声音")
                    stateDescription = if (audible) t("On", "开") else t("Off", "关")
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (audible) Icons.AutoMirrored.Rounded.VolumeUp else Icons.AutoMirrored.Rounded.VolumeOff,
                null, tint = Pose.textPrimary,
            )
        }
        Text(t("Volume", "音量"), color = Pose.textPrimary, modifier = Modifier.padding(horizontal = 8.dp))
        // Nineteen steps split 0..1 into twenty intervals, so the slider snaps to multiples of
        // 0.05 (0, 0.05, … 1).
        Slider(
            value = stored.volume,
            onValueChange = {
                PlayerSound.slid(sound.setting.value, it).let { value ->
                    if (!value.muted && value.volume > 0f) onSoundOn(); sound.save(value)
                }
            },
            valueRange = 0f..1f,
            steps = 19,
            modifier = Modifier.weight(1f).heightIn(min = GloveTarget).semantics {
                contentDescription = t("Volume", "音量")
                // The spoken value is a rounded percentage, for example 0.35 is announced as
                // "35%".
                stateDescription = "${(stored.volume * 100).roundToInt()}%"
            },
        )
    }
}

/** Loop controls: loop toggle, A and B points, and clear. */
@Composable
private fun LoopRow(ui: MobilePlayerUi) {
    Column(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, bottom = 8.dp),
    ) {
        Row(Modifier.heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Repeat, null, Modifier.size(24.dp), tint = Pose.textPrimary)
            Text(
                t("Loop", "循环"), color = Pose.textPrimary, maxLines = 1,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 32.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A null loopOn hides the toggle chip entirely; true or false picks both its label and
            // its set styling.
            ui.loopOn?.let {
                LoopChip(if (it) t("Loop on", "循环开") else t("Loop off", "循环关"), it, ui.loopEnabled, ui.onLoopToggle)
            }
            LoopChip(t("Set A", "设 A"), ui.loopA, ui.loopEnabled, ui.onLoopA)
            LoopChip(t("Set B", "设 B"), ui.loopB, ui.loopEnabled, ui.onLoopB)
            // Clear shows only once A or B is set, and it is always enabled, even when the other
            // loop chips are disabled.
            if (ui.loopA || ui.loopB) LoopChip(t("Clear", "清除"), false, true, ui.onLoopClear)
        }
    }
}

@Composable
private fun LoopChip(label: String, set: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The 2dp padding comes before clip and background, so it acts as a gap between neighbouring
    // pills rather than space inside them.
    Box(
        Modifier.heightIn(min = GloveTarget).widthIn(min = 64.dp).padding(horizontal = 2.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(if (set) Pose.selected else Pose.surface)
            .border(
                if (set) 2.5.dp else 1.5.dp,
                if (!enabled) Pose.divider else if (set) Pose.primary else Pose.outline,
                RoundedCornerShape(24.dp),
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { if (set) stateDescription = t("Set", "已设") }
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (enabled) Pose.textPrimary else Pose.textDisabled, style = MaterialTheme.typography.labelLarge, maxLines = 1) }
}

/** Sheet row: icon · label (weight 1) · value? · chevron?. */
@Composable
fun NavRow(
    icon: ImageVector, label: String, value: String?, enabled: Boolean,
    color: Color? = null, chevron: Boolean = true, onClick: () -> Unit,
) {
    // An explicit color overrides the enabled and disabled tints, and the disabled look then comes
    // only from the click being off.
    val rowColor = color ?: if (enabled) Pose.textPrimary else Pose.textDisabled
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = rowColor)
        Text(
            label, modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
            color = rowColor, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The value is capped at 180dp so a long value cannot squeeze the weighted label down to
        // nothing.
        if (value != null) Text(
            value, color = Pose.textSecondary,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 180.dp),
        )
        // Without a chevron, a 4dp spacer keeps a small gap at the row's end.
        if (chevron) Icon(Icons.Rounded.ChevronRight, null, tint = Pose.textSecondary)
        else Spacer(Modifier.width(4.dp))
    }
}
