/*
 * Holds a fixed table of supported video playback configurations and checks reported codec strings
 * and stream parameters against it. Each Entry pairs a codec, profile, maximum level, tier and bit
 * depth with an exact frame size, frame rate and bitrate ceiling. probeCodecString turns an entry
 * into a codec string, and parse turns AVC, HEVC or AV1 strings back into a Parsed value for
 * contains and describe. The object initializes in declaration order, so the regexes exist before
 * entries is built, and the closing init block checks the finished list.
 */
package video.pose.core.media

object PlaybackCatalog {
    const val VERSION = 1

    data class Entry(
        val id: String,
        val productProfile: String,
        val codec: VideoCodecFamily,
        val profile: Int,
        val maxLevel: Int,
        val highTier: Boolean,
        val bitDepth: Int,
        val width: Int,
        val height: Int,
        val fps: Int,
        val maxBitrateBps: Int,
    ) {
        init {
            // If any check fails, IllegalArgumentException is thrown while entries is being built,
            // so one bad entry makes the whole object fail to initialize.
            require(id.matches(ID) && width > 0 && height > 0 && fps > 0 && maxBitrateBps > 0 && bitDepth == 8)
        }

        val probeCodecString: String
            get() = when (codec) {
                // Profile 100 with level 41 formats as avc1.640029, and the middle byte is always
                // written as 00.
                VideoCodecFamily.H264 -> "avc1.%02X00%02X".format(profile, maxLevel)
                // The HEVC 720p entry renders as hvc1.1.6.L123.B0; any profile other than 1 writes
                // 4 in the third field.
                VideoCodecFamily.HEVC -> "hvc1." + profile + "." + (if (profile == 1) "6" else "4") +
                    "." + (if (highTier) 'H' else 'L') + maxLevel + ".B0"
                // The AV1 720p entry renders as av01.0.09M.08, zero-padded so that the AV1 regex
                // can read it back.
                VideoCodecFamily.AV1 -> ("av01." + profile + ".%02d%c.%02d").format(
                    maxLevel,
                    if (highTier) 'H' else 'M',
                    bitDepth,
                )
            }

        fun contains(
            codecString: String,
            width: Int,
            height: Int,
            fps: Int,
            bitrateBps: Int,
        ): Boolean {
            // Size and frame rate must match exactly, and bitrate must be between 1 and the
            // ceiling; these cheap checks run before any regex.
            if (width != this.width || height != this.height || fps != this.fps || bitrateBps !in 1..maxBitrateBps) {
                return false
            }
            val parsed = parse(codecString) ?: return false
            // The parsed level may be below maxLevel, so avc1.64001F (level 31) fits the avc-high
            // 720p entry, but level 0 or anything above the maximum does not.
            return parsed.codec == codec &&
                parsed.profile == profile &&
                parsed.level in 1..maxLevel &&
                parsed.highTier == highTier &&
                parsed.bitDepth == bitDepth
        }
    }

    data class Aac(val codecString: String, val sampleRateHz: Int, val channelCount: Int, val bitrateBps: Int)

    // Must be initialized before the entries below, which validate their ids against ID.
    private val ID = Regex("[a-z0-9]+(?:[-/][a-z0-9]+)*")
    private val AVC = Regex("(?:avc1|avc3)\\.([0-9a-fA-F]{2})[0-9a-fA-F]{2}([0-9a-fA-F]{2})")
    private val HEVC = Regex("(?:hvc1|hev1)\\.([0-9]{1,2})\\.[0-9a-fA-F]{1,8}\\.([LH])([0-9]{1,3})(?:\\.[0-9a-fA-F]{1,2}){0,6}")
    private val AV1 = Regex("av01\\.([0-2])\\.([0-9]{2})([MH])\\.(08|10|12)")

