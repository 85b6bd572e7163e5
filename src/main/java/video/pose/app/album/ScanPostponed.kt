package video.pose.app.album

/** Thrown when a scan is postponed. */
class ScanPostponed : RuntimeException("scan_postponed")
