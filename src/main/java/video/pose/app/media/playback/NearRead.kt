/*
 * Fetches an asset's bytes by passing it straight to the given suspending source.
 */
package video.pose.app.media.playback

import video.pose.core.media.ReplayAsset

internal suspend fun readNear(
    source: suspend (ReplayAsset) -> ByteArray,
    asset: ReplayAsset,
): ByteArray = source(asset)
