package video.pose.app.media.proof

import java.io.File
import video.pose.core.media.SealedAsset
import video.pose.core.media.StreamDescriptor
import video.pose.core.media.TrackDescriptor

/** Answers the index-backed questions export needs. */
interface ProofIndexSource {
    /**
     * Handed to every export write together with the snapshot built from this source.
     */
    val mediaRoot: File

    /**
     * @throws InterruptedException when catalog reads are interrupted.
     */
    @Throws(InterruptedException::class)
    fun streams(limit: Int = 50): List<StreamDescriptor>

    fun stream(streamId: String): StreamDescriptor?

    fun tracks(streamId: String): List<TrackDescriptor>

    fun assets(streamId: String): List<SealedAsset>
}
