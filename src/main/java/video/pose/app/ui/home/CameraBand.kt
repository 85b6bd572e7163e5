/*
 * Draws this phone's camera band on the home screen: a filming card while a local camera is
 * active, or otherwise an idle row describing the background camera. ThisCameraBand chooses
 * between the two by checking state.local first and idleRowShown second. MultiCameraBand only ever
 * hosts the idle row, and while stopping it freezes at its last measured height. The idle row
 * picks its status from a fixed priority of warning flags, and the filming card may read its
 * upload count live from a State. Every visible string goes through t with an English and a
 * Chinese variant.
 */
package video.pose.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.PoseCard
import video.pose.app.ui.narrow
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * A non-null state.local always wins and shows the filming band, whatever the background camera
 * flags say. Only when local is null does idleRowShown decide between the idle row and drawing
 * nothing.
 */
@Composable
internal fun ThisCameraBand(
    state: HomeState,
    previewOffering: String?,
    actions: HomeActions,
    // When non-null, the filming band reads the pending-upload count live from it;
    // otherwise it shows the value taken from [state].
    readings: State<HomeState>? = null,
) {
    val local = state.local
    if (local == null && !idleRowShown(state, previewOffering)) {
        // Nothing to show: take no space.
        return
    }
    if (local != null) {
        FilmingBand(local, state.pendingUploads, previewOffering, actions, readings = readings)
    } else {
        IdleCameraRow(state, previewOffering, actions)
    }
}

/**
 * The host's camera row. While stopping, the band keeps its last measured height and
 * clips its content; otherwise it measures itself.
 */
@Composable
fun MultiCameraBand(state: HomeState, previewOffering: String?, actions: HomeActions) {
    // A non-null local also counts as stopping. rowShown is false in that case, so the box keeps
    // its last measured height but has nothing inside it.
    val stopping = stopping(state.button) || state.canStopWaiting || state.local != null
    // Last measured height, held while stopping.
    val density = LocalDensity.current
    // Starts at 0.dp, so a band that is already stopping on its first composition takes no height
    // at all.
    var collapsed by remember { mutableStateOf(0.dp) }
    val rowShown = state.local == null && idleRowShown(state, previewOffering)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (stopping) {
                    Modifier.height(collapsed).clipToBounds()
                } else {
                    // The size listener is attached only while not stopping, so the held height
                    // stops updating once stopping begins. For example, a row measured at 72dp
                    // stays at 72dp and is clipped to it until stopping ends.
                    Modifier.onSizeChanged { collapsed = with(density) { it.height.toDp() } }
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        if (rowShown) IdleCameraRow(state, previewOffering, actions)
    }
}

/**
 * A pill-shaped control that stops this phone's camera; its state description names the
 * camera's current state.
 */
