/*
 * Runs drain with app; a null app throws NullPointerException first.
 */
package video.pose.app.media.originals

import android.content.Context

internal suspend inline fun openDrainStep(drain: suspend (Context) -> Unit, app: android.content.Context?) {
    drain(app!!)
}
