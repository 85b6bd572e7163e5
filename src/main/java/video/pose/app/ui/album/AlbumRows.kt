/*
 * Draws the album list's day headers and its two kinds of row: a rider's run, which gathers one or
 * more camera contributions, and a single camera recording. Both rows share one layout: a 56 dp
 * poster placeholder, a weighted text column and a MoreMark toggle, followed by indented sentences
 * from RowSentence and, when expanded, the hide controls in RowActions. The rows hold no state.
 * The caller supplies the item, the time zone, a camera-name lookup, the expanded and hidden flags
 * and callbacks, and the rows only report taps back. All wording comes from AlbumCopy or from t,
 * which takes an English and a Chinese text.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.time.ZoneId

import video.pose.app.ui.GhostButton
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.core.album.AlbumPairing
import video.pose.core.album.CameraRecordingItem
import video.pose.core.album.RecordedVideo
import video.pose.core.album.RecordingPlace
import video.pose.core.album.RecordingUpload
import video.pose.core.album.RiderRunDisplay
import video.pose.core.album.RiderRunItem
import video.pose.core.album.RiderRunState
import video.pose.core.album.AlbumDayLabel

/**
 * Marks the label as a heading so accessibility services can jump from day to day. The 36 dp
 * minimum height, with the text centred vertically, keeps headers the same height whatever the
 * font size.
 */
@Composable
fun AlbumDayHeader(label: AlbumDayLabel, modifier: Modifier = Modifier) {
    Text(
        AlbumCopy.day(label),
        modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .wrapContentHeight(Alignment.CenterVertically)
            .semantics { heading() },
        color = Pose.textSecondary,
        style = MaterialTheme.typography.titleSmall
    )
}

/**
 * When live is true it wins over playable. For example, live = true with playable = false still
 * shows the camera icon, tinted with the record colour and framed in the record-dot border. With
 * live = false and playable = false, the crossed-out icon appears in the disabled colour.
 */
@Composable
fun PosterPlaceholder(live: Boolean, playable: Boolean) {
    Box(
        Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Pose.surface)
            .border(
                1.dp,
                if (live) Pose.recordDot else Pose.surfaceBorder,
                RoundedCornerShape(8.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        // Decorative only, so it has no content description; the row text carries the meaning.
        Icon(
            if (playable || live) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff,
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = when {
                live -> Pose.recordDot
                playable -> Pose.textSecondary
                else -> Pose.textDisabled
            }
        )
    }
}

/**
 * The row has two tap modes. With exactly one contribution, the whole row opens that camera. With
 * several, each camera line is its own 48 dp button, and the row itself does nothing on tap. Under
 * the row, one lead sentence appears at most: camerasNotShown when the camera list is incomplete,
 * or CHOOSE_CAMERA when it is complete and there are several cameras. The two conditions exclude
 * each other.
 */
@Composable
fun RiderRunRow(
    item: RiderRunItem,
    zone: ZoneId,
    name: (String) -> String,
    expanded: Boolean,
    hidden: Boolean,
    onOpen: (String) -> Unit,
    onMore: () -> Unit,
    onHide: () -> Unit,
    onUnhide: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A non-null value switches the row into single-camera mode for every branch below.
    val only = item.onlyContribution
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = Pose.rowThumb)
                .clip(RoundedCornerShape(12.dp))
                .then(
                    if (only != null) {
                        // Only added in single-camera mode; otherwise Modifier stands alone and
                        // the Row gets no click handler.
                        Modifier.clickable(role = Role.Button) {
                            onOpen(only.cameraId)
                        }
                    } else {
                        Modifier
                    }
                )
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The poster looks live if any contribution is recording, and playable if any
            // contribution allows replay, so one ready camera is enough to show the camera icon.
            PosterPlaceholder(
                live = item.contributions.any { it.state.display == RiderRunDisplay.RECORDING },
                playable = item.contributions.any { it.state.replayAllowed }
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    AlbumCopy.time(item.date, null, zone),
                    color = Pose.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1
                )
                // The camera count is shown only when the contributions listed are not all the
                // cameras of the run.
                if (!item.camerasComplete) {
                    Text(
                        AlbumCopy.cameraCount(item.cameraCount),
                        color = Pose.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1
                    )
                }
                // Each line reads "camera name · state line", coloured by stateColor from that
                // contribution's display state.
                item.contributions.forEach { contribution ->
                    val line = name(contribution.cameraId) + " · " + AlbumCopy.line(contribution.state)
                    // In single-camera mode the line is plain text in the smaller style, because
                    // the whole row already handles the tap.
                    if (only != null) {
                        Text(
                            line,
                            color = stateColor(contribution.state),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    } else {
                        // With several cameras each line opens its own camera.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .widthIn(min = 48.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable(role = Role.Button) {
                                    // Opens the tapped line's camera rather than a shared one.
                                    onOpen(contribution.cameraId)
                                },
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                line,
                                color = stateColor(contribution.state),
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
            MoreMark(expanded, onMore)
        }
        (listOfNotNull(
            if (!item.camerasComplete) AlbumCopy.camerasNotShown(item.cameraCount) else null,
            if (only == null && item.camerasComplete) AlbumCopy.CHOOSE_CAMERA else null
        ) + item.contributions.flatMap { contribution ->
            listOfNotNull(
                AlbumCopy.detail(contribution.state),
                AlbumCopy.lastChecked(contribution.state)
            ) + if (contribution.state.access != AlbumPairing.UNPAIRED)
                // Notices are skipped for contributions whose access is UNPAIRED. The detail,
                // last-checked and notice sentences from all contributions are then deduplicated
                // among themselves, keeping the first occurrence. Two cameras with the same detail
                // therefore produce one sentence.
                contribution.state.notices.map { AlbumCopy.notice(it) } else emptyList()
        }.distinct()).forEach { RowSentence(it) }
        // The actions appear only while the caller keeps this row expanded; MoreMark just reports
        // the tap through onMore.
        if (expanded) RowActions(hidden, item.hideAllowed, onHide, onUnhide)
    }
}

