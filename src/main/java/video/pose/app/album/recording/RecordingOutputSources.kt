/*
 * Declares the lookup contract for recording output sources: snapshot by session and run, lend
 * trim cuts for a directory, and check whether a source is current.
 */
package video.pose.app.album.recording

import java.io.File
import video.pose.app.album.SafeTrimCut

interface RecordingOutputSources {
    suspend fun snapshot(
        sessionId: String,
        runId: String,
    ): RecordingOutputSource?

    suspend fun <T> withCuts(
        source: RecordingOutputSource,
        directory: File,
        consume: suspend (List<SafeTrimCut>) -> T,
    ): T?

    suspend fun isCurrent(source: RecordingOutputSource): Boolean
}
