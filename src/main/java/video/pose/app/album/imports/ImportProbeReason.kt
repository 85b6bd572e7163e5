package video.pose.app.album.imports

/** Why a source file is rejected before import starts. */
enum class ImportProbeReason {
    /**
     * Constant names double as ImportProbeFailure messages, so renaming one changes that text.
     */
    UNREADABLE,
    NOT_VIDEO,
    UNSUPPORTED_CODEC,
    NO_DECODER,
    HDR_UNSUPPORTED,
}
