package video.pose.core.camera

import video.pose.core.transfer.ControlLink

/** First frame received on a fresh link. */
internal suspend fun firstFrame(link: ControlLink): ByteArray = link.incoming.receive()
