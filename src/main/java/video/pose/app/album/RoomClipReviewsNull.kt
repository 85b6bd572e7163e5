package video.pose.app.album

/** Supplier that always yields null. */
internal object RoomClipReviewsNull : () -> Void? {
    /**
     * Returning Nothing? lets this satisfy () -> Void? with no value to build.
     */
    override fun invoke(): Nothing? = null
}
