/*
 * Runs resume with app; a null app throws NullPointerException before resuming.
 */
package video.pose.app.media.originals

import android.content.Context

internal suspend inline fun openResumeStep(resume: suspend (Context) -> Unit, app: android.content.Context?) {
    resume(app!!)
}
