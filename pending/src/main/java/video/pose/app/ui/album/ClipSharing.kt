package video.pose.app.ui.album

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumReadRefusal
import video.pose.app.album.AlbumShareItem
import video.pose.app.album.AlbumShareResult
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

val SHARE_CLIP get() = t("Share clip", "分享片段")

val CANNOT_SHARE get() = t("Sharing is unavailable for now.", "暂时无法分享")

val SHARE_VIDEO_UNAVAILABLE get() = t("This video is unavailable for now.", "视频暂不可用")

val SHARE_PREPARING get() = t("Preparing…", "准备中")

val SHARE_NOTHING get() = t("No videos to share.", "没有可分享的视频。")

internal fun sharePreparedNotice(
    ready: Int,
    skipped: Int,
): String =
    t(
        "Prepared {ready}, skipped {skipped}.",
        "已准备 {ready} 个，跳过 {skipped} 个。",
        "ready" to ready,
        "skipped" to skipped,
    )

/**
 * Remembers a [ClipSharing] for [source]. It is rebuilt when its inputs or the
 * lifetime's revision change, and cancelled when it leaves the composition.
 *
 * @param start launches the chooser; without one the context starts it.
 * @param actions the lifetime to share under; without one a fresh one is kept per [source].
 */
@Composable
internal fun rememberClipSharing(
    source: AlbumClips,
    start: ((Intent) -> Unit)?,
    actions: ClipActionScope? = null,
): ClipSharing {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifetime = actions ?: remember(source) { ClipActionScope() }
    // The lifetime is retired when it leaves the composition or is replaced, including one passed
    // in as actions.
    DisposableEffect(lifetime) { onDispose { lifetime.retire() } }
    // The revision is a key below, so a new revision builds a fresh ClipSharing and cancels the
    // old one.
    val revision = lifetime.revision()

    val sharing =
        remember(source, start, context, scope, lifetime, revision) {
            ClipSharing(context, source, scope, start ?: context::startActivity, lifetime)
        }
    DisposableEffect(sharing) { onDispose { sharing.cancel() } }
    return sharing
}

/** Copy for a camera file read that did not happen, whatever asked for it. */
internal fun albumReadNotice(
    result: AlbumShareResult,
    unavailable: String,
    noSpace: String = t("Not enough free space.", "存储空间不足"),
): String =
    when ((result as? AlbumShareResult.Refused)?.reason) {
        AlbumReadRefusal.BUSY -> t("Not while the camera is in use", "录像时不可用")
        AlbumReadRefusal.NO_SPACE -> noSpace
        else -> unavailable
    }

internal fun shareChooser(
    context: Context,
    items: List<AlbumShareItem>,
    text: String? = null,
): Intent {
    // An empty list is refused here, because uris.first() needs at least one item.
    require(items.isNotEmpty())
    val uris = items.map { it.uri }
    val clip =
        ClipData.newUri(context.contentResolver, SHARE_CLIP, uris.first()).apply {
            // The ClipData carries every URI so that the read grant below covers all of them, not
            // only the stream extras.
            uris.drop(1).forEach { addItem(ClipData.Item(it)) }
        }
    val intent =
        Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).apply {
            type = "video/mp4"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = clip
            if (uris.size == 1) {
                putExtra(Intent.EXTRA_STREAM, uris.first())
            } else {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
            if (text != null) putExtra(Intent.EXTRA_TEXT, text)
        }
    return Intent.createChooser(intent, SHARE_CLIP)
}

/**
 * The index is zero-based and shown from one. For "Beach", index 0 of 3 gives "Beach (1).mp4",
 * while a count of 1 gives "Beach.mp4".
 */
internal fun shareDisplayName(
    title: String,
    index: Int,
    count: Int,
): String = if (count <= 1) "$title.mp4" else "$title (${index + 1}).mp4"

/** Shows [text] as a pill over the video; shows nothing when it is null. */
@Composable
internal fun ShareNotice(
    text: String?,
    modifier: Modifier = Modifier,
) {
    text ?: return
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = Pose.onVideo,
        modifier =
            modifier
                .clip(CircleShape)
                .background(Pose.videoChip)
                .border(1.5.dp, Pose.videoChipEdge, CircleShape)
                .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}
