package video.pose.core.camera

// Default provider that always yields null.
internal object NullProvider : () -> Nothing? {
    /**
     * Nothing? admits only null, so this fits any provider returning a nullable value.
     */
    override fun invoke(): Nothing? = null
}
