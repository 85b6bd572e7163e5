/*
 * Orders replay assets by ascending assetId using compareValues, where a null sorts first.
 */
package video.pose.app.album.review

import video.pose.core.media.ReplayAsset

private class ReplayAssetIdComparator : Comparator<ReplayAsset> {
    override fun compare(a: ReplayAsset, b: ReplayAsset) = compareValues(a.assetId, b.assetId)
}
