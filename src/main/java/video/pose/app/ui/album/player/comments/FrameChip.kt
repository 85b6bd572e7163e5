package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.album.ClipFrame
import video.pose.app.ui.theme.Pose

/**
 * Map a moment position to a sprite cell, clamped so an out-of-range
 * position can never index past the sheet (or below it).
 */
internal fun chipCell(ms: Long, durationMs: Long, cells: Int): Int =
    if (cells <= 0 || durationMs <= 0) 0
    else (ms.coerceIn(0, durationMs) * cells / durationMs).toInt().coerceIn(0, cells - 1)

/**
 * The page's frame source: the sprite cut into chip-sized thumbnails,
 * backed by [cache].
 */
@Composable
internal fun rememberSpriteCommentFrames(
    sprite: ImageBitmap?,
    cameraId: String?,
    durationMs: Long,
    cells: Int,
    frame: ClipFrame?,
    msOf: (ThreadMoment) -> Long,
    cache: FrameChipCache<ImageBitmap> = remember { FrameChipCache() },
): CommentFrames {
    // A changed frame invalidates this camera's cached thumbnails.
    LaunchedEffect(cache, cameraId, frame) {
        // With no camera there is nothing keyed to invalidate, so the effect does nothing.
        if (cameraId != null) cache.invalidate(cameraId, frame)
    }
    // A replaced sprite starts this page's chips fresh.
    LaunchedEffect(cache, cameraId, sprite) {
        // Identity, not content, marks the sprite: a new bitmap instance with identical pixels
        // still counts as a replacement.
        if (cameraId != null && sprite != null) cache.retainSprite(cameraId, System.identityHashCode(sprite))
    }
    // The remembered frames object calls the latest msOf through this state, so a new lambda each
    // recomposition does not rebuild it or drop its work.
    val resolve by rememberUpdatedState(msOf)
    // Any change in sprite, camera, duration, cell count, frame or cache builds a fresh source;
    // msOf is deliberately not a key.
    return remember(sprite, cameraId, durationMs, cells, frame, cache) {
        SpriteCommentFrames(sprite, cameraId, durationMs, cells, frame, { resolve(it) }, cache)
    }
}

/**
 * The on-screen rule: a chip is shown only when it has a picture or a
 * label to present.
 */
internal fun chipVisible(hasPicture: Boolean, label: String?): Boolean =
    hasPicture || label != null

/**
 * The page's commenting source. While the per-clip thread is mounted, its
 * frames come first and the page-wide filmstrip stands behind them;
 * otherwise the filmstrip alone is used.
 */
@Composable
internal fun rememberPageCommentFrames(
    threadsMounted: Boolean,
    thread: CommentFrames?,
    filmstrip: CommentFrames,
): CommentFrames =
    if (threadsMounted) {
        // Mounted threads require a thread source; a null one throws IllegalArgumentException here
        // rather than silently using the filmstrip alone.
        remember(thread, filmstrip) { FallbackCommentFrames(requireNotNull(thread), filmstrip) }
    } else filmstrip

/**
 * A ready frame wins, primary first; otherwise the result is pending while
 * either side is still loading, and unavailable once neither is.
 */
internal fun chainFrames(primary: ThreadFrame, fallback: ThreadFrame): ThreadFrame = when {
    // Order matters: a ready primary beats a ready fallback, and either Ready beats any Pending.
    primary is ThreadFrame.Ready -> primary
    fallback is ThreadFrame.Ready -> fallback
    primary is ThreadFrame.Pending || fallback is ThreadFrame.Pending -> ThreadFrame.Pending
    else -> ThreadFrame.Unavailable
}

/**
 * The chip-sized picture for [moment], or null while there is no moment or
 * no ready frame.
 */
@Composable
internal fun rememberChipPicture(
    frames: CommentFrames,
    key: VideoKey,
    moment: ThreadMoment?,
): ImageBitmap? {
    // Without a moment, nothing is requested or remembered.
    val moment = moment ?: return null
    val frame = remember(frames, key, moment) { frames.chips(key, moment, FrameSize.CHIP) }
    // Seeding with the frame's current value lets an already-ready thumbnail appear on the first
    // composition instead of passing through Pending.
    val initial = remember(frame) {
        (frame as? ChainedFrames)?.current
            ?: (frame as? StateFlow<ThreadFrame>)?.value
            ?: ThreadFrame.Pending
    }
    // Pending and Unavailable both yield null, so the chip shows only its label until a frame is
    // ready.
    return (frame.collectAsState(initial).value as? ThreadFrame.Ready)?.bitmap
}

/**
 * The moment chip: a labelled, tap-to-seek address. [picture] is the frame
 * preview when one is available; the gold [label] is the moment's own text.
 * Both are optional; with neither, nothing is shown.
 *
 * With a seek handler the chip is clickable and activatable by
 * accessibility services; without one it is announced as disabled.
 *
 * @param spoken the accessible name of the chip.
 */
@Composable
internal fun FrameChip(
    picture: ImageBitmap?,
    label: String?,
    spoken: String,
    onSeek: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Nothing, not even the touch area, is laid out for an empty chip.
    if (!chipVisible(picture != null, label)) return

    val tap = if (onSeek != null) Modifier.clickable(onClick = onSeek) else Modifier
    // The hit area is a floor, not a fixed size: a long moment name grows
    // the chip horizontally.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .widthIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .then(tap)
            // A single accessibility node, announced as a button and
            // activatable only when it can seek.
            .clearAndSetSemantics {
                // Clearing the children's semantics means the label Text is not read separately;
                // spoken is the chip's only accessible name.
                contentDescription = spoken
                role = Role.Button
                // Returning true reports the accessibility action as handled.
                if (onSeek != null) onClick {
                    onSeek()
                    true
                } else disabled()
            },
        contentAlignment = Alignment.Center,
    ) {
        // The Box carries the 48dp touch floor; this gold pill stays only as large as its content,
        // centred inside it.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Pose.goldTint)
                .border(1.5.dp, Pose.goldEdge, RoundedCornerShape(8.dp))
                .padding(3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (picture != null) ChipPicture(picture)
            if (label != null) Text(
                text = label,
                // Keeps the text clear of the tinted border on the end side.
                modifier = Modifier.padding(end = 5.dp),
                color = Pose.goldInk,
                style = MaterialTheme.typography.labelLarge,
                // A single line that is clipped rather than wrapped.
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * No content description: the chip's cleared semantics already announce it through spoken.
 */
@Composable
private fun ChipPicture(picture: ImageBitmap) {
    Image(
        bitmap = picture,
        contentDescription = null,
        modifier = Modifier
            // A fixed 16:9 well, so thumbnails of mixed formats line up.
            .size(width = 48.dp, height = 27.dp)
            .clip(RoundedCornerShape(5.dp)),
        contentScale = ContentScale.Crop,
    )
}
