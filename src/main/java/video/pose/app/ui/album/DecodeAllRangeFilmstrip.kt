package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Build the all-range filmstrip for [stripLengths] from the current strip request, with no window. The result is
 * only stored while the same request is still current, so a swapped file set re-decodes instead of showing a stale strip.
 */
internal suspend fun decodeAllRangeFilmstrip(
    stripLengths: List<Long>?,
    strips: ClipFilmstrips,
    stripRequest: MutableState<StripRequest?>,
    audio: Boolean,
    allowStrip: State<() -> Boolean>, strip: MutableState<ImageBitmap?>,
) {
    // Without a current request there is nothing to decode.
    val r = stripRequest.value ?: return
    if (audio) return // audio-only: no filmstrip
    val lengths = stripLengths ?: return
    // shouldContinue reads allowStrip on every call, so a newer lambda placed in the state still
    // applies mid-decode.
    val img = strips.strip(
        r.files,
        lengths,
        r.durationMs,
        r.cameraId,
        shouldContinue = { allowStrip.value.invoke() },
    )
    // The check is by identity, so an equal but newly created request still counts as a
    // replacement.
    if (img != null && stripRequest.value === r) strip.value =
        img.asImageBitmap() // only if the request is still the current one
}
