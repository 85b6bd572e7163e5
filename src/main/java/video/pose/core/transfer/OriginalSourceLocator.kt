package video.pose.core.transfer

import video.pose.core.model.MediaAsset

/** Locates candidate original files for a [MediaAsset]. */
interface OriginalSourceLocator {
    suspend fun candidates(asset: MediaAsset): List<String>
    suspend fun removedByOwner(asset: MediaAsset): Boolean
}
