/*
 * Builds one album item per stream recorded by the given Camera. Rows are filtered to that device
 * and grouped by stream id, and each group keeps its best row. That row has finished capture, then
 * known video, then more assets in total, then more local or cloud assets, then fewer needing
 * attention. Each kept row is mapped to an item, and the items are sorted for the album.
 */
package video.pose.core.album

import kotlin.comparisons.compareBy

/** One item per stream of this Camera, taking the most complete of its recordings. */
fun cameraRecordings(self: String, recordings: List<LocalRecording>): List<CameraRecordingItem> =
    recordings.filter { it.cameraDeviceId == self }.groupBy { it.streamId }.values.map { rows ->
        val recording = rows.maxWith(
            compareBy<LocalRecording> { it.capture != StreamCapture.WRITING }
                .thenBy { it.video != RecordedVideo.UNKNOWN }
                .thenBy { it.assets.total }
                .thenBy { it.assets.localAndCloud + it.assets.cloudOnly }
                .thenBy { -it.assets.attention },
        )
        // The duration is passed only when capture has finished and the video is a sealed part;
        // otherwise AlbumDuration.ofMillis receives null.
        CameraRecordingItem(
            id = AlbumRecordingId(self, recording.streamId),
            date = AlbumDisplayDate.ofCameraStream(recording.anchor, recording.bootId, recording.startedElapsedMs),
            duration = AlbumDuration.ofMillis(
                recording.durationMs.takeIf { recording.capture != StreamCapture.WRITING && recording.video == RecordedVideo.SEALED_PART },
            ),
            participants = recording.runs?.distinct()?.sorted(),
            state = CameraRecordingState.of(recording.capture, recording.assets, recording.audio, recording.video),
        )
    }.sortedForAlbum()
