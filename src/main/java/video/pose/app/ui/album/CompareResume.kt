/*
 * Snapshots the compare screen's player state and replays it on return. of builds a snapshot from
 * a READY CompareView, Saver flattens it into a six-entry list for saved state and rebuilds it,
 * and apply pushes it back into a CompareGroupController. Pane pointers are kept only when the
 * caller asks for unlinked mode and the view has one pointer per offset.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import video.pose.app.ui.album.compare.CompareGroupController
import video.pose.app.ui.album.compare.ComparePhase
import video.pose.app.ui.album.compare.CompareView

/**
 * 返回比对页时用于还原的上次状态：各路偏移、焦点、共用位置、倍速，
 * 以及独轨（[unlinked]）时的各路指针 [panesUs]。
 */
data class CompareResume(
    // 重放 setOffset 用
    val offsetsUs: List<Long>,
    val focus: Int,
    // 共视频头时间轴
    val positionUs: Long,
    val speed: Float = 1f,
    val unlinked: Boolean = false,
    // unlinked=false 时为空
    val panesUs: List<Long> = emptyList(),
) {
    /** 按快照把控制器还原到上次状态，最后停在暂停态。 */
    fun apply(controller: CompareGroupController) {
        // Offsets are replayed first and setPlaying(false) last, all inside quietly; in unlinked
        // mode the per-pane seeks come after seekCommon.
        controller.quietly {
            offsetsUs.forEachIndexed { i, o -> controller.setOffset(i, o) }
            controller.setFocus(focus)
            controller.seekCommon(positionUs)
            // A speed of 1f skips the call, and any exception from setSpeed is caught and dropped.
            if (speed != 1f) runCatching { controller.setSpeed(speed) } // setSpeed 失败时忽略
            // 独轨时重放各路指针
            if (unlinked) panesUs.forEachIndexed { i, us -> controller.seekPaneTo(i, us) }
            controller.setPlaying(false)
        }
    }

    companion object {
        // 列表各 index 依次对应各字段；空列表还原为 null
        val Saver: Saver<CompareResume?, Any> = listSaver(
            save = {
                it?.let {
                    // Entry order must match the v[0]..v[5] casts in restore; a null snapshot
                    // saves as an empty list.
                    listOf(
                        it.offsetsUs.toLongArray(),
                        it.focus,
                        it.positionUs,
                        it.speed,
                        it.unlinked,
                        it.panesUs.toLongArray(),
                    )
                } ?: emptyList()
            },
            restore = { v ->
                if (v.isEmpty()) {
                    null
                } else {
                    CompareResume(
                        offsetsUs = (v[0] as LongArray).toList(),
                        focus = v[1] as Int,
                        positionUs = v[2] as Long,
                        speed = v[3] as Float,
                        unlinked = v[4] as Boolean,
                        panesUs = (v[5] as LongArray).toList(),
                    )
                }
            },
        )

        /**
         * 从当前 [view] 提炼还原快照；非 READY 时返回 null。
         * 各路指针与偏移数一致且非空时，共用位置取首路指针减首路偏移（不小于 0），否则取 view.positionUs。
         * 仅 [unlinked] 时带上各路指针；带上的指针非空才记为独轨。
         */
        fun of(view: CompareView, unlinked: Boolean): CompareResume? {
            if (view.phase != ComparePhase.READY) return null
            // Example: pane pointers [5000, 9000] with offsets [2000, 0] give base 3000, and a
            // first pointer of 1000 with offset 2000 clamps to 0; mismatched sizes or no panes
            // fall back to view.positionUs.
            val own = view.panePositionsUs.takeIf { it.size == view.offsetsUs.size && it.isNotEmpty() }
            // 由首路指针换算回共视频头时间轴
            val base = if (own != null) {
                (own[0] - view.offsetsUs[0]).coerceAtLeast(0L)
            } else {
                view.positionUs
            }
            // If unlinked is requested but own is null, panes is empty and the snapshot is stored
            // as linked.
            val panes = (if (unlinked) own else null) ?: emptyList()
            return CompareResume(
                offsetsUs = view.offsetsUs,
                focus = view.focus,
                positionUs = base,
                speed = view.speed,
                unlinked = panes.isNotEmpty(),
                panesUs = panes,
            )
        }
    }
}
