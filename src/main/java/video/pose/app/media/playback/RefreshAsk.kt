package video.pose.app.media.playback

import video.pose.core.media.ReplayAsset

/**
 * Returns whatever refresh gives, including null, with no caching or retry.
 */
internal suspend fun VerifiedOriginalByteReader.askRefresh(asset: ReplayAsset): ReplayUrlRefresh? =
    refresh(asset)
