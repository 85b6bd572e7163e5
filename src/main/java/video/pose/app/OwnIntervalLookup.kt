package video.pose.app

import video.pose.app.interval.RoomCameraJournal
import video.pose.core.interval.CameraJournalScope
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.RunKey

/// Resolves this device's own interval execution by run key.
internal class OwnIntervalLookup(private val ownJournal: RoomCameraJournal) {
    /**
     * Reads the journal scope built from the key, then picks that key's interval; null when
     * absent.
     */
    suspend fun lookup(key: RunKey): IntervalExecution? =
        ownJournal.read(CameraJournalScope(key)).intervals[key]
}
