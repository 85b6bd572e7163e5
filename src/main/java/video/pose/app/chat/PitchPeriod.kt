package video.pose.app.chat

import kotlin.math.sqrt

/**
 * 최근 오디오 링에서 기본 주기(피치) 한 주기를 뽑는다.
 *
 * 정규화 자기상관법: 분석 창을 마지막 [WINDOW] 샘플에 맞춰두고, 그보다 지연만큼 앞선 같은 폭
 * 구간과의 상관계수가 가장 높은 지연을 주기로 본다. 상관이 약하면 고정 주기로 내려간다.
 */
class PitchPeriod {
    /** 분석 전용 작업 버퍼 — 호출마다 새 배열을 만들지 않는다. */
    private val x = FloatArray(MIN_FILL)

    /** [ring] 의 [pos] 직전(미포함) [fill] 개 샘플에서 피치 한 주기를 반환한다. */
    fun of(
        ring: ShortArray,
        pos: Int,
        fill: Int,
    ): ShortArray {
        val lag =
            if (fill >= MIN_FILL) {
                // Copies the ring oldest-first into x; adding ring.size keeps the index
                // non-negative for small pos.
                for (i in x.indices) x[i] = ring[(pos - MIN_FILL + i + ring.size) % ring.size].toFloat()

                var energyCur = 0f
                for (k in 0 until WINDOW) {
                    val curV = x[MAX_LAG + k]
                    energyCur += curV * curV
                }

                var localMax = -1f
                var bestLag = MAX_LAG
                var i = MIN_LAG
                while (i <= MAX_LAG) {
                    var dot = 0f
                    var energyLag = 0f
                    for (k in 0 until WINDOW) {
                        val curV = x[MAX_LAG + k]
                        val lagV = x[MAX_LAG + k - i]
                        dot += curV * lagV
                        energyLag += lagV * lagV
                    }
                    val around =
                        if (energyCur <= 0f || energyLag <= 0f) {
                            0f
                        } else {
                            dot / sqrt(energyCur * energyLag)
                        }
                    // Strict comparison keeps the shortest lag among equal scores.
                    if (around > localMax) {
                        localMax = around
                        bestLag = i
                    }
                    i++
                }

                // 상관이 약하면 주기를 믿지 않고 고정 주기(240 샘플)를 쓴다.
                if (localMax < 0.3f) 240 else bestLag
            } else if (fill == 0) {
                return ShortArray(0)
            } else {
                // 분석 창을 채우기에 부족하면 마지막 샘플 하나만 돌려준다.
                return shortArrayOf(ring[(pos - 1 + ring.size) % ring.size])
            }

        // lag is at most 686, so x[MIN_FILL - lag] stays in range; 240 copies x[926..1165].
        val wave = ShortArray(lag)
        for (i in wave.indices) {
            wave[i] = x[MIN_FILL - lag + i].toInt().toShort() // 마지막 주기를 잘라 쓴다
        }
        return wave
    }

    private companion object {
        const val MIN_LAG = 120
        const val MAX_LAG = 686
        const val WINDOW = 480
        /**
         * 686 + 480 = 1166 samples, so the longest lag's earlier window starts exactly at x[0].
         */
        const val MIN_FILL = MAX_LAG + WINDOW
    }
}
