/*
 * Forwards the context to OriginalsMount.enqueueResume with the same name string registerPeriodic
 * uses.
 */
package video.pose.app.media.originals

import android.content.Context

internal suspend fun enqueueResume(c: Context) {
    OriginalsMount.enqueueResume(c, "pose.production.v3.originals")
}
