package video.pose.app.captions

/**
 * The remote captions calls the controller drives; each resolves to a [CaptionFetch].
 */
interface VideoCaptionsRemote {
    /** Look up existing captions for [video] in [lang]. */
    suspend fun query(video: CaptionVideo, lang: String?): CaptionFetch?

    /** Request captions for [video] in [lang] to be generated. */
    suspend fun generate(video: CaptionVideo, lang: String?): CaptionFetch?

    /** Request a translation of the captions for [video] into [lang]. */
    suspend fun translate(video: CaptionVideo, lang: String?): CaptionFetch?
}
