package video.pose.app

internal class AppGraphAlbumPartsReviewCache3(
    private val receiver: AppGraph,
) : (String) -> Unit {
    /**
     * Each string goes to the graph's speedLine unchanged; nothing is returned.
     */
    override fun invoke(p1: String) = receiver.speedLine(p1)
}
