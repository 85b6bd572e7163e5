package video.pose.app.album.demos

import video.pose.app.album.ClipKey
import video.pose.app.album.FrameRemote
import video.pose.app.album.RemoteFrame

/** Demos have no remote frames; every lookup answers null. */
internal object NullFrameRemote : FrameRemote {
    /**
     * Answers null for any key and keyFrameId; nothing is fetched.
     */
    override suspend fun current(key: ClipKey, keyFrameId: String): RemoteFrame? = null
}
