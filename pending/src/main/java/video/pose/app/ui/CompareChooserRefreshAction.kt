package video.pose.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import video.pose.app.album.AlbumClips

/**
 * Zero-argument bound reference to AlbumClips.refresh on the given receiver.
 */
internal class CompareChooserRefreshAction(receiver: AlbumClips) :
    FunctionReferenceImpl(
        0,
        receiver,
        AlbumClips::class.java,
        "refresh",
        "refresh()V",
        0,
    ),
    kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        (receiver as AlbumClips).refresh()
    }
}
