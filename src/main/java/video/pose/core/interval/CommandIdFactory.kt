package video.pose.core.interval

/** Generates command identifiers. */
interface CommandIdFactory {
    /**
     * Results become commandId values, which CloseSession rejects when blank.
     */
    fun create(): String
}
