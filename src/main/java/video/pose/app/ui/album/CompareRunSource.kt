package video.pose.app.ui.album

import video.pose.app.album.AlbumClips

/**
 * 比对入口的解析结果：可比对的片组，或不可比对的原因。
 */
sealed interface CompareRunSource {
    /** 可比对：得到的片组 [clips]。 */
    data class Clips(val clips: AlbumClips) : CompareRunSource

    /** 不可比对：附带解析结果 [result]。 */
    data class Not(val result: CompareResolveResult) : CompareRunSource
}
