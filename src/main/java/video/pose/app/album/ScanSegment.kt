package video.pose.app.album

import java.io.File

/**
 * One segment the scan opened; [source] may be null.
 */
class ScanSegment(val file: File, val source: ClipPlaybackSource?)
