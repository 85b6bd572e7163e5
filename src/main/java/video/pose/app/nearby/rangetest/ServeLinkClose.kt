package video.pose.app.nearby.rangetest

/** Closes the link, capturing any failure in the result. */
internal class ServeLinkClose(private val link: RangeLink) {
    /**
     * runCatching also captures cancellation, so it is returned rather than thrown.
     */
    suspend fun run(): Result<Unit> = runCatching { link.close() }
}
