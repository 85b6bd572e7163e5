package video.pose.core.cloud

/** Local source of an original: its bytes, or the reason they can't be used. */
sealed interface OriginalSource {
    /** The original disappeared. */
    data object Missing : OriginalSource

    /** The local bytes don't have the expected size. */
    data object WrongSize : OriginalSource

    /** A byte copy of the original. */
    class Bytes(val bytes: ByteArray) : OriginalSource
}
