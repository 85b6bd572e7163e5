/*
 * Builds the player source for replaying a clip: a file becomes a file URI and goes to the URI
 * variant, which plays the custom stream scheme as DASH and anything else as progressive media.
 * The identity goes along either way, as a query parameter or into the extractor wrapper.
 */
package video.pose.app.ui.album

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mp4.Mp4Extractor
import java.io.File
import video.pose.app.media.stream.PoseStreams

fun reviewMediaSource(
    context: Context,
    file: File,
    identity: String,
): MediaSource = reviewMediaSource(context, Uri.fromFile(file), identity)

/** Pose streams are played as DASH with the identity as the "rep" parameter; anything else as MP4. */
fun reviewMediaSource(
    context: Context,
    uri: Uri,
    identity: String,
): MediaSource {
    if (uri.scheme == "posestream") {
        // The parameter is appended, not replaced, so any existing "rep" stays in the URI.
        val item = MediaItem.fromUri(uri.buildUpon().appendQueryParameter("rep", identity).build())
        return DashMediaSource.Factory(PoseStreams.dataSourceFactory(context))
            .createMediaSource(item)
    }
    // The factory offers only one extractor, a new wrapped MP4 one per call, so no other container
    // format is tried.
    return ProgressiveMediaSource
        .Factory(
            DefaultDataSource.Factory(context),
            ExtractorsFactory { arrayOf<Extractor>(ReviewExtractor(Mp4Extractor(), identity)) },
        ).createMediaSource(MediaItem.fromUri(uri))
}
