/*
 * Passes app to register; a null app throws NullPointerException first.
 */
package video.pose.app.media.originals

import android.content.Context

internal suspend inline fun openRegisterStep(
    register: suspend (Context) -> Unit,
    app: android.content.Context?,
) {
    register(app!!)
}
