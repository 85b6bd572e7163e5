package video.pose.app.ui.album

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.ui.library.ReviewFolders
import video.pose.app.ui.media.MediaStarBadge
import video.pose.app.ui.media.LocalMediaReviews
import video.pose.app.ui.theme.Pose

/** Asks the embedder for a cover still of a clip; does nothing by default. */
internal val LocalWantCoverPoster = staticCompositionLocalOf<(ClipKey) -> Unit> { {} }

/** The newest visible (not hidden, not deleted, not audio) clip inside `folderId`'s
 * subtree, used as the folder cover. */
internal fun newestFolderClip(library: ReviewFolders, folderId: String, clips: List<Clip>): Clip? {
    val refs = library.view.refsUnder(folderId)
    // Clips without a start time rank as Long.MIN_VALUE, so they cover the folder only when no
    // visible clip has one; among equal times the earliest in clips wins, and no match gives null.
    return clips.asSequence()
        .filter { !it.hidden && it.deletedAtMs == null && !it.audio && library.ref(it) in refs }
        .maxByOrNull { it.startedWallEpochMs ?: Long.MIN_VALUE }
}

/** The cover still for [clip], or null when there is no clip. */
internal fun folderCover(clip: Clip?, frames: ClipFrames): (@Composable (Modifier) -> Unit)? {
    clip ?: return null
    return { modifier -> FolderCoverPicture(clip, frames, modifier) }
}

@Composable
private fun FolderCoverPicture(clip: Clip, frames: ClipFrames, modifier: Modifier) {
    val wantPoster = LocalWantCoverPoster.current
    // Keyed on the clip key and callback, so the embedder is asked again only when either changes,
    // not on each recomposition.
    LaunchedEffect(clip.key, wantPoster) { wantPoster(clip.key) }
    val picture = rememberClipPicture(clip, size = 160.dp)
    // Without a picture yet, the folder glyph stands in; favorites get a star badge.
    Box(modifier, contentAlignment = Alignment.Center) {
        if (picture != null) ClipPicture(picture, clip, frames, Modifier.fillMaxSize())
        else Icon(
            Icons.Rounded.Folder, contentDescription = null,
            modifier = Modifier.size(44.dp), tint = Pose.primary,
        )
        // The badge is drawn over either the picture or the folder glyph.
        if (LocalMediaReviews.current[clip.key]?.favorite == true)
            MediaStarBadge(Modifier.align(Alignment.TopStart).padding(3.dp))
    }
}
