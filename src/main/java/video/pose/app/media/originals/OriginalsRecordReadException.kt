package video.pose.app.media.originals

/** The record could not be read now; it must not be replaced. */
class OriginalsRecordReadException(cause: Throwable) : OriginalsRecordException(
    "the originals namespace record could not be read now; it is not replaced",
    cause,
)
