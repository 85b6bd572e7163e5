package video.pose.app.ui.media

/** Which action tripped the public hint. */
internal enum class PublicHintKind { COPY, UPLOAD }
