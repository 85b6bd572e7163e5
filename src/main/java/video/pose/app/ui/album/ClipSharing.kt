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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumReadRefusal
import video.pose.app.album.AlbumShareItem
import video.pose.app.album.AlbumShareOffer
import video.pose.app.album.AlbumShareResult
import video.pose.app.album.Clip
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

/**
 * Native share flow behind the clip UI.
 *
 * One clip and the whole selection both run here: each clip yields a read
 * request, which is prepared into share items and combined into a single
 * chooser intent. At most one action runs at a time, and [cancel] stops the
 * running one.
 *
 * The chooser is only started when the action ticket captured at click time
 * is still current and commits the handoff. Failures collapse to a notice.
 */
class ClipSharing(
    private val context: Context,
    private val source: AlbumClips,
    private val scope: CoroutineScope,
    private val start: (Intent) -> Unit,
    private val actions: ClipActionScope = ClipActionScope(),
) {
    var busy by mutableStateOf(false)
        private set
    var notice by mutableStateOf<String?>(null)
        private set
    private var operation: Job? = null

    /**
     * With no action ever started this does nothing.
     */
    fun cancel() {
        operation?.cancel()
    }

    /**
     * The share flow for one clip.
     *
     * The action ticket and the read request are captured synchronously; only
     * preparation crosses a suspension boundary. The offer is closed once the
     * flow ends, whether the chooser started or not.
     *
     * [link] is an optional cloud-link resolver: its result (null = no link, or
     * the attempt timed out / failed) rides along as chooser text. It starts
     * before the share handle is prepared and is bounded by a timeout so it can
     * never hold the chooser back for long.
     */
    fun share(
        clip: Clip,
        cameraId: String,
        link: (suspend () -> String?)? = null,
        original: Boolean = false,
    ) {
        // One action at a time: a second tap while busy is ignored.
        if (busy) return
        val ticket = actions.capture()
        // Failing here starts nothing - no chooser, no handle.
        val request = source.captureOwnLocalRead(clip, cameraId)
        if (request == null) {
            notice = SHARE_VIDEO_UNAVAILABLE
            return
        }
        busy = true
        notice = SHARE_PREPARING
        operation = scope.launch {
            var offer: AlbumShareOffer? = null
            try {
                // A link past the latency budget simply shares without one.
                val cloud = link?.let {
                    // The link lookup starts before preparation so both run together; a timeout
                    // past 1500 ms or any non-cancellation failure yields null.
                    async<String?> {
                        try {
                            withTimeoutOrNull(1500L) { it() }
                        } catch (error: kotlinx.coroutines.CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            null
                        }
                    }
                }
                val result = if (original) {
                    source.prepareOwnLocalOriginal(request)
                } else {
                    source.prepareOwnLocalShare(request)
                }
                offer = (result as? AlbumShareResult.Ready)?.offer
                // A stale ticket ends quietly: the offer is released and no notice replaces what
                // the newer action shows.
                if (!ticket.current()) {
                    offer?.close()
                    busy = false
                    return@launch
                }
                val preparedOffer = offer
                if (preparedOffer == null || preparedOffer.items.isEmpty()) {
                    notice = albumReadNotice(result, CANNOT_SHARE)
                    offer?.close()
                    busy = false
                    return@launch
                }
                // The link is awaited only once a non-empty offer is ready.
                val extra = cloud?.await()
                // The chooser starts only if the offer is still current and the ticket commits its
                // handoff; a stale ticket or offer ends in CANNOT_SHARE instead.
                if (preparedOffer.current() && ticket.commit { preparedOffer.handoff() }) {
                    start(shareChooser(context, preparedOffer.items, extra))
                    notice = null
                } else {
                    notice = CANNOT_SHARE
                }
                // The offer is closed whether or not the chooser started, matching every other
                // exit path.
                preparedOffer.close()
                busy = false
            } catch (error: CancellationException) {
                offer?.close()
                busy = false
                throw error
            } catch (error: Exception) {
                // Only a still-current action may report its failure, so a stale one cannot
                // overwrite a newer notice.
                if (ticket.current()) notice = exportFailure(error, CANNOT_SHARE)
                offer?.close()
                busy = false
            } catch (error: Throwable) {
                offer?.close()
                busy = false
                throw error
            }
        }
    }

    fun share(clips: List<Clip>, original: Boolean = false) {
        if (busy) return
        val ticket = actions.capture()
        // Read requests are captured synchronously, before anything suspends.
        val captured = captureOwnLocalBatch(source, clips)
        busy = true
        notice = SHARE_PREPARING
        operation = scope.launch {
            var batch: ClipOwnLocalBatch? = null
            try {
                batch = prepareOwnLocalBatch(captured.requests, captured.skipped) { request, skipped ->
                    if (!ticket.current()) {
                        // The ticket went stale before this item: start nothing.
                        AlbumShareResult.Unavailable
                    } else if (original) {
                        source.prepareOwnLocalOriginal(request, skipped)
                    } else {
                        source.prepareOwnLocalShare(request, skipped)
                    }
                }
                // A stale ticket leaves no notice; finally still closes the batch and clears busy.
                if (!ticket.current()) {
                    return@launch
                }
                // Admission commits under the ticket; only admitted items reach the chooser.
                val admission = admitOwnLocalBatch(batch) { admission -> ticket.commit(admission) }
                val items = admission.admitted.flatMap { it.items }
                if (items.isEmpty()) {
                    notice = SHARE_NOTHING
                } else {
                    start(shareChooser(context, items))
                    notice = sharePreparedNotice(
                        admission.admitted.size,
                        batch.skipped + admission.skipped.size,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (ticket.current()) {
                    notice = CANNOT_SHARE
                }
            } finally {
                // Closing runs on every exit, including after the chooser has started with
                // admitted items.
                batch?.close()
                busy = false
            }
        }
    }

    fun clearNotice() {
        notice = null
    }
}
