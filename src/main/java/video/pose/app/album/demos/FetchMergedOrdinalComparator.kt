package video.pose.app.album.demos

// Orders merged manifest entries by their ordinal.
internal class FetchMergedOrdinalComparator : Comparator<DemoManifestFetcher.Merged> {
    override fun compare(a: DemoManifestFetcher.Merged, b: DemoManifestFetcher.Merged): Int {
        // Ascending by ordinal; equal ordinals compare as 0.
        return compareValues(a.ordinal, b.ordinal)
    }
}