/**
 * The row carries a single recording state, so the whole row always opens through onOpen, and at
 * most one detail sentence follows it.
 */
@Composable
fun CameraRecordingRow(
    item: CameraRecordingItem,
    zone: ZoneId,
    name: (String) -> String,
    expanded: Boolean,
    hidden: Boolean,
    onOpen: () -> Unit,
    onMore: () -> Unit,
    onHide: () -> Unit,
    onUnhide: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Live means the state's place is RECORDING; it drives both the poster and the storage-line
    // colour.
    val live = item.state.place == RecordingPlace.RECORDING
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = Pose.rowThumb)
                .clip(RoundedCornerShape(12.dp))
                .clickable(role = Role.Button, onClick = onOpen)
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The poster counts as playable only when opening is allowed and the video is a
            // SEALED_PART; any other video value shows the crossed-out icon.
            PosterPlaceholder(
                live = live,
                playable = item.state.openAllowed && item.state.video == RecordedVideo.SEALED_PART
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Unlike the rider row, which passes null, this row passes the recording's
                // duration to the time text.
                Text(
                    AlbumCopy.time(item.date, item.duration, zone),
                    color = Pose.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1
                )
                Text(
                    AlbumCopy.participants(item, name),
                    color = Pose.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Joins the place and audio texts with " · " and drops whichever is null. If both
                // are null, the Text is still laid out with an empty string.
                val storage = listOfNotNull(
                    AlbumCopy.place(item.state),
                    AlbumCopy.audio(item.state)
                ).joinToString(" · ")
                Text(
                    storage,
                    color = when {
                        // Colour priority runs from live (record colour) to warning, when internet
                        // is needed or the upload needs attention, to secondary. A live recording
                        // that also needs internet is therefore drawn in the record colour.
                        live -> Pose.recordDot
                        item.state.needsInternet || item.state.upload == RecordingUpload.NEEDS_ATTENTION -> Pose.warning
                        else -> Pose.textSecondary
                    },
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2
                )
            }
            MoreMark(expanded, onMore)
        }
        // Shown only when AlbumCopy.detail returns a sentence for this state.
        AlbumCopy.detail(item.state)?.let { RowSentence(it) }
        if (expanded) RowActions(hidden, item.hideAllowed, onHide, onUnhide)
    }
}

