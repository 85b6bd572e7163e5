/*
 * Decides whether an album copy row is admitted, by asking an album authority that is read through
 * a shared reference on each call.
 */
package video.pose.app

import kotlin.jvm.internal.Ref
import video.pose.app.album.AlbumAuthority
import video.pose.app.album.AlbumCopyRow

/** True when the authority has no refusal for the row. */
private class AppGraphAlbumPartsCopyAdmitted(
    private val authorityRef: Ref.ObjectRef<AlbumAuthority>,
) : suspend (AlbumCopyRow) -> Boolean {
    override suspend fun invoke(row: AlbumCopyRow): Boolean {
        // The reference may be filled after this function is built; calling before then throws, as
        // an unset lateinit property would.
        val authority = authorityRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property authority has not been initialized")
        return authority.refusal(row) == null
    }
}
