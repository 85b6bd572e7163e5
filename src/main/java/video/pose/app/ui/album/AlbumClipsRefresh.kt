/*
 * Wraps any receiver as a zero-argument function reference that calls AlbumClips.refresh on it.
 */
package video.pose.app.ui.album

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import video.pose.app.album.AlbumClips

/**
 * Bound reference to [AlbumClips.refresh].
 */
internal class AlbumClipsRefresh internal constructor(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    AlbumClips::class.java,
    "refresh",
    "refresh()V",
    0,
),
    Function0<Any?> {
    /**
     * Casts on each call, so a non-AlbumClips receiver fails only here.
     */
    override fun invoke() {
        (receiver as AlbumClips).refresh()
    }
}
