package video.pose.app.captions

/** Marker object, compared by identity. */
internal val CALL_HINT: Any = Any()
