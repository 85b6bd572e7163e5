package video.pose.app.ui.album

import video.pose.app.calls.CallSpan

/**
 * The outcome of resolving a message's call span.
 */
sealed interface CallLookup {
    /** The span was found. */
    data class Found(val span: CallSpan) : CallLookup
    /** The span is absent. */
    data object Absent : CallLookup
    /** The lookup should be tried again later. */
    data object Retry : CallLookup
    /** The span is too old to be resolved. */
    data object TooOld : CallLookup
}
