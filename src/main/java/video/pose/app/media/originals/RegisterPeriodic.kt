/*
 * Forwards the context and one fixed name string to OriginalsMount.enqueuePeriodic.
 */
package video.pose.app.media.originals

import android.content.Context

internal suspend fun registerPeriodic(c: Context) {
    OriginalsMount.enqueuePeriodic(c, "pose.production.v3.originals")
}