    val AAC = Aac("mp4a.40.2", 48_000, 1, 128_000)
    private const val P720 = "p720-30"
    val entries: List<Entry> = buildList {
        addAll(
            listOf(
                p720("av1-main", VideoCodecFamily.AV1, 0, 9),
                p720("hevc-main", VideoCodecFamily.HEVC, 1, 123),
                p720("avc-high", VideoCodecFamily.H264, 100, 41),
                p720("avc-main", VideoCodecFamily.H264, 77, 41),
                p720("avc-baseline", VideoCodecFamily.H264, 66, 41),
            ),
        )
        addAll(
            listOf(60, 30).map { fps ->
                Entry(
                    "p1080-$fps/avc-high",
                    "p1080-$fps",
                    VideoCodecFamily.H264,
                    100,
                    51,
                    false,
                    8,
                    1920,
                    1080,
                    fps,
                    if (fps == 60) 16_000_000 else 12_000_000,
                )
            },
        )
        addAll(
            listOf(720 to 1600, 1600 to 720, 1080 to 2400, 2400 to 1080).flatMap { (width, height) ->
                listOf(66 to "baseline", 77 to "main", 100 to "high").map { (profile, name) ->
                    val strict = minOf(width, height) == 1080
                    // Sizes whose short side is 1080 get level 51 and 6 Mbps; the 720-wide pair
                    // gets level 40 and 4 Mbps.
                    Entry(
                        "screen-${width}x$height-30/avc-$name",
                        "screen-${width}x$height-30",
                        VideoCodecFamily.H264,
                        profile,
                        if (strict) 51 else 40,
                        false,
                        8,
                        width,
                        height,
                        30,
                        if (strict) 6_000_000 else 4_000_000,
                    )
                }
            },
        )
        // Camera-specific entries.
        addAll(
            listOf(
                Triple(720, 1600, 15),
                Triple(1600, 720, 15),
                Triple(720, 1600, 10),
                Triple(1600, 720, 10),
                Triple(1280, 720, 15),
                Triple(640, 480, 15),
            ).flatMap { (width, height, fps) ->
                listOf(66 to "baseline", 100 to "high").map { (profile, name) ->
                    val base = "screen-camera-v1-${width}x$height-${fps}"
                    Entry(
                        "$base/avc-$name",
                        base,
                        VideoCodecFamily.H264,
                        profile,
                        41,
                        false,
                        8,
                        width,
                        height,
                        fps,
                        4_000_000,
                    )
                }
            },
        )
    }

    /**
     * Joins the id, codec string, size, frame rate and bitrate ceiling of every entry in list
     * order, so reordering, adding or editing entries changes it.
     */
    internal val declarationRevision = entries.joinToString("|") {
        "${it.id}:${it.probeCodecString}:${it.width}x${it.height}@${it.fps}:${it.maxBitrateBps}"
    }

    private fun p720(id: String, codec: VideoCodecFamily, profile: Int, level: Int) =
        Entry("$P720/$id", P720, codec, profile, level, false, 8, 1280, 720, 30, 4_000_000)

    fun entry(id: String) = entries.firstOrNull { it.id == id }

    /**
     * Returns null when nothing matches, and the earlier entry in the list wins if more than one
     * matches.
     */
    fun entryFor(codecString: String, width: Int, height: Int, fps: Int, bitrateBps: Int): Entry? =
        entries.firstOrNull { it.contains(codecString, width, height, fps, bitrateBps) }

    /**
     * H264 is reported with tier none, because parse always sets highTier false for AVC.
     */
    fun describe(codecString: String): String = parse(codecString)?.let {
        "profile=${it.profile} level=${it.level} tier=${
            when {
                it.codec == VideoCodecFamily.H264 -> "none"
                it.highTier -> "high"
                else -> "main"
            }
        } bitDepth=${it.bitDepth}"
    } ?: "unparsed"

    internal fun parse(codecString: String): Parsed? {
        // Input longer than 64 characters is rejected before any regex runs.
        if (codecString.length > 64) return null
        AVC.matchEntire(codecString)?.let {
            // The first and third hex byte pairs are the profile and level; the byte between them
            // is ignored, and bit depth is taken as 8.
            return Parsed(VideoCodecFamily.H264, it.groupValues[1].toInt(16), it.groupValues[2].toInt(16), false, 8)
        }
        HEVC.matchEntire(codecString)?.let {
            val profile = it.groupValues[1].toInt()
            // Bit depth comes from the profile alone, so under Entry's 8-bit rule only profile-1
            // HEVC strings can match an entry.
            return Parsed(VideoCodecFamily.HEVC, profile, it.groupValues[3].toInt(), it.groupValues[2] == "H", if (profile == 1) 8 else 10)
        }
        AV1.matchEntire(codecString)?.let {
            // Group 2 is the two-digit level, so 09 parses as 9.
            return Parsed(VideoCodecFamily.AV1, it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3] == "H", it.groupValues[4].toInt())
        }
        return null
    }

    class Parsed(val codec: VideoCodecFamily, val profile: Int, val level: Int, val highTier: Boolean, val bitDepth: Int)

    init {
        /**
         * Ids must be unique so that entry(id) finds exactly one entry.
         */
        check(entries.map { it.id }.toSet().size == entries.size)
        /**
         * The list holds 31 entries (5 at 720p, 2 at 1080p, 12 screen and 12 camera), so only one
         * more fits before this check throws.
         */
        check(entries.size <= 32)
    }
}
