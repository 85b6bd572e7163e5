/*
 * Pairs a demo stream's segments with the DemoAssetReader used alongside them.
 */
package video.pose.app.album.demos

class DemoStreamSpec(
    val segments: List<DemoStreamSegment>,
    val reader: DemoAssetReader,
)
