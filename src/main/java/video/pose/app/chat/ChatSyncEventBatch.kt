package video.pose.app.chat

import video.pose.app.album.threads.VideoThreadEvent

// Event batch handler that ignores its input.
internal class ChatSyncEventBatch : suspend (List<VideoThreadEvent>, String, Long?, Boolean, Boolean) -> Unit {
    /**
     * Deliberately empty; every argument, including the retire flag, is ignored.
     */
    override suspend fun invoke(events: List<VideoThreadEvent>, label: String, farCursor: Long?, verdict: Boolean, retire: Boolean) {
    }
}
