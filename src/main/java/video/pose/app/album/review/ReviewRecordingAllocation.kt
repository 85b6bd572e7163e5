package video.pose.app.album.review

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element carrying a creation action and an optional admission. When an
 * admission is given, it must be a recording admission matching the action's channel.
 */
class ReviewRecordingAllocation(
    val action: ReviewCreationAction,
    val admission: ReviewCreationAdmission?,
) : AbstractCoroutineContextElement(Key) {
    init {
        // Throws IllegalArgumentException for a non-recording admission, a channelless action, or
        // a channel the admission does not match.
        require(
            admission == null || (
                admission.kind == "recording" &&
                    action.channel?.let(admission::matches) == true
            ),
        )
    }

    constructor(scope: ReviewChannelScope, admission: ReviewCreationAdmission) : this(
        action = ReviewCreationAction(scope.principal, scope),
        admission = admission,
    )

    /**
     * The companion is the key, so coroutineContext[ReviewRecordingAllocation] retrieves this
     * element.
     */
    companion object Key : CoroutineContext.Key<ReviewRecordingAllocation>
}
