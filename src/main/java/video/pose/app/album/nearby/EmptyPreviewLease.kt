package video.pose.app.album.nearby

import video.pose.core.interval.PreviewKey
import video.pose.core.interval.PreviewLease

// Leases nothing and charges nothing for any preview.
internal fun emptyPreviewLease(): suspend (PreviewKey) -> Pair<PreviewLease?, Long> =
    { null to 0L }
