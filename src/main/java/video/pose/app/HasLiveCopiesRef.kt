package video.pose.app

import video.pose.app.album.AlbumCopyEngine

/**
 * Reference to [AlbumCopyEngine.hasLiveCopies]: asks whether any copies are
 * still in flight.
 */
internal class HasLiveCopiesRef(
    private val receiver: AlbumCopyEngine,
) {
    /**
     * The answer holds only at call time.
     */
    suspend operator fun invoke(): Boolean = receiver.hasLiveCopies()
}
