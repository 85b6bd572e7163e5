package video.pose.app.media.originals

import video.pose.app.BuildConfig

/** The build-flag gates for Upload Originals' local surfaces. */
object OriginalsEligibility {
    /** The import side: permitted only in debug builds. */
    fun buildPermits(debugBuild: Boolean = BuildConfig.DEBUG): Boolean = debugBuild

    /** The record side: permitted only in debug builds and only for [KIND_DEBUG_PROOF]. */
    fun recordPermits(kind: String, debugBuild: Boolean = BuildConfig.DEBUG): Boolean =
        debugBuild && kind == KIND_DEBUG_PROOF

    /**
     * recordPermits compares this exactly; any other kind is refused even in a debug build.
     */
    const val KIND_DEBUG_PROOF = "debug-proof"
}
