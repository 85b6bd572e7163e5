package video.pose.app.album

/** Default supplier that always yields null. */
private object NullResult : () -> Nothing? {
    /**
     * Typed Nothing? so it fits any nullable-result supplier slot.
     */
    override fun invoke(): Nothing? = null
}
