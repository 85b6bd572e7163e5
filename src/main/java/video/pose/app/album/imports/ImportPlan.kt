/*
 * Builds an encoding plan from a probe result and a quality tier. Audio-only sources take a fixed
 * path. Video sources are scaled down into the tier's box, passed through the encoderFit callback,
 * then given a capped frame rate, audio settings, a clamped bitrate, an AVC level and a byte
 * estimate. Every function is pure and keeps no state between calls.
 */
package video.pose.app.album.imports

import androidx.media3.common.util.Size
import video.pose.app.album.ExportSizeSupport
import kotlin.math.min

data class ImportPlan(
    val width: Int,
    val height: Int,
    val fps: Double,
    val videoBitsPerSecond: Long,
    val audioEnabled: Boolean,
    val audioChannels: Int,
    val audioBitsPerSecond: Long,
    val toneMapHdr: Boolean,
    val level: ImportAvcLevel,
    val estimateBytes: Long,
    val media: ImportMedia = ImportMedia.VIDEO,
) {
    companion object {
        /** 单个产物的字节上限。 */
        const val MAX_OUTPUT_BYTES: Long = 900L * 1024 * 1024 // 900 MiB
        /**
         * Adds 2% to the raw bit count in estimateBytes.
         */
        const val ESTIMATE_FACTOR = 1.02
        const val MAX_FPS = 60.0

        /**
         * 从探测结果 + 档位 + **目标编码器能力**算出导入方案。
         *
         * COMPRESS 输出长边 ≤ 1920、短边 ≤ 1080，KEEP 长边 ≤ 3840、短边 ≤ 2160，与横竖无关；
         * **源比档位小时绝不放大**。帧率不超过 [MAX_FPS]。码率按最终输出面积估算，再按档位上下限 clamp。
         *
         * [encoderFit]：把意图分辨率映射到目标编码器能力。默认恒等。
         */
        fun of(
            probe: ImportProbe,
            quality: ImportQuality,
            encoderFit: (width: Int, height: Int) -> Pair<Int, Int> = { w, h -> w to h },
        ): ImportPlan {
            // Audio returns before any tier logic, so quality has no effect on it.
            if (probe.media == ImportMedia.AUDIO) return audio(probe)

            // Example for COMPRESS with a 3840x2160 source: scale = min(1920/3840, 1080/2160) =
            // 0.5, giving 1920x1080. A 1080x1920 portrait source gets the same scale and stays
            // portrait.
            val intended = when (quality) {
                ImportQuality.COMPRESS -> fitCompress(probe.width, probe.height, 1920, 1080)
                ImportQuality.KEEP     -> fitEven(probe.width, probe.height, 3840, 2160)
            }
            // Bitrate, level and byte estimate below all use the size after this callback, not the
            // intended size.
            val (width, height) = encoderFit(intended.first, intended.second)

            val fps = probe.fps.coerceAtMost(MAX_FPS)
            val audioEnabled = probe.audioTrackCount > 0
            // A source that reports an audio track but 0 channels is raised to 1 channel.
            val audioChannels = if (audioEnabled) probe.audioChannels.coerceIn(1, AUDIO_CHANNELS_MAX) else 0
            val audioBpsPredict = if (!audioEnabled) 0L else when (quality) {
                ImportQuality.COMPRESS -> COMPRESS_AUDIO_BPS
                ImportQuality.KEEP     -> KEEP_AUDIO_BPS
            }

            // 按**实际编码**面积估码率，再按档位 clamp。
            val videoBps = when (quality) {
                // Int times Double yields a Double, so large frames cannot overflow Int. Example:
                // 1920x1080 at 30 fps gives 2,073,600 × 0.08 × 30 = 4,976,640 bps, which lies
                // inside 1.5–12 Mbps.
                ImportQuality.COMPRESS ->
                    (width * COMPRESS_TEXTURE * height * fps).coerceIn(
                        COMPRESS_MIN_BPS.toDouble(),
                        COMPRESS_MAX_BPS.toDouble(),
                    ).toLong()
                // Example: 3840x2160 at 60 fps gives 8,294,400 × 0.16 × 60 = 79,626,240 bps, which
                // is under the 100 Mbps cap.
                ImportQuality.KEEP -> {
                    (width * KEEP_TEXTURE * height * fps).coerceIn(
                        KEEP_MIN_BPS.toDouble(),
                        KEEP_MAX_BPS.toDouble(),
                    ).toLong()
                }
            }

            // Example: 4,976,640 + 128,000 bps over 60 s is 306,278,400 bits. Times 1.02 and
            // divided by 8, that gives 39,050,496 bytes. The result is not compared with
            // MAX_OUTPUT_BYTES here.
            val estimateMaxPx = estimateBytes(videoBps, audioBpsPredict, probe.durationUs)
            return ImportPlan(
                width = width,
                height = height,
                fps = fps,
                videoBitsPerSecond = videoBps,
                audioEnabled = audioEnabled,
                audioChannels = audioChannels,
                audioBitsPerSecond = audioBpsPredict,
                toneMapHdr = probe.hdr || probe.tenBit,
                level = level(width, height, fps),
                estimateBytes = estimateMaxPx,
            )
        }

        /**
         * 把**意图**分辨率映射到目标编码器能力：编码器支持就原样返回；否则按其能力回缩并保持原有横竖方向。
         * 找不到可用尺寸时原样返回。
         */
        internal fun encoderFit(width: Int, height: Int, support: ExportSizeSupport): Pair<Int, Int> {
            val long = maxOf(width, height)
            val short = minOf(width, height)
            if (support.supports(long, short)) return width to height
            // When support has no fitting size, the unsupported intended size is returned
            // unchanged.
            val fit: Size = support.fit(long, short) ?: return width to height
            return if (width >= height) fit.width to fit.height else fit.height to fit.width
        }

        /** 音频文件：无画面轨，不走视频档位。宽高占位 640×360。 */
        private fun audio(probe: ImportProbe): ImportPlan {
            // The fixed 640x360 at 1 fps always yields LEVEL_4_2 in level(), which matches the
            // constant used here.
            val channels = probe.audioChannels.coerceIn(1, AUDIO_CHANNELS_MAX)
            val bps = if (channels == 1) AUDIO_MONO_BPS else AUDIO_STEREO_BPS
            return ImportPlan(
                width = 640, height = 360, fps = 1.0,
                videoBitsPerSecond = AUDIO_PICTURE_BPS,
                audioEnabled = true, audioChannels = channels, audioBitsPerSecond = bps,
                toneMapHdr = false,
                level = ImportAvcLevel.LEVEL_4_2,
                estimateBytes = estimateBytes(AUDIO_PICTURE_BPS, bps, probe.durationUs),
                media = ImportMedia.AUDIO,
            )
        }

        /**
         * A zero or negative duration gives an estimate of 0 instead of a negative size.
         */
        private fun estimateBytes(videoBps: Long, audioBps: Long, durationUs: Long): Long =
            if (durationUs <= 0) 0L else
                ((videoBps + audioBps).toDouble() * durationUs / 1_000_000.0 * ESTIMATE_FACTOR / 8.0).let {
                    kotlin.math.ceil(it).toLong()
                }

        /**
         * 压缩档：输出长边 ≤ limit 长边、短边 ≤ limit 短边（与横竖无关），不放大。
         * 需要回缩时，每边若不是 8 的倍数就向下对齐到 16 的倍数（小于 16 时取偶）。
         */
        private fun fitCompress(width: Int, height: Int, limitW: Int, limitH: Int): Pair<Int, Int> {
            // 缩放比按**长边 / 短边**各自算，和源的横竖无关。
            val longEdge = maxOf(limitW, limitH)
            val shortEdge = minOf(limitW, limitH)
            // Capping at 1.0 prevents upscaling. The tighter of the long-edge and short-edge
            // ratios wins.
            val scale = min(
                1.0,
                min(
                    longEdge.toDouble() / maxOf(width, height),
                    shortEdge.toDouble() / minOf(width, height),
                ),
            )
            // A source already inside the box is only floored to even, never to 16.
            if (scale >= 1.0) return evenAlign(width) to evenAlign(height) // 源 ≤ 档位不放大、仅取偶
            return fitCompressAxis(scale, width) to fitCompressAxis(scale, height)
        }

        /** 单边回缩后对齐；加 1e-6 抵消浮点误差。 */
        private fun fitCompressAxis(scale: Double, value: Int): Int =
            compressAxis((value * scale + 1e-6).toInt())

        /**
         * Examples: 1080 stays 1080 because it is a multiple of 8. 1234 becomes 1232, the nearest
         * lower multiple of 16. 10 becomes 10 through evenAlign.
         */
        private fun compressAxis(scaled: Int): Int = when {
            scaled % 8 == 0 -> scaled          // 已是 8 倍数，原样即可
            scaled >= COMPRESS_ALIGNMENT -> (scaled / COMPRESS_ALIGNMENT) * COMPRESS_ALIGNMENT
            else            -> evenAlign(scaled)
        }

        /**
         * Floors to even with a minimum of 2. For example, 7 becomes 6 and both 0 and 1 become 2.
         */
        private fun evenAlign(value: Int): Int = (value / 2 * 2).coerceAtLeast(2)

        /**
         * 保持档：输出长边 ≤ limit 长边、短边 ≤ limit 短边（与横竖无关），不放大，每边取偶。
         */
        private fun fitEven(width: Int, height: Int, limitW: Int, limitH: Int): Pair<Int, Int> {
            val longEdge = maxOf(limitW, limitH)
            val shortEdge = minOf(limitW, limitH)
            // Example: 4096x2160 gives scale = min(3840/4096, 2160/2160) = 0.9375, so the output
            // is 3840 by 2025, floored to 2024.
            val scale = min(
                1.0,
                min(
                    longEdge.toDouble() / maxOf(width, height),
                    shortEdge.toDouble() / minOf(width, height),
                ),
            )
            // Unlike COMPRESS, both edges are even-aligned even when scale is 1.0.
            return fitEvenAxis(scale, width) to fitEvenAxis(scale, height)
        }

        /** 单边回缩后取偶。 */
        private fun fitEvenAxis(scale: Double, value: Int): Int = evenAlign((value * scale).toInt())

        /** 按最终输出的**长边 / 短边**与帧率选 AVC 级别，和横竖无关。 */
        private fun level(width: Int, height: Int, fps: Double): ImportAvcLevel {
            val longEdge = maxOf(width, height)
            val shortEdge = minOf(width, height)
            // Examples: 1920x1080 at 60 fps gives 4_2, 3840x2160 at 30 fps gives 5_1, and
            // 3840x2160 at 60 fps gives 5_2.
            return when {
                longEdge <= 1920 && shortEdge <= 1080 -> ImportAvcLevel.LEVEL_4_2
                fps <= 30.0 -> ImportAvcLevel.LEVEL_5_1
                else        -> ImportAvcLevel.LEVEL_5_2
            }
        }

        /**
         * Texture factors are bits per pixel per frame in the bitrate formula.
         */
        private const val KEEP_TEXTURE = 0.16
        private const val COMPRESS_TEXTURE = 0.08

        /**
         * Floors keep small or low-fps sources from getting a near-zero bitrate.
         */
        private const val KEEP_MIN_BPS = 2_000_000L
        private const val COMPRESS_MIN_BPS = 1_500_000L

        private const val KEEP_MAX_BPS = 100_000_000L // 100 Mbps
        private const val COMPRESS_MAX_BPS = 12_000_000L // 12 Mbps

        /**
         * Upper bound for the channel clamp in both the video and audio paths.
         */
        const val AUDIO_CHANNELS_MAX = 2
        private const val KEEP_AUDIO_BPS = 160_000L
        private const val COMPRESS_AUDIO_BPS = 128_000L
        /** 音频采样率。 */
        const val AUDIO_SAMPLE_RATE_HZ = 48_000
        /** 单声道音频。 */
        const val AUDIO_MONO_BPS = 96_000L
        /** 立体声音频。 */
        const val AUDIO_STEREO_BPS = 128_000L
        /** 无画面轨时的占位视频码率。 */
        const val AUDIO_PICTURE_BPS = 100_000L

        /** 压缩档的对齐粒度。 */
        private const val COMPRESS_ALIGNMENT = 16

        /** 保持档的对齐粒度（偶数）。 */
        private const val KEEP_ALIGNMENT = 2
    }
}
