package video.pose.app.album.imports

import video.pose.core.media.SealedAsset
import video.pose.core.media.StreamDescriptor
import video.pose.core.media.TrackDescriptor

/**
 * 封口完成的产出物：流 + 轨道 + 密封资产 + 媒体时长 + 封口耗时。
 */
class ImportPacked(
    val stream: StreamDescriptor,
    val tracks: List<TrackDescriptor>,
    val assets: List<SealedAsset>,
    val durationUs: Long,
    val sealedElapsedMs: Long,
) {
    /** 由这份产出物生成对应的 [ImportInventory]。 */
    fun inventory(): ImportInventory =
        ImportInventory.of(this)
}