@Composable
fun StopThisCameraChip(local: Face.ThisCamera, onStop: () -> Unit) {
    // The top padding comes before the clip and clickable, so the 14dp gap above the pill is
    // neither red nor tappable. The horizontal padding comes after them, so it lies inside the
    // tappable pill.
    Row(
        modifier = Modifier
            .padding(top = 14.dp)
            .height(56.dp)
            .clip(CircleShape)
            .background(Pose.recordDot)
            .clickable(role = Role.Button, onClick = onStop)
            .semantics { stateDescription = copy(local) }
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A small dot in the on-record colour that sits before the label.
        Box(Modifier.size(10.dp).clip(CircleShape).background(Pose.onRecord))
        Text(
            t("Stop this camera", "停止此相机"),
            color = Pose.onRecord,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/** Whether the idle camera row has anything to show. */
private fun idleRowShown(state: HomeState, previewOffering: String?): Boolean {
    // These conditions match the cases IdleCameraRow can render, so the row is skipped exactly
    // when it would show only the plain status. For example, enabled=true with armed=false returns
    // true, but enabled=false with no flags and no preview returns false.
    val cam = state.background
    return cam.blocked != null || cam.canRetry || cam.unsaved || cam.stopUnconfirmed ||
        previewOffering != null ||
        (cam.enabled && !cam.armed)
}

@Composable
private fun IdleCameraRow(state: HomeState, previewOffering: String?, actions: HomeActions) {
    val cam = state.background
    val label = t("This phone's camera", "本机相机")
    // Tints the camera icon in the warning colour for any of the four flag cases. Unlike
    // statusAmber, it ignores cam.enabled, so a plain enabled camera gets amber status text but a
    // secondary-coloured icon.
    val lit = cam.blocked != null || cam.canRetry || cam.unsaved || cam.stopUnconfirmed
    val status: String
    val statusAmber: Boolean
    val control: Pair<String, () -> Unit>?
    when {
        cam.blocked != null -> {
            status = copy(cam.blocked)
            statusAmber = true
            // takeIf yields null when retrySafety is false, so a blocked camera shows its reason
            // without a retry control.
            control = (t("Try again", "重试") to actions.retryCameraSafety)
                .takeIf { cam.retrySafety }
        }
        cam.canRetry -> {
            status = BACKGROUND_RETRY_HINT
            statusAmber = true
            control = t("Try again", "重试") to actions.retryBackgroundCamera
        }
        cam.unsaved -> {
            // The unsaved message depends on whether the camera is currently enabled.
            status = if (cam.enabled) BACKGROUND_UNSAVED_ON else BACKGROUND_UNSAVED_OFF
            statusAmber = true
            control = null
        }
        cam.stopUnconfirmed -> {
            status = BACKGROUND_STOP_UNCONFIRMED
            statusAmber = true
            control = null
        }
        else -> {
            // In the normal case, the status text turns amber only when the camera is enabled.
            status = copy(cam.status)
            statusAmber = cam.enabled
            control = null
        }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The whole row is one button that opens phone settings. Its content description joins the
        // label and status with a localized comma, so screen readers announce both as one phrase.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable(role = Role.Button, onClick = actions.phoneSettings)
                .semantics { contentDescription = label + t(", ", "，") + status }
                .padding(horizontal = Pose.gutter),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                Icons.Rounded.Videocam,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (lit) Pose.warning else Pose.textSecondary,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    label,
                    color = Pose.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    status,
                    color = if (statusAmber) Pose.warning else Pose.textSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The control is its own clickable nested inside the row's clickable. Taps on it run
            // the control action instead of opening settings, and its 48dp minimum height gives it
            // a touch target of its own.
            if (control != null) {
                val (controlLabel, controlAction) = control
                Box(
                    Modifier.padding(start = 8.dp).heightIn(min = 48.dp).clip(CircleShape)
                        .clickable(role = Role.Button, onClick = controlAction)
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        controlLabel,
                        color = Pose.primary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
        }
        // The preview caption sits under the row, padded to the same gutter as the row's contents.
        if (previewOffering != null) {
            Caption(previewOffering, modifier = Modifier.padding(horizontal = Pose.gutter))
            // With nothing filming here, offer a way to stop the camera.
            if (state.local == null) {
                GhostButton(
                    t("Stop this camera", "停止此相机"),
                    actions.stopThisCamera,
                    Modifier.fillMaxWidth()
                        .padding(horizontal = Pose.gutter)
                        .heightIn(min = 56.dp),
                )
            }
        }
    }
}

@Composable
private fun FilmingBand(
    local: Face.ThisCamera,
    pendingUploads: Long?,
    previewOffering: String?,
    actions: HomeActions,
    readings: State<HomeState>?,
) {
    // The filming band is a card holding three parts in order: a status line, a line of
    // indicators, and the stop pill with an optional caption.
    PoseCard(Modifier, Pose.recordDot, contentPadding = PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Exhaustive over Face.Local, so adding a new state forces a colour choice here.
            // Recording uses the record colour, transitional states use primary, failed or unknown
            // use warning, and ON uses success.
            val dot = when (local.state) {
                Face.Local.RECORDING -> Pose.recordDot
                Face.Local.STARTING, Face.Local.STOPPING, Face.Local.RECOVERING -> Pose.primary
                Face.Local.FAILED, Face.Local.UNKNOWN -> Pose.warning
                Face.Local.ON -> Pose.success
            }
            Box(Modifier.size(10.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(8.dp))
            Text(
                copy(local),
                color = Pose.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // Sound and upload indicators on one row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null sound hides the microphone indicator entirely. Any value other than ON is
            // shown as "No sound".
            when (local.sound) {
                null -> {}
                Face.LocalSound.ON -> {
                    Icon(Icons.Rounded.Mic, contentDescription = null, modifier = Modifier.size(16.dp), tint = Pose.textSecondary)
                    Text(t("Sound on", "有声音"), color = Pose.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
                else -> {
                    Icon(Icons.Rounded.MicOff, contentDescription = null, modifier = Modifier.size(16.dp), tint = Pose.textSecondary)
                    Text(t("No sound", "无声音"), color = Pose.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The upload caption shares this row, so when nothing is pending the row holds only
            // the sound indicator.
            UploadingCaption(pendingUploads, readings)
        }
        Spacer(Modifier.height(10.dp))
        // While filming, the stop pill is always present, whether or not a preview caption
        // follows.
        StopThisCameraPill(actions.stopThisCamera)
        if (previewOffering != null) Caption(previewOffering)
    }
}

/** A full-width stop control at the bottom of the filming band. */
@Composable
fun StopThisCameraPill(onStop: () -> Unit) {
    // The pill fills the width with a 64dp minimum height, and the whole clipped area is tappable.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 64.dp).clip(CircleShape)
            .background(Pose.recordDot)
            .clickable(role = Role.Button, onClick = onStop)
            .padding(horizontal = 24.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            t("Stop this camera", "停止此相机"),
            color = Pose.onRecord,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * The Icon and Text are emitted straight into the caller's layout without a wrapper, so they sit
 * side by side only because FilmingBand calls this inside its Row.
 */
@Composable
private fun UploadingCaption(pendingUploads: Long?, readings: State<HomeState>?) {
    // With [readings], the count is read live from the state; otherwise the passed value is shown.
    val pending = if (readings != null) readings.narrow { it.pendingUploads }.value else pendingUploads
    // Nothing is drawn when the count is null or zero. For example, a count of 3 shows the upload
    // icon and "3 uploading", with the pair supplying the value for the {pendingUploads}
    // placeholder.
    if (pending != null && pending > 0) {
        Icon(Icons.Rounded.CloudUpload, contentDescription = null, modifier = Modifier.size(16.dp), tint = Pose.textSecondary)
        Text(
            t("{pendingUploads} uploading", "{pendingUploads} 个上传中", "pendingUploads" to pending),
            color = Pose.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
