package video.pose.app.ui.album

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.EmptyClipReviews
import video.pose.app.album.EmptyRunMarks
import video.pose.app.album.EmptyRunVoiceovers
import video.pose.app.album.imports.ImportJobStatus
import video.pose.app.ui.media.MediaUploadFab
import video.pose.app.ui.runClipImportAction
import video.pose.app.ui.theme.Pose

/**
 * The album's own clips on the Media tab ([source]: kept takes, imports under way and their outcome), a [ClipRow]
 * each with its tile badges. A tap retries or resumes a stopped import, else opens the clip's angle that [clipTap]
 * names through [onOpen]; a long press offers to move the clip to the recycle bin ([AlbumClips.hide]). Upload picks
 * videos on the phone and imports them ([rememberFolderImportPicker]).
 */
@Composable
fun AlbumClipList(graph: AppGraph, source: AlbumClips, onOpen: (Clip, String) -> Unit) {
    val scope = rememberCoroutineScope()
    val parts = graph.albumParts
    val clips by source.clips.collectAsStateWithLifecycle()
    val marks by (parts?.marks ?: EmptyRunMarks).marks.collectAsStateWithLifecycle()
    val voiceovers by (parts?.voiceovers ?: EmptyRunVoiceovers).voiceovers.collectAsStateWithLifecycle()
    val reviews by (parts?.reviews ?: EmptyClipReviews).reviews.collectAsStateWithLifecycle()
    val trims by graph.clipTrims().runTrims.collectAsStateWithLifecycle()
    val upload = rememberFolderImportPicker(graph, scope, LocalContext.current, null)
    var binning by remember { mutableStateOf<ClipKey?>(null) }
    // Hidden clips are in the recycle bin.
    val shown = clips.filterNot { it.hidden }
    val badges = tileBadgeCountsByClip(shown, marks, voiceovers, graph.existingMount()?.deviceId.orEmpty())
    // At most half a screen, scrolled, so the rider's album below keeps its place.
    Column(Modifier.fillMaxWidth().heightIn(max = (LocalConfiguration.current.screenHeightDp / 2).dp)) {
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) { shown.forEach { clip ->
            ClipRow(
                clip, trainingRow(clip, reviews[clip.key], trims[clip.key]?.let { it.toMs - it.fromMs }),
                onOpen = {
                    val importing = clip.importing
                    if (importing != null && importTap(clip)) scope.launch {
                        runClipImportAction(
                            if (importing.status == ImportJobStatus.PAUSED) ClipImportAction.RESUME else ClipImportAction.RETRY,
                            graph, importing,
                        )
                    } else (clipTap(clip) as? ClipTap.Open)?.let { onOpen(clip, it.cameraId) }
                },
                onOpenAt = null,
                onLongPress = { binning = clip.key },
                speeds = source.transferSpeeds,
            )
            TileBadgeRow(badges[clip.key] ?: TileBadgeCounts.None, null, Modifier.padding(start = Pose.gutter + RowThumbWidth))
        } }
        MediaUploadFab({ upload("") }, Modifier.align(Alignment.End))
    }
    binning?.let { key ->
        DeleteForEveryoneDialog(DELETE_FOR_EVERYONE_DETAIL, onConfirm = { source.hide(key); binning = null }, onDismiss = { binning = null })
    }
}
