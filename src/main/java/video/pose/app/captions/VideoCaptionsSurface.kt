package video.pose.app.captions

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The video captions wiring, in one place. It exposes the viewer's caption preferences, persists
 * changes to them through the given callbacks, and creates per-video [VideoCaptionsController]s and
 * [VideoDocsController]s that all share the same remotes and the same serial scope.
 *
 * The persisted preferences come in as flows and go back out through callbacks so this class stays
 * storage-agnostic.
 *
 * @param parentScope the screen's lifetime; controllers run in a supervisor child scope of it.
 * @param serial the dispatcher every controller's work runs on.
 */
class VideoCaptionsSurface(
    baseUrl: String,
    credential: () -> String,
    parentScope: CoroutineScope,
    /** Whether captions are shown. */
    override val captionsOn: StateFlow<Boolean>,
    /** Which caption mode is requested. One mode for every video, not one per video. */
    override val captionMode: StateFlow<String>,
    /** Which translation menu entry is chosen; null when none is. */
    override val captionLanguage: StateFlow<String?>,
    private val saveOn: (Boolean) -> Unit,
    private val saveMode: (String) -> Unit,
    private val saveLanguage: (String?) -> Unit,
    /** Signals handed to every controller so it can refresh. */
    private val hints: Flow<Unit>,
    /** Further signals handed to every controller so it can refresh. */
    private val callHints: Flow<Unit> = emptyFlow(),
    serial: CoroutineDispatcher = Dispatchers.Main.immediate,
) : VideoCaptionsSource, VideoDocsSource {
    /**
     * Saved as given, since no Boolean is invalid. This class never writes captionsOn, so the new
     * value shows only once storage re-emits it.
     */
    override fun setCaptionsOn(on: Boolean) = saveOn(on)

    // Unknown modes fall back to "original".
    override fun setCaptionMode(mode: String) = saveMode(if (mode in CAPTION_MODES) mode else "original")

    // Unknown menu codes are stored as no choice.
    override fun setCaptionLanguage(language: String?) =
        saveLanguage(language?.takeIf { it in CAPTION_MENU_CODES })

    /**
     * Child of the parent's Job, so closing the screen cancels every controller; a supervisor, so
     * one controller's failure leaves its siblings and the parent running. The serial dispatcher
     * comes last and overrides any dispatcher in the parent context. If parentScope has no Job,
     * this becomes a root job that the parent cannot cancel.
     */
    private val scope = CoroutineScope(
        parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]) + serial,
    )

    /** One captions remote, shared by every controller. */
    private val remote = HttpVideoCaptions(baseUrl, credential)

    /** One media-documents client, shared by every controller too. */
    private val docsRemote = HttpVideoDocs(baseUrl, credential)

    /** A captions controller for one video. */
    override fun newController() = VideoCaptionsController(remote, scope, hints, callHints)

    /** A documents controller for one video. */
    override fun newDocsController() = VideoDocsController(docsRemote, scope, hints, callHints)
}
