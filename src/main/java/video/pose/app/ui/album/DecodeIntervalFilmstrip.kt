package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Filmstrip for just [appliedBand] (its own [FilmstripWindow] key, so a changed range re-decodes). The result is stored
 * together with the band, and only while the same strip request is still current.
 */
internal suspend fun decodeIntervalFilmstrip(
    stripLengths: List<Long>?, appliedBand: LongRange?,
    strips: ClipFilmstrips, stripRequest: MutableState<StripRequest?>, audio: Boolean,
    allowStrip: State<() -> Boolean>, intervalStrip: MutableState<Pair<LongRange, ImageBitmap>?>,
) {
    val r = stripRequest.value ?: return
    if (audio) return
    val lengths = stripLengths ?: return
    // Without an applied band there is no interval strip.
    val band = appliedBand ?: return
    // The window key holds both ends, e.g. band 2000..5000 gives "run-2000-5000", so any change to
    // either end re-decodes.
    val img = strips.strip(
        r.files,
        lengths,
        r.durationMs,
        r.cameraId,
        window = FilmstripWindow(band.first, band.last, "run-${band.first}-${band.last}"),
        shouldContinue = { allowStrip.value.invoke() },
    )
    // Stored with its band, so a reader can tell which range the image covers; the identity check
    // drops strips for replaced requests.
    if (img != null && stripRequest.value === r) intervalStrip.value =
        band to img.asImageBitmap()
}
