package video.pose.app.ui.album.player

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import video.pose.app.ui.album.player.comments.CommentItem
import video.pose.app.ui.album.player.comments.OpenCommentRequest
import video.pose.app.ui.album.player.comments.ThreadRef

/**
 * The panel/comments state machine: the set-only seam around one [PanelSheetState].
 *
 * Writers go through [set], never [state] directly: it normalizes an unavailable segment so a persisted
 * or stale state can never paint a segment with nothing behind it, and it drops comment-driven mirrors
 * on close.
 */
class PanelController(
    private val prefs: SharedPreferences,
    private val saved: MutableState<PanelSheetState>,
    val holder: SaveableStateHolder,
) {
    /** Body height in dp that [cappedBody] caps against; 0 = none. */
    internal var appliedBodyDp = 0

    /** Picture height in dp; negative until known. */
    var pictureDp by mutableFloatStateOf(-1f)

    val state by saved
    /** Whether comments are available to this record. */
    var commentsOn by mutableStateOf(true)
    /** Whether a document is available to this record. */
    var docOn by mutableStateOf(true)
    var commentOpenAt by mutableStateOf<ThreadRef?>(null)
    var legacyTakeRecovery by mutableStateOf(false)
    val openRequest = OpenCommentRequest()
    /** Seek target for the opened thread; cleared when the panel closes. */
    var commentSeek by mutableStateOf<CommentSeekTarget?>(null)
    var replyComposer by mutableStateOf<CommentItem?>(null)
    /** Id of the thread row to play once. */
    var pendingThreadPlay by mutableStateOf<String?>(null)
    var docBody by mutableStateOf<(@Composable (Modifier) -> Unit)?>(null)

    /** Caps a HALF-height body once both [appliedBodyDp] and [pictureDp] are known; otherwise [base]. */
    fun cappedBody(height: PanelHeight, base: Int): Int {
        // A negative pictureDp means unknown and appliedBodyDp 0 means none; either one leaves
        // base as is.
        if (height != PanelHeight.HALF || pictureDp < 0f || appliedBodyDp <= 0) return base
        // Example: appliedBodyDp 400 and pictureDp 300.5 give 500.5, truncated to 500, then held
        // within 160..base. base must be at least 160, or coerceIn throws.
        return (appliedBodyDp + pictureDp - 200).toInt().coerceIn(160, base)
    }

    private fun available(seg: PanelSegment): Boolean =
        if (seg == PanelSegment.COMMENTS) commentsOn else docOn

    /** Redirects an unavailable segment to the other one when that one is available. */
    fun resolve(seg: PanelSegment): PanelSegment {
        if (available(seg)) return seg
        val other = if (seg == PanelSegment.COMMENTS) PanelSegment.DOC else PanelSegment.COMMENTS
        // When neither segment is available, seg comes back unchanged, so the result may still be
        // unavailable.
        return if (available(other)) other else seg
    }

    /** The available segments in [PANEL_SEGMENTS] order; all of them when none is available. */
    fun segments(): List<PanelSegment> = PANEL_SEGMENTS.filter(::available).ifEmpty { PANEL_SEGMENTS }

    /** The saved state with its segment resolved to one that can be shown. */
    fun shown(): PanelSheetState = state.copy(segment = resolve(state.segment))

    fun set(next: PanelSheetState) {
        val resolved = next.copy(segment = resolve(next.segment))
        // The segment is persisted under "panel-segment" only when it changes. apply() writes
        // asynchronously.
        if (resolved.segment != state.segment) {
            prefs.edit().putString("panel-segment", resolved.segment.id).apply()
        }
        // Mirrors are cleared only on an open-to-closed change, so a set that keeps the panel open
        // leaves them alone.
        val closing = state.open && !resolved.open
        if (closing) commentSeek = null
        if (state.open && !resolved.open) openRequest.expandedId = null
        // Written last, so the checks above compare against the previous state.
        saved.value = resolved
    }

    /**
     * Reads the key that [set] writes. If nothing is stored yet, null is passed to fromId.
     */
    fun remembered(): PanelSegment = PanelSegment.fromId(prefs.getString("panel-segment", null))

    fun openComments() = set(state.openComments())
    fun openDocument() = set(state.openDocument())
    /** Reopen on the remembered segment, resolved to one that is available. */
    fun openRemembered() = set(state.openRemembered(resolve(remembered())))
    fun close() = set(state.close())
    fun slot5Comment() = set(state.slot5Comment())
}
