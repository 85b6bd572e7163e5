/*
 * Checks a Compare scene from a presenting device against the local pane binding, then writes
 * offsets, focus, speed, position and play state into the controller. Every call runs inside
 * controller.quietly, and matching finishes before the first write, so a rejected scene changes
 * nothing. State kept between calls (the last adopted scene, the sync epoch and the last
 * correction time) decides whether a seek is needed. reset clears that state so the next scene is
 * taken as a fresh first one.
 */
package video.pose.app.ui.album

import video.pose.app.album.SceneMode
import video.pose.app.album.WatchScene
import video.pose.app.album.WatchSync
import video.pose.app.ui.album.compare.CompareGroupController
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

/**
 * 跟随设备把 Compare 形态的 [WatchScene] **逐字段**应用到 controller。
 *
 * 匹配规则（静默拒绝）：要求每个 item 的 ref 等于已开 pane、cameraId 一致、streamId 在该
 * pane 的可播源里；任一不满足就不应用。
 *
 * **静默门**：所有 controller 写入都包在 [CompareGroupController.quietly] 里。
 */
internal class CompareFollowerInput(
    private val controller: CompareGroupController,
    private val binding: () -> CompareGroupBinding,
) {
    /** 上次采纳的 scene（用于判定回退 seek 与绑定变化）。 */
    private var adoptedSeed: WatchScene? = null

    /** 上次采纳的 sync epoch；暂停期间 epoch 变化且偏差超阈时触发额外校正。 */
    var adoptedSyncEpoch: Long? = null
        private set

    /** 上次校正 seek 落地的墙钟（[followDrifted] 的冷却参照）。 */
    private var lastCorrectionAtMs: Long? = null

    /** 清基线：下一份 scene 作为干净首份采纳。 */
    fun reset() {
        // With lastCorrectionAtMs null, agoMs is null on the next call, so followDrifted gets no
        // cooldown reference.
        adoptedSyncEpoch = null
        adoptedSeed = null
        lastCorrectionAtMs = null
    }

    /**
     * 应用一份 Compare [WatchScene] 到本地视图。
     * [serverNowMs] 为对齐后的演出者墙钟；[force] 强制校正并采纳；[transportOnly] 只写
     * 时间/播放态，不写 offset/focus。返回 true 表示已应用，false 表示 scene 与本地绑定不匹配。
     */
    fun apply(
        scene: WatchScene, serverNowMs: Long, force: Boolean = false,
        sync: WatchSync? = null,
        transportOnly: Boolean = false,
    ): Boolean = controller.quietly { applyNow(scene, serverNowMs, force, sync, transportOnly) }

    private fun applyNow(
        scene: WatchScene, serverNowMs: Long, force: Boolean,
        sync: WatchSync?,
        transportOnly: Boolean,
    ): Boolean {
        // Non-Compare or invalid scenes are rejected before anything is read or written.
        if (scene.mode != SceneMode.COMPARE || !scene.valid) return false
        val open = binding().items
        // Equal sizes keep scene.items[index] below in range, and a null local pane rejects the
        // whole scene.
        if (open.size != scene.items.size) return false
        // 匹配：每路 ref 等值 + cameraId 一致 + streamId 在该 pane 可播源里。
        for ((index, pane) in open.withIndex()) {
            val theirs = scene.items[index]
            if (pane == null || theirs.ref != pane.ref || theirs.state.cameraId != pane.cameraId ||
                theirs.state.streamId !in pane.streams
            ) return false
        }
        val view = controller.view.value
        // 时间线以第一路的状态锚为基准。
        val anchor = scene.items.first().state

        // 有 sync 时按墙钟结算当前播放态与 speed；无 sync 时取 scene 自带的状态。
        val transportState = if (sync != null) {
            // With a sync, play state and speed come from the sync at serverNowMs, and atMs is
            // stamped with the same serverNowMs that is passed as now below.
            anchor.copy(playing = sync.playingAt(serverNowMs), speed = sync.speed, atMs = serverNowMs)
        } else {
            anchor
        }
        val targetPositionUs = sync?.positionAt(serverNowMs) ?: scene.positionUs

        // Any difference in playing or speed from the local view makes this call an adoption.
        val transportChanged = view.playing != transportState.playing || view.speed != transportState.speed
        val backward = presenterBackwardSeek(adoptedSeed, scene)
        // A transport-only call skips this comparison because it does not write offsets or focus
        // either.
        val bindingChanged = !transportOnly && scene.binding() != adoptedSeed?.binding()
        // 强制、播放态/速度变化、演出者回退或绑定变化都视为一次需要校正并采纳的时机。
        val adoptSeek = force || transportChanged || backward || bindingChanged

        // 完整更新写入 per-cid offset 与 focus；transport-only 只补时间/播放态。
        if (!transportOnly) {
            // Only differing offsets are written; if the local list is shorter, getOrNull yields
            // null and that index is set.
            scene.items.forEachIndexed { index, item ->
                if (view.offsetsUs.getOrNull(index) != item.offsetUs) {
                    controller.setOffset(index, item.offsetUs)
                }
            }
            if (view.focus != scene.focus) controller.setFocus(scene.focus)
        }
        // Speed is written even for transport-only calls, and before the duration is re-read.
        if (view.speed != transportState.speed) controller.setSpeed(transportState.speed)

        // 上面的写入可能改变 common duration，故重取 view。
        val controlledView = controller.view.value
        // A common duration of zero or less becomes null.
        val commonDuration = controlledView.commonDurationUs.takeIf { it > 0 }
        val target = sharedPositionUs(
            targetPositionUs, transportState.playing, transportState.speed, transportState.atMs,
            serverNowMs, commonDuration,
        )
        // Integer division truncates to milliseconds: 1_234_567 µs becomes 1234 ms.
        val currentMs = controlledView.positionUs / 1000
        val targetMs = target / 1000
        // This is null before the first correction or after reset, and a server time earlier than
        // the last correction clamps to 0.
        val agoMs = lastCorrectionAtMs?.let { (serverNowMs - it).coerceAtLeast(0L) }

        // 暂停中演出者换了 epoch 且偏差超阈：直接归位。
        val pausedStep = sync != null && !sync.desiredPlaying && !transportState.playing &&
            sync.epoch != adoptedSyncEpoch && abs(currentMs - targetMs) * 1000 > 40000L
        // pausedStep multiplies the millisecond gap by 1000 and compares it with 40000, which
        // means more than 40 ms apart. For example, current 1000 ms and target 1050 ms give 50 ×
        // 1000 = 50000, which exceeds the limit.
        val drift = adoptSeek || pausedStep ||
            followDrifted(currentMs, targetMs, transportState.playing, agoMs)
        // followRewind can veto the seek even when drift is true, including for an adoptSeek.
        val seek = drift && !followRewind(targetMs, currentMs, transportState.playing, adoptSeek)
        if (seek) {
            controller.seekCommon(target)
            // Only an actual seek resets the reference that is later passed to followDrifted as
            // agoMs.
            lastCorrectionAtMs = serverNowMs
        }

        // 播放态写入放在 seek 之后。
        if (controller.view.value.playing != transportState.playing) controller.setPlaying(transportState.playing)

        // adoptedSeed moves only when adopting or seeking, so later backward and binding checks
        // compare against that scene.
        if (adoptSeek || seek) adoptedSeed = scene
        // The epoch is recorded whenever a sync is given, whether or not a seek happened, so an
        // epoch change triggers pausedStep on only the first call that sees it.
        if (sync != null) adoptedSyncEpoch = sync.epoch
        return true
    }
}
