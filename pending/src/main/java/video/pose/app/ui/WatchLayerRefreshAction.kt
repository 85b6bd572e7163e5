package video.pose.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import video.pose.app.album.AlbumClips

/** Bound reference to [AlbumClips.refresh] used by the call watch layer. */
internal class WatchLayerRefreshAction(receiver: AlbumClips) :
    FunctionReferenceImpl(
        0,
        receiver,
        AlbumClips::class.java,
        "refresh",
        "refresh()V",
        0,
    ),
    kotlin.jvm.functions.Function0<Unit> {
    /**
     * Zero-argument call of refresh on the receiver that was bound when this was built.
     */
    override fun invoke() {
        (receiver as AlbumClips).refresh()
    }
}
