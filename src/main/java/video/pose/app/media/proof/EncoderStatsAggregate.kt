/*
 * Accumulates per-frame encoder statistics under one lock. reset clears every counter and stores
 * the requested flag, and add counts each frame and folds in its QP when present. snapshot turns
 * the running sums into an ordered map and computes the means when called. Sync frames feed a
 * separate key-frame QP sum and count.
 */
package video.pose.app.media.proof

/**
 * エンコーダ出力の QP / picture type を集計する。
 *
 * 全メソッドを [Synchronized] で保護する。[reset]（requested）後の [snapshot] は集計前でも
 * requested と 0 カウントを返す。
 */
class EncoderStatsAggregate {
    private var requested = false
    private var frames = 0L
    private var keyFrames = 0L
    private var framesWithQp = 0L
    private var qpSum = 0L
    private var keyQpSum = 0L
    private var keyFramesWithQp = 0L
    private var qpMin: Int? = null
    private var qpMax: Int? = null
    private var framesWithPictureType = 0L

    @Synchronized
    fun reset(requested: Boolean) {
        this.requested = requested
        frames = 0L
        keyFrames = 0L
        framesWithQp = 0L
        qpSum = 0L
        keyQpSum = 0L
        keyFramesWithQp = 0L
        qpMin = null
        qpMax = null
        framesWithPictureType = 0L
    }

    /** qp / pictureType が null のフレームは対応するカウント・統計に入れない（frames には数える）。 */
    @Synchronized
    fun add(sync: Boolean, qp: Int?, pictureType: Int?) {
        // Counted before the null-QP return, so frames can exceed framesWithQp.
        frames++
        if (sync) keyFrames++
        if (pictureType != null) framesWithPictureType++
        val q = qp ?: return
        framesWithQp++
        qpSum += q
        if (sync) {
            keyFramesWithQp++
            keyQpSum += q
        }
        // A null minimum means no QP has been seen yet, so the first QP sets both bounds; e.g. QPs
        // 30, 25, 34 leave min 25 and max 34.
        qpMin = qpMin?.let { minOf(it, q) } ?: q
        qpMax = qpMax?.let { maxOf(it, q) } ?: q
    }

    @Synchronized
    fun snapshot(): Map<String, Any?> = linkedMapOf(
        "requested" to requested,
        "frames" to frames,
        "framesWithQp" to framesWithQp,
        "framesWithPictureType" to framesWithPictureType,
        "qpMin" to qpMin,
        "qpMax" to qpMax,
        "qpMean" to if (framesWithQp > 0) qpSum.toDouble() / framesWithQp else null,
        "keyFrameQpMean" to if (keyFramesWithQp > 0) keyQpSum.toDouble() / keyFramesWithQp else null,
        "keyFrames" to keyFrames,
    )
}
