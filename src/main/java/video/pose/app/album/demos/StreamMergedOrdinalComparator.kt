package video.pose.app.album.demos

// Orders merged stream entries by their ordinal.
internal class StreamMergedOrdinalComparator : Comparator<DemoManifestFetcher.Merged> {
    override fun compare(a: DemoManifestFetcher.Merged, b: DemoManifestFetcher.Merged): Int {
        // Same ascending ordinal order; equal ordinals compare as 0.
        return compareValues(a.ordinal, b.ordinal)
    }
}
