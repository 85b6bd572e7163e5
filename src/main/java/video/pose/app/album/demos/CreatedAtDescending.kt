package video.pose.app.album.demos

/** Newest demos first, by `createdAtMs`. */
class CreatedAtDescending : Comparator<DemoEntry.Published> {
    /**
     * b is compared to a, so larger createdAtMs sorts first.
     */
    override fun compare(a: DemoEntry.Published, b: DemoEntry.Published) = b.createdAtMs.compareTo(a.createdAtMs)
}
