package video.pose.app.album.threads

/** Provider that never supplies a value: always returns null. */
private object NullProvider : () -> Void? { override fun invoke(): Void? = null }
