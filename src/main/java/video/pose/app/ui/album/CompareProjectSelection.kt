/*
 * Converts between a saved ComparisonDescriptor and the screen's CompareSource list plus
 * CompareArrangement. savedComparisonSources and savedComparisonDescriptor map sources one for one
 * and keep their order. Both Demo and DemoRef are saved as ComparisonRef.Demo, but loading always
 * yields DemoRef, so a full Demo entry comes back as a DemoRef.
 */
package video.pose.app.ui.album

import video.pose.app.album.ComparisonDescriptor
import video.pose.app.album.ComparisonRef
import video.pose.app.album.MediaRef
import video.pose.app.album.archive.ArchiveMediaRef

/**
 * A demo's label is the title at the same index, or an empty label when titles is shorter; with
 * three sources and two titles, a demo in third place gets no label.
 */
fun savedComparisonSources(descriptor: ComparisonDescriptor): List<CompareSource> =
    descriptor.sources.mapIndexed { index, ref ->
        when (ref) {
            is ComparisonRef.Run -> CompareSource.Run(MediaRef.Run(ref.riderId, ref.sessionId, ref.runId), ref.cameraId)
            is ComparisonRef.Demo -> CompareSource.DemoRef(
                ref = DemoSourceRef(ref.demoId, ref.version, ref.cameraId, ref.streamId),
                label = descriptor.titles.getOrElse(index) { "" },
            )
            is ComparisonRef.Archived -> CompareSource.Archived(ArchiveMediaRef(ref.namespace, ref.entryId, ref.angleEntryId))
        }
    }

/**
 * Copies focus and the microsecond offsets as stored, without checking them against the number of
 * sources.
 */
fun savedComparisonArrangement(descriptor: ComparisonDescriptor): CompareArrangement = CompareArrangement(
    focus = descriptor.focus,
    offsetsUs = descriptor.offsetsUs,
)

/**
 * Titles, offsets and focus pass through unchanged, while each source keeps its ids, version,
 * camera and stream.
 */
fun savedComparisonDescriptor(
    sources: List<CompareSource>,
    titles: List<String>,
    offsetsUs: List<Long>,
    focus: Int,
): ComparisonDescriptor = ComparisonDescriptor(
    sources = sources.map { source ->
        when (source) {
            is CompareSource.Run -> ComparisonRef.Run(
                source.ref.riderId,
                source.ref.sessionId,
                source.ref.runId,
                source.cameraId,
            )
            is CompareSource.Demo -> ComparisonRef.Demo(
                source.entry.id,
                source.entry.version,
                source.entry.cameraId,
                source.entry.streamId,
            )
            is CompareSource.DemoRef -> ComparisonRef.Demo(
                source.ref.demoId,
                source.ref.version,
                source.ref.cameraId,
                source.ref.streamId,
            )
            is CompareSource.Archived -> ComparisonRef.Archived(
                source.ref.namespace,
                source.ref.entryId,
                source.ref.angleEntryId,
            )
        }
    },
    offsetsUs = offsetsUs,
    focus = focus,
    titles = titles,
)
