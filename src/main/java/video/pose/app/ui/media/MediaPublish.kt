package video.pose.app.ui.media

import video.pose.app.AppGraph
import video.pose.app.album.Clip
import video.pose.app.album.demos.DemoRunSource
import video.pose.app.ui.library.ClipboardRun
import video.pose.app.ui.album.publishRunAsDemo
import video.pose.app.ui.t

// Channel→public copy. Each clip is published as a demo from its first
// angle's camera. A clip with no readable source is skipped; the returned
// string reports success when any clip was published, else the last
// publish result.
internal suspend fun publishClipsToPublic(
    graph: AppGraph,
    owner: String,
    clips: List<Clip>,
    folderId: String,
): String {
    var published = 0
    var last = ""
    for (clip in clips) {
        // Clips with no angle or no camera are skipped without touching last, so all-skipped input
        // returns an empty string.
        val a = clip.angles.firstOrNull() ?: continue
        val cam = a.cameraId ?: continue
        // Falls back to the owner when the clip carries no rider.
        val rider = clip.riderId ?: owner
        val demoFrom = graph.demoFromRun()
        last = publishRunAsDemo(
            demoFrom,
            DemoRunSource(rider, clip.key.sessionId, clip.key.runId, cam),
            clip.title, folderId,
        )
        if (last == COPIED) published++
    }
    // One success is enough to report success to the caller.
    return if (published > 0) COPIED else last
}

// One run published as a demo at the public root from its camera under [title], answered as above; the
// library is pulled again so the public view shows it.
internal suspend fun publishRunToPublic(graph: AppGraph, source: DemoRunSource, title: String): String =
    publishRunAsDemo(graph.demoFromRun(), source, title).also { graph.library(false)?.poke() }

// Clipboard→public paste: each run from its own camera under its title, reported as for [publishClipsToPublic].
internal suspend fun publishRunsToPublic(graph: AppGraph, runs: List<ClipboardRun>): String {
    var published = 0
    var last = ""
    for (run in runs) {
        last = publishRunToPublic(graph, run.source, run.title)
        if (last == COPIED) published++
    }
    return if (published > 0) COPIED else last
}

private val COPIED: String
    get() = t("Copied to Public", "已复制到公众媒体")
