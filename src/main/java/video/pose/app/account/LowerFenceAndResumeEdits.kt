/*
 * Lowers the fence only if raising was attempted, and always resumes library edits.
 */
package video.pose.app.account

import kotlin.jvm.internal.Ref

private suspend fun lowerFenceAndResumeEdits(fenceAttempted: Ref.BooleanRef, reset: PhoneReset) {
    try {
        if (fenceAttempted.element) reset.fence.lower()
    } finally {
        reset.resumeLibraryEdits()
    }
}