/**
 * The 72 dp start padding lines the sentence up with the text column: 4 dp row padding + 56 dp
 * poster + 12 dp spacer = 72 dp.
 */
@Composable
private fun RowSentence(text: String) {
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .padding(start = 72.dp, end = 8.dp, bottom = 6.dp),
        color = Pose.textSecondary,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * A 48 dp circular touch target. The same onMore callback both opens and closes, so the caller has
 * to flip expanded itself. Only the spoken description and the tint change with that state.
 */
@Composable
private fun MoreMark(expanded: Boolean, onMore: () -> Unit) {
    Box(
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(
                role = Role.Button,
                onClick = onMore
            )
            .semantics {
                // The icon has no description of its own, so this semantics text is what
                // accessibility services read for the button.
                contentDescription = if (expanded) t("Close actions", "关闭操作")
                else t("More actions", "更多操作")
            },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Rounded.MoreVert,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (expanded) Pose.primary else Pose.textSecondary
        )
    }
}

/**
 * Uses the same 72 dp indent as RowSentence. The branches are checked in order: hidden first, then
 * hideAllowed. A hidden row therefore always offers Unhide, even when hideAllowed is false.
 */
@Composable
private fun RowActions(hidden: Boolean, hideAllowed: Boolean, onHide: () -> Unit, onUnhide: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 72.dp, end = 8.dp, bottom = 10.dp)
    ) {
        when {
            hidden -> {
                Text(
                    AlbumCopy.HIDDEN,
                    color = Pose.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                // The button is held to at least Pose.buttonHeight so it stays a usable tap
                // target.
                GhostButton(AlbumCopy.UNHIDE, onClick = onUnhide, modifier = Modifier.heightIn(min = Pose.buttonHeight))
            }
            hideAllowed -> {
                GhostButton(AlbumCopy.HIDE, onClick = onHide, modifier = Modifier.heightIn(min = Pose.buttonHeight))
                Spacer(Modifier.height(6.dp))
                // The {HIDDEN_RECORDINGS} placeholder in both language texts is filled with
                // AlbumCopy.HIDDEN_RECORDINGS through the named pair passed to t.
                Text(
                    t(
                        "Video and uploads are unchanged. You can bring it back under “{HIDDEN_RECORDINGS}”.",
                        "视频和上传不受影响。可以在“{HIDDEN_RECORDINGS}”下恢复。",
                        "HIDDEN_RECORDINGS" to AlbumCopy.HIDDEN_RECORDINGS
                    ),
                    color = Pose.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            else -> Text(
                AlbumCopy.CANNOT_HIDE,
                color = Pose.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Groups display states into colours: success for playable results, record colour while recording,
 * warning for results that are partial, unverified, unavailable, expired or unconfirmed, and
 * disabled for unpaired, not recorded or offline. Any other display value falls through to the
 * secondary text colour.
 */
@Composable
private fun stateColor(state: RiderRunState): Color = when (state.display) {
    RiderRunDisplay.READY, RiderRunDisplay.PLAYBACK_SHORTENED -> Pose.success
    RiderRunDisplay.RECORDING -> Pose.recordDot
    RiderRunDisplay.PARTIALLY_AVAILABLE, RiderRunDisplay.TIMING_NOT_VERIFIED,
    RiderRunDisplay.NO_SAFE_INTERVAL, RiderRunDisplay.UNAVAILABLE,
    RiderRunDisplay.EXPIRED, RiderRunDisplay.OUTCOME_UNCONFIRMED -> Pose.warning
    RiderRunDisplay.CAMERA_UNPAIRED, RiderRunDisplay.NOT_RECORDED,
    RiderRunDisplay.OFFLINE_LAST_CHECKED -> Pose.textDisabled
    else -> Pose.textSecondary
}
