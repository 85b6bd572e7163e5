package video.pose.app.control

/** A source that always yields null. */
internal object NullSource : () -> Nothing? { override fun invoke(): Nothing? = null }
