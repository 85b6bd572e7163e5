package video.pose.app.media

import java.io.IOException

/** Thrown when a managed media lease is refused for the given owner. */
internal class MediaLeaseRefusedException(
    owner: String,
) : IOException("managed media lease refused for $owner")
