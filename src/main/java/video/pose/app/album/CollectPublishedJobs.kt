/*
 * Watches import jobs, notifying the album per update and refreshing on newly published imports.
 */
package video.pose.app.album

import video.pose.app.album.imports.ImportPipeline

suspend fun collectPublishedJobs(pipeline: ImportPipeline, clips: OfflineAlbumClips) {
    var publishedIds = emptySet<String>()
    // The ref starts as an empty set, so the first emission containing any published job
    // refreshes.
    pipeline.jobs.collect(PublishedJobsCollector(clips, kotlin.jvm.internal.Ref.ObjectRef<Set<String>>().apply { element = publishedIds }))
}
