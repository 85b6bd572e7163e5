/*
 * Holds preview composables for the album screens and the playback bar. Each album preview builds
 * a screen state with AlbumFixtures.screen, choosing the tab and optionally the library, detected
 * list, camera filter, safety or hidden set. It passes that state with a default AlbumActions to
 * AlbumScreen. Two previews also set playingRunKey from the built state, so a take shows as
 * playing.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.ui.Caption
import video.pose.app.ui.theme.Pose
import video.pose.core.album.AlbumCameraFilter
import video.pose.core.album.AlbumHidden
import video.pose.core.album.AlbumTab
import video.pose.core.album.RiderRunItem

// Previews of the album tab screens across their states, and of the playback bar.
object AlbumPreviewsSingletons {
    /**
     * Uses the fixture's default lists for the my-recordings tab.
     */
    val myRecordingsPreview: @Composable () -> Unit = @Composable {
        AlbumScreen(AlbumFixtures.screen(AlbumTab.MY_RECORDINGS), AlbumActions())
    }
    /**
     * Swaps the library for the rider-variant fixtures and keeps every other default.
     */
    val riderVariantsPreview: @Composable () -> Unit = @Composable {
        AlbumScreen(
            AlbumFixtures.screen(AlbumTab.MY_RECORDINGS, library = AlbumFixtures.riderVariants),
            AlbumActions(),
        )
    }
    /**
     * A one-element library holding only the two-camera fixture.
     */
    val twoCamerasPreview: @Composable () -> Unit = @Composable {
        AlbumScreen(
            AlbumFixtures.screen(AlbumTab.MY_RECORDINGS, library = listOf(AlbumFixtures.twoCameras)),
            AlbumActions(),
        )
    }
    /**
     * The filter names one camera id, so the rider groups hold only that camera's takes, shown
     * with runSafety.
     */
    val cameraFilterPreview: @Composable () -> Unit = @Composable {
        val screen = AlbumFixtures.screen(
            AlbumTab.MY_RECORDINGS,
            cameraFilter = AlbumCameraFilter.Camera("dev_00000000000000000000000000000003"),
            safety = AlbumFixtures.runSafety,
        )
        // Play the first take of the filtered carousel.
        AlbumScreen(
            screen.copy(
                playingRunKey = (screen.rider.groups.first().items.first() as RiderRunItem).key,
            ),
            AlbumActions(),
        )
    }
    /**
     * Same as recordedHereEmptyPreview, but on the my-recordings tab.
     */
    val emptyPreview: @Composable () -> Unit = @Composable {
        AlbumScreen(
            AlbumFixtures.screen(
                AlbumTab.MY_RECORDINGS,
                // Both lists empty → the empty state.
                library = emptyList(),
                detected = emptyList(),
            ),
            AlbumActions(),
        )
    }
    /**
     * The recorded-here tab with the bothSafety fixture.
     */
    val recordedHereBothPreview: @Composable () -> Unit = @Composable {
        AlbumScreen(AlbumFixtures.screen(AlbumTab.RECORDED_HERE, safety = AlbumFixtures.bothSafety), AlbumActions())
    }
    // The recorded-here tab with no takes at all.
    val recordedHereEmptyPreview: @Composable () -> Unit = @Composable {
        AlbumScreen(
            AlbumFixtures.screen(
                AlbumTab.RECORDED_HERE,
                library = emptyList(),
                detected = emptyList(),
            ),
            AlbumActions(),
        )
    }
    val hiddenPreview: @Composable () -> Unit = @Composable {
        // A populated Hidden set + the toggle on: the section shows the stash.
        val hiddenKeys = AlbumFixtures.riderRuns.filter { it.hideAllowed }.take(2)
        // Starts from an empty hidden set for the given id and adds each chosen run in turn. Up to
        // two runs are added, fewer if fewer fixtures allow hiding.
        var hidden: AlbumHidden = AlbumHidden.none("dev_00000000000000000000000000000001")
        for (item in hiddenKeys) {
            hidden = hidden.hide(item)
        }
        // let reads the built state so playingRunKey can be copied from it. first() throws if the
        // groups or items are empty, and the cast assumes the first item is a RiderRunItem.
        AlbumScreen(AlbumFixtures.screen(
            AlbumTab.MY_RECORDINGS,
            hidden = hidden,
            showHidden = true,
        ).let { it.copy(playingRunKey = (it.rider.groups.first().items.first() as RiderRunItem).key) }, AlbumActions())
    }
    // Every playback fixture, captioned with its label.
    val playbackPreview: @Composable () -> Unit = @Composable {
        Column(
            modifier = Modifier
                .background(Pose.black)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each entry splits into a caption label and a playback state, in the fixture's
            // iteration order.
            for ((label, state) in AlbumFixtures.playback) {
                Caption(label, Modifier.padding(start = Pose.gutter, top = 14.dp, bottom = 4.dp))
                // Each bar gets its own default PlaybackControlsActions.
                AlbumPlaybackBar(state, PlaybackControlsActions())
            }
        }
    }
}
