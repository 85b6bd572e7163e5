package video.pose.app.album

import java.io.File

/**
 * A clip file list plus the title a share sheet shows for it.
 */
class Shareable(val files: List<File>, val title: String)
