/*
 * Suspends until the host's autoToggling flag reads false, re-checking whenever snapshot state
 * changes.
 */
package video.pose.app.ui

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

internal suspend fun RecordModeHost.afterAutoAddDone(): Boolean =
  snapshotFlow { autoToggling }
    .first { !it }
