package video.pose.app.ui.album

import video.pose.app.album.WatchPicture
import video.pose.app.ui.album.compare.CompareGroupController
import video.pose.app.ui.album.compare.ComparePhase

/**
 * 一份对比线的绑定：时间轴控制器 + 已解析的 panes。
 */
data class CompareGroupView(
    val controller: CompareGroupController,
    val panes: List<ResolvedComparePane>,
    /** 当前画面（缩放/平移）的取值。 */
    val currentPicture: () -> WatchPicture = { WatchPicture() },
    /** 可选的打开键。 */
    val openKey: Any? = null,
) {
    /** controller 已处于 READY = 解码器就位。 */
    val decodersReady: Boolean get() = controller.view.value.phase == ComparePhase.READY
}
