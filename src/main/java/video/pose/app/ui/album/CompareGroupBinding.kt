/*
 * Projects resolved compare panes into a list parallel to the input. For each Run, Demo or DemoRef
 * pane it keeps a reference, a camera id and the set of non-null stream ids of its playable
 * sources. Unresolved and Archived panes become null, and CompareFollowerInput rejects every scene
 * while such a slot exists.
 */
package video.pose.app.ui.album

import video.pose.app.album.MediaRef

/**
 * 一组对比 pane 的绑定投影：每格只保留 ref/cameraId/可播 streamId 集合，供跟随采纳比对。
 * 未解析或 Archived 的格子对应位为 null。
 */
internal data class CompareGroupBinding(val items: List<ComparePaneBinding?>) {
    companion object {
        fun of(resolved: List<ResolvedComparePane?>): CompareGroupBinding =
            CompareGroupBinding(resolved.map { pane ->
                when (val source = pane?.source) {
                    // Slots are kept as null rather than dropped, so index i still lines up with
                    // scene item i.
                    null, is CompareSource.Archived -> null // Archived 不进对比组
                    is CompareSource.Run -> ComparePaneBinding(
                        ref = source.ref, cameraId = source.cameraId,
                        streams = pane.playable.sources.mapNotNull { it?.streamId }.toSet(),
                    )
                    is CompareSource.Demo -> ComparePaneBinding(
                        ref = MediaRef.Demo(source.entry.id), cameraId = source.entry.cameraId,
                        streams = pane.playable.sources.mapNotNull { it?.streamId }.toSet(),
                    )
                    is CompareSource.DemoRef -> ComparePaneBinding(
                        ref = MediaRef.Demo(source.ref.demoId), cameraId = source.ref.cameraId,
                        streams = pane.playable.sources.mapNotNull { it?.streamId }.toSet(),
                    )
                }
            })
    }
}
