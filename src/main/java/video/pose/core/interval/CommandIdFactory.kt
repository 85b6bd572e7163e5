package video.pose.core.interval

/** Generates command identifiers. */
fun interface CommandIdFactory {
    /**
     * Results become commandId values, which CloseSession rejects when blank.
     */
    fun create(): String
}
