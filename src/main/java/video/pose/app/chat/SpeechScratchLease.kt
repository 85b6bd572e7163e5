package video.pose.app.chat

import java.io.File

/** A scratch file with its space reserved until [release]. */
interface SpeechScratchLease {
    val file: File
    /**
     * Ends the space reservation held since open().
     */
    fun release()
}
