package video.pose.app.captions

import kotlinx.coroutines.flow.StateFlow

/**
 * The shared captions state: the caption settings flows, their setters and the controller factory.
 */
interface VideoCaptionsSource {
    /** Whether captions are enabled at all. */
    val captionsOn: StateFlow<Boolean>

    /** The caption language. */
    val captionLanguage: StateFlow<String?>

    /** Display mode — [CAPTION_MODE_ORIGINAL] / [CAPTION_MODE_TRANSLATED] / [CAPTION_MODE_BOTH]. */
    val captionMode: StateFlow<String>

    /** A fresh controller. */
    fun newController(): VideoCaptionsController

    /** Set the caption language. */
    fun setCaptionLanguage(language: String?)

    /** Set the caption display mode. */
    fun setCaptionMode(mode: String)

    /** Turn captions on or off. */
    fun setCaptionsOn(on: Boolean)
}
