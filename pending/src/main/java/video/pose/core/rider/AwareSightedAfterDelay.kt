package video.pose.core.rider

import kotlin.math.max
import kotlinx.coroutines.delay

// Wait until the next allowed attempt, then retry the Aware route.
internal suspend fun RiderCore.awareSightedAfterDelay(p: RiderCore.Peer) {
                // Clamped at zero: a deadline already passed retries at once.
                delay(max(0L, p.awareNextAttemptAt - clock.nowMillis()))
                awareSighted(p.cameraId, false)
            }
