package video.pose.app.ui.album

import kotlin.math.abs

import video.pose.app.album.VoiceoverEvent

/**
 * 讲解录制的时间线记录器：每采样一拍喂「时间 + 播放状态快照」，它只在事实变化时吐出要写入的 [VoiceoverEvent.At]——
 * 首拍、换片、暂停/播放跳变、变速、seek（实测 PTS 偏离外推值超 [JUMP_MS]）。静止时返空，所以时间线细度 = 操作细度。
 * 纯逻辑（值在外面早读好传进来）。
 */
class VoiceoverRecordObserver {

    private var last: VoiceoverEvent.At? = null

    /** 开录首帧：以它为之后比较的基准。*/
    fun start(first: VoiceoverEvent.At) { last = first }

    /**
     * 采样一拍；播放中按倍率外推「上一样点 → 现在该落在 PTS 多少 µs」，与实测差额 > [JUMP_MS] 即判 seek。无变化返 `null`；否则返 (要写的点, 是否 seek)。
     * [t] 时间 ms、[ptsUs] 实测 PTS、[playing] 是否在放、[speedK] 倍速×1000。
     */
    fun observe(t: Long, cameraId: String, streamId: String, ptsUs: Long, playing: Boolean, speedK: Int): Pair<VoiceoverEvent.At, Boolean>? {
        val cur = VoiceoverEvent.At(t, cameraId, streamId, ptsUs, playing, speedK)
        // If start() was never called, the first sample is emitted as a non-seek point and becomes
        // the baseline.
        val prev = last ?: run { last = cur; return cur to false }
        if (prev.cameraId != cameraId || prev.streamId != streamId || prev.playing != playing || prev.speedK != speedK) {
            last = cur; return cur to false
        }
        // For example, 100 ms at speedK 1500 gives an expected advance of 150000 µs.
        val dtUs = if (prev.playing) (t - prev.t) * 1000 * speedK / 1000 else 0L // k 千分之一倍速；暂停为 0
        val isSeek = abs(ptsUs - (prev.sourcePtsUs + dtUs)) > JUMP_MS * 1000
        // The baseline stays put on no-change samples. Small drift therefore adds up until it
        // exceeds 120000 µs and is reported as a seek.
        if (!isSeek) return null
        last = cur
        return cur to true
    }

    companion object {
        /** 实测 PTS 跟外推差出这么多毫秒（换算到 µs 比较）= 判 seek。*/
        const val JUMP_MS = 120L
    }
}
