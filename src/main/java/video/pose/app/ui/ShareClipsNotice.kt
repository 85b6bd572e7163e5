/*
 * Publishes clips under the entry device id, stores the returned notice in shared state, then
 * pokes the library sync if one was given.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import video.pose.app.AppGraph
import video.pose.app.album.Clip
import video.pose.app.album.library.LibrarySync
import video.pose.app.ui.media.publishClipsToPublic

/** Publishes the clips and stores the non-empty result as the run's share notice. */
internal suspend fun shareClipsNotice(
    graph: AppGraph,
    clips: List<Clip>,
    folder: String,
    librarySync: LibrarySync?,
    entryDeviceId: State<String?>,
    runShareNotice: MutableState<String?>,
) {
    // A missing device id becomes an empty string rather than stopping the publish.
    val deviceId = entryDeviceId.value.orEmpty()
    val notice = publishClipsToPublic(graph, deviceId, clips, folder)
    // An empty result clears the notice to null rather than leaving a blank one.
    runShareNotice.value = notice.ifEmpty { null }
    librarySync?.poke()
}
