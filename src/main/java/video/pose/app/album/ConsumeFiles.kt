package video.pose.app.album

import java.io.File

/**
 * No-op consumer for a list of files.
 */
val ConsumeFiles: suspend (List<File>) -> Unit = { }
