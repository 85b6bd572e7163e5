/*
 * Compose previews of the album screens, each wrapping one composable in PoseTheme on a Pixel 7
 * device with a background. The rider previews change the sample item list, the variant count or
 * the selected camera id. The camera and hidden previews pass one sample item or an empty list.
 * The last one shows the playback bar by itself.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import video.pose.app.ui.theme.PoseTheme

/**
 * Renders the whole AlbumRoute instead of a content composable, so no sample items are passed
 * here.
 */
@Preview(showBackground = true, device = "id:pixel_7", name = "Rider album")
@Composable
private fun RiderAlbumPreview() = PoseTheme { AlbumRoute() }

/**
 * variantCount is a Long, so the literal needs the L suffix.
 */
@Preview(showBackground = true, device = "id:pixel_7", name = "Rider multiple video variants")
@Composable
private fun RiderVariantsPreview() = PoseTheme { RiderAlbumPreviewContent(items = albumPreviewItems(), variantCount = 3L) }

/**
 * The twoCameras flag asks the sample builder for items from two cameras, giving the camera filter
 * more than one choice.
 */
@Preview(showBackground = true, device = "id:pixel_7", name = "Rider many camera filter")
@Composable
private fun RiderTwoCamerasPreview() = PoseTheme { RiderAlbumPreviewContent(items = albumPreviewItems(twoCameras = true)) }

@Preview(showBackground = true, device = "id:pixel_7", name = "Rider camera filter")
@Composable
private fun RiderFilteredPreview() = PoseTheme { RiderAlbumPreviewContent(items = albumPreviewItems(), selectedCameraId = "front") }

/**
 * An empty item list previews the rider album with nothing to show.
 */
@Preview(showBackground = true, device = "id:pixel_7", name = "Rider empty camera")
@Composable
private fun RiderEmptyPreview() = PoseTheme { RiderAlbumPreviewContent(items = emptyList()) }

@Preview(showBackground = true, device = "id:pixel_7", name = "Sony camera album")
@Composable
private fun CameraAlbumPreview() = PoseTheme { CameraAlbumPreviewContent(items = listOf(sonyRecordingPreviewItem())) }

@Preview(showBackground = true, device = "id:pixel_7", name = "Empty camera")
@Composable
private fun CameraEmptyPreview() = PoseTheme { CameraAlbumPreviewContent(items = emptyList()) }

@Preview(showBackground = true, device = "id:pixel_7", name = "Hidden album item")
@Composable
private fun HiddenPreview() = PoseTheme { HiddenAlbumPreviewContent(items = listOf(PreviewRunTakeItem(hidden = true))) }

/**
 * Every callback is an empty lambda, so play, restart, seek and frame taps do nothing in the
 * preview.
 */
@Preview(showBackground = true, device = "id:pixel_7", name = "Playback bar")
@Composable
private fun PlaybackBarPreview() = PoseTheme { AlbumPlaybackBarSlot(detail = MediaDetailState(item = PreviewRunTakeItem()), active = true, onPlayPause = {}, onRestart = {}, onSeek = {}, onFrame = {}, modifier = Modifier) }
