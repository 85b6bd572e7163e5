package video.pose.app.media.live.rtmp

import java.io.IOException

/**
 * Builds the FLV stream metadata sent to the RTMP server.
 */
object FlvMetadata {

    /**
     * The `@setDataFrame("onMetaData", …)` body (RTMP message type 18).
     */
    @Throws(IOException::class)
    internal fun setDataFrame(
        width: Int, height: Int, fps: Int, bitrateBps: Int,
        signalling: FlvVideo.Signalling,
    ): ByteArray =
        Amf0.encode(
            "@setDataFrame", "onMetaData",
            Amf0.EcmaArray(
                linkedMapOf(
                    "width" to width,
                    "height" to height,
                    "framerate" to fps,
                    "videocodecid" to signalling.metadataCodecId,
                    "videodatarate" to bitrateBps / 1000,
                    "duration" to 0,
                    "encoder" to "pose.video",
                ),
            ),
        )
}
