package video.pose.app.ui.calls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import video.pose.app.AppGraph
import video.pose.app.album.ClipKey
import video.pose.app.album.MediaRef
import video.pose.app.album.WatchRoom
import video.pose.app.album.library.LibraryView
import video.pose.app.calls.CallSpan
import video.pose.app.calls.CallSpansStore
import video.pose.app.ui.album.CallClips
import video.pose.app.ui.album.CallRunEntry
import video.pose.app.ui.album.CallRunPicture
import video.pose.app.ui.album.CompareChoice
import video.pose.app.ui.album.CompareChoiceSection
import video.pose.app.ui.album.CompareMediaChooser
import video.pose.app.ui.album.CompareSource
import video.pose.app.ui.album.libraryRef
import video.pose.app.ui.library.WatchNavBinding
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseModalSheet

/** Run choices for the watch picker: only entries with a run id and a library reference are
 * listed; entries without video content are flagged. */
internal fun watchCallChoices(entries: List<CallRunEntry>): List<CompareChoice> =
    entries
        .mapNotNull { entry ->
            val id = entry.runId ?: return@mapNotNull null
            // An entry with a run id but no library reference is dropped rather than listed as
            // disabled.
            if (libraryRef(entry) == null) return@mapNotNull null
            // Only entries with video can be enabled, and only a missing video raises the warning.
            // An unreadable entry that has video is disabled without a warning.
            CompareChoice(
                source = CompareSource.Run(MediaRef.Run(CallClips.RIDER, entry.callId ?: return@mapNotNull null, id), CallClips.CAMERA),
                label = entry.title,
                detail = entry.status.orEmpty(),
                atMs = entry.ms,
                thumb = { CallRunPicture(entry, Modifier.fillMaxSize()) },
                enabled = entry.span.readable && entry.span.hasVideoContent,
                status = if (!entry.span.hasVideoContent) t("No video", "无视频") else null,
            )
        }

/** Counts the readable call recordings with video in [spans] that have a run id and are not
 * the [current] clip. */
internal fun otherCallRecordings(spans: List<CallSpan>, current: ClipKey): Int =
    spans.count { span ->
        span.readable && span.hasVideoContent &&
            !span.runId.isNullOrEmpty() &&
            CallClips.key(span) != current
    }

/** The same count read from the store's spans of [group]: 0 without a store or group, null
 * while the store has no spans for the group. */
internal fun otherCallRecordings(
    store: CallSpansStore?,
    group: String?,
    current: ClipKey,
): Int? {
    // Without a store or group the count is a known 0, not null, so compareHasOther does not fall
    // back to true for it.
    if (store == null || group == null) return 0
    // A group the store has no key for yet gives null ("unknown"), while an empty span list gives
    // a known 0.
    val spans = store.spans.value[group] ?: return null
    // With 0 other calls, compareHasOther(true, 1, 0, false) is false because the only review
    // angle is this clip's own. With null it would be true.
    return otherCallRecordings(spans, current)
}

/** Whether comparing has anything else to show: true when [listed], when the call count is
 * still unknown, or when the review angles (minus this clip's own) plus other calls reach one. */
internal fun compareHasOther(
    ownIsReviewAngle: Boolean,
    reviewAngles: Int,
    otherCalls: Int?,
    listed: Boolean,
): Boolean =
    listed || otherCalls == null ||
        (reviewAngles - if (ownIsReviewAngle) 1 else 0) + otherCalls >= 1

/** Picker for the video to present in a call, built on [CompareMediaChooser]. */
@Composable
fun CallWatchPicker(
    host: CallWatchHost,
    graph: AppGraph,
    deviceId: String?,
    channel: String?,
    channelView: LibraryView?,
    publicView: LibraryView,
    sections: List<CompareChoiceSection>,
    recentKeys: List<String>,
    refreshRuns: () -> Unit,
    onPick: (CompareSource) -> Unit,
    onBrowse: ((Boolean, String?) -> Unit)? = null,
    folderCount: ((Boolean, String?) -> Int)? = null,
    follow: WatchNavBinding? = null,
) {
    // These arguments bind by position, so they must keep to CompareMediaChooser's parameter
    // order. A reordering there shifts every value after it without a compile error when the types
    // still match.
    CompareMediaChooser(
        graph,
        deviceId,
        channel,
        channelView,
        publicView,
        sections,
        emptyList(),
        null,
        recentKeys,
        refreshRuns,
        { },
        { },
        { host.closeAll() },
        t("Present video", "展示视频"),
        host.refusal,
        true,
        // Picking clears any refusal shown in the sheet.
        { source ->
            host.refusal = null
            // The refusal is cleared before onPick runs, so a refusal that onPick sets again is
            // the one the sheet shows.
            onPick(source)
        },
        onBrowse,
        folderCount,
        follow,
    )
}
