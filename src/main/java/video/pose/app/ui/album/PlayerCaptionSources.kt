package video.pose.app.ui.album

import video.pose.app.captions.VideoCaptionsController
import video.pose.app.captions.VideoCaptionsState
import video.pose.app.captions.VideoDocsController
import video.pose.app.captions.VideoDocsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import video.pose.app.captions.VideoCaptionsSource
import video.pose.app.captions.VideoDocsSource

/**
 * The collected caption and docs state of the player, bundled together.
 */
data class PlayerCaptionSources(
    val captionsOn: Boolean,
    val savedCaptionMode: String,
    val savedCaptionLanguage: String?,
    val captionController: VideoCaptionsController?,
    val captionState: VideoCaptionsState,
    val docsController: VideoDocsController?,
    val docsState: VideoDocsState,
)

/**
 * Collect the optional caption/docs source hooks into composable state.
 * Missing sources fall back to constant flows, so the caption surface stays
 * inert. Docs come from [videoDocs] when given, else from [videoCaptions]
 * when it is also a [VideoDocsSource].
 */
@Composable
fun rememberPlayerCaptionSources(
    videoCaptions: VideoCaptionsSource?,
    videoDocs: VideoDocsSource?,
): PlayerCaptionSources {
    // Constant fallbacks keep every collect call unconditional and every state non-null when a
    // source is absent.
    val captionsOn by (videoCaptions?.captionsOn ?: CAPTIONS_NEVER_ON)
        .collectAsStateWithLifecycle()
    val savedCaptionMode by (videoCaptions?.captionMode ?: CAPTIONS_DEFAULT_MODE)
        .collectAsStateWithLifecycle()
    val savedCaptionLanguage by (videoCaptions?.captionLanguage ?: CAPTIONS_NO_LANGUAGE)
        .collectAsStateWithLifecycle()
    // Keyed on the source, so a new controller is made only when the source changes.
    val captionController = remember(videoCaptions) { videoCaptions?.newController() }
    // Keyed on the controller, so the old one is stopped when it is replaced or leaves
    // composition.
    DisposableEffect(captionController) { onDispose { captionController?.stop() } }
    val captionState by (captionController?.state ?: CAPTIONS_EMPTY_STATE)
        .collectAsStateWithLifecycle()
    // An explicit docs source wins over a caption source that also serves docs.
    val docsSurface = videoDocs ?: (videoCaptions as? VideoDocsSource)
    val docsController = remember(docsSurface) { docsSurface?.newDocsController() }
    DisposableEffect(docsController) { onDispose { docsController?.stop() } }
    val docsState by (docsController?.state ?: DOCS_EMPTY_STATE)
        .collectAsStateWithLifecycle()
    return PlayerCaptionSources(
        captionsOn, savedCaptionMode, savedCaptionLanguage,
        captionController, captionState, docsController, docsState,
    )
}
