/*
 * Chooses which tracks of a media file to keep and rewrites the file as an MP4 holding only those
 * tracks. hasSeveral cheaply checks whether a file has two or more tracks of one kind. pick ranks
 * the extractor's formats, keeping the largest decodable video and the default or first audio.
 * remux opens its own extractor and muxer and copies the picked tracks' samples in the order the
 * extractor returns them, polling stop and lowSpace as it goes. On any failure it deletes the
 * target and rethrows.
 */
package video.pose.app.album.imports

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import java.io.File
import java.nio.ByteBuffer

object ImportTrackSelect {

    // 单 sample 超过此上限则硬失败。
    private const val MAX_SAMPLE_BYTES = 64L * 1024 * 1024

    /**
     * The check runs when n++ % 64 == 0, so at samples 0, 64, 128 and so on; the first check
     * happens before anything is read.
     */
    private const val CHECK_EVERY = 64 // 每 64 个 sample 检查一次 cancel/空间

    /** remux 用的候选 track（带判定所需的元数据） */
    class Track(
        val index: Int,
        val mime: String,
        val pixels: Long, // width*height，用于选最大视频
        val isDefault: Boolean, // 音频的默认标志（is-default）
        /** 二次判定：报告可解码的视频 track 才参与选择 */
        val decodable: Boolean,
    )

    class Picked(val video: Int?, val audio: Int?)

    /** 选像素最多的可解码视频。平局取原始 index 更小者，保持确定性。 */
    fun video(tracks: List<Track>): Track? =
        tracks.filter { it.decodable && it.mime != "video/unknown" }
            .maxWithOrNull(compareBy<Track> { it.pixels }.thenBy { -it.index })

    /** 音频优先取带默认标志的音轨，否则第一条。 */
    fun audio(tracks: List<Track>): Track? = tracks.firstOrNull { it.isDefault } ?: tracks.firstOrNull()

    /**
     * 由 MediaExtractor 的原始格式表挑 track：视频经 [decodes] 二次解码判定后选最佳，
     * 音频优先取默认标志。
     */
    fun pick(formats: List<MediaFormat>, decodes: (MediaFormat) -> Boolean): Picked {
        // The list position i is used as the track index; remux builds formats from 0 until
        // trackCount, so it matches the extractor's numbering. A missing width or height gives 0
        // pixels, so that track wins only if it is the sole candidate.
        val vTracks = formats.withIndex()
            .filter { pickMime(it.value).startsWith("video/") }
            .map { (i, f) ->
                val w = pickInt(f, MediaFormat.KEY_WIDTH) ?: 0
                val h = pickInt(f, MediaFormat.KEY_HEIGHT) ?: 0
                Track(
                    index = i, mime = pickMime(f), pixels = w.toLong() * h,
                    isDefault = false, decodable = runCatching { decodes(f) }.getOrDefault(false),
                )
            }
        // Audio tracks are never tested for decodability, and isDefault is true only when the key
        // reads exactly 1.
        val aTracks = formats.withIndex()
            .filter { pickMime(it.value).startsWith("audio/") }
            .map { (i, f) ->
                Track(
                    index = i, mime = pickMime(f), pixels = 0,
                    isDefault = pickInt(f, MediaFormat.KEY_IS_DEFAULT) == 1, decodable = true,
                )
            }
        // Either index is null when no track of that kind qualifies.
        return Picked(video(vTracks)?.index, audio(aTracks)?.index)
    }

    /** 二次解码判定：存在对应的系统解码器。 */
    fun decoderExists(format: MediaFormat): Boolean =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format) != null

    /** 是否需要重封装：同源有 ≥2 条同类轨（video≥2 或 audio≥2）。 */
    fun needsRemux(videoTracks: Int, audioTracks: Int): Boolean = videoTracks > 1 || audioTracks > 1

    /** 轻量探测——素材是否有 ≥2 条同类轨，决定是否进入 remux；探测失败返回 false。 */
    fun hasSeveral(file: java.io.File): Boolean = runCatching {
        val e = MediaExtractor()
        try {
            e.setDataSource(file.path)
            // A missing mime becomes "" and counts as neither video nor audio.
            val mimes = (0 until e.trackCount).map { e.getTrackFormat(it).getString(MediaFormat.KEY_MIME) ?: "" }
            needsRemux(
                videoTracks = mimes.count { it.startsWith("video/") },
                audioTracks = mimes.count { it.startsWith("audio/") },
            )
        } finally { e.release() }
    }.getOrDefault(false)

    /**
     * 按已选 track 重封装到 MP4，未选 track 不写入、其 sample 不读。
     * sample 时间戳与同步标志原样写入（视频 sample 先经 [guard] 校验）。
     * 每 [CHECK_EVERY] 个 sample 检查 cancel/低空间；sample 过大直接拒绝，避免 OOM。
     * 失败时删除输出并抛 [ImportStageRefused]/[ImportStagePaused]/[ImportRemux.NotCopyable]。
     *
     * @param rebaseToFirstPicture false（默认）时不平移时间轴；true 时以视频首个 sample 的时间为偏移
     *   平移所有 track，平移后视频 PTS 为负则抛 pts_negative，其他 track 的负 PTS sample 跳过。
     */
    fun remux(
        source: File,
        target: File,
        stop: () -> Boolean,
        lowSpace: () -> Boolean = { false },
        guard: ImportRemux.Guard? = null,
        rebaseToFirstPicture: Boolean = false,
    ) {
        val ext = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            ext.setDataSource(source.path)
            val formats = (0 until ext.trackCount).map { ext.getTrackFormat(it) }
            val pick = pick(formats) { decoderExists(it) }
            // With no usable video the call fails before the target is touched.
            val primaryVideo = pick.video ?: throw ImportStageRefused("export_failed")
            if (lowSpace()) throw ImportStageRefused("space_short")
            target.delete()
            muxer = try {
                MediaMuxer(target.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            } catch (e: Exception) {
                throw ImportStageRefused("export_failed")
            }
            // Rotation comes only from the picked video format and has to be set before
            // muxer.start().
            formats[primaryVideo].integerOrNull(MediaFormat.KEY_ROTATION)?.let { muxer.setOrientationHint(it) }
            val toNew = HashMap<Int, Int>() // 源 track index -> 写入 muxer 的 track index
            try {
                // Every addTrack call must come before start; the muxer numbers tracks in the
                // order they are added, and toNew records that mapping.
                toNew[primaryVideo] = muxer.addTrack(formats[primaryVideo])
                pick.audio?.let { toNew[it] = muxer.addTrack(formats[it]) }
                muxer.start()
            } catch (e: Exception) {
                throw ImportStageRefused("export_failed")
            }
            // rebaseToFirstPicture 时以视频首个 sample 的时间为偏移平移所有 track。
            val rebase = if (rebaseToFirstPicture) firstSampleUs(source, primaryVideo) else 0L
            // 只选择要写入的 track。
            for (sel in toNew.keys) ext.selectTrack(sel)
            // From SDK 28 the sample size is known ahead of each read and the 1 MiB buffer grows
            // on demand. Below 28, sampleSize stays 0, so neither the size limit nor the growth
            // applies and a fixed 16 MiB buffer is used.
            var buf = if (Build.VERSION.SDK_INT >= 28) ByteBuffer.allocate(1024 * 1024) else ByteBuffer.allocate(16 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            var n = 0
            while (true) {
                if (n++ % CHECK_EVERY == 0) {
                    if (stop()) throw ImportStagePaused()
                    if (lowSpace()) throw ImportStageRefused("space_short")
                }
                val ti = ext.sampleTrackIndex
                if (ti < 0) break
                val sampleSize = if (Build.VERSION.SDK_INT >= 28) ext.sampleSize else 0L
                // For example, a 70 MiB sample exceeds the 64 MiB limit and is refused.
                if (sampleSize > MAX_SAMPLE_BYTES) throw ImportStageRefused("export_failed")
                if (sampleSize > buf.capacity()) buf = ByteBuffer.allocate(sampleSize.toInt())
                val size = ext.readSampleData(buf, 0)
                if (size < 0) break
                val pts = ext.sampleTime - rebase // 未平移时 rebase=0
                // Example: the first video sample is at 40000 us, so rebase is 40000 and an audio
                // sample at 20000 becomes -20000 and is skipped. A video sample earlier than that
                // first sample stops the remux instead.
                if (rebaseToFirstPicture && pts < 0) {
                    // 平移后 PTS 为负：视频无法无损转封→拒绝；其他 track 跳过该 sample。
                    if (ti == primaryVideo) throw ImportRemux.NotCopyable("pts_negative")
                    ext.advance(); continue
                }
                // Only the key-frame bit is carried over to the output; every other sample flag is
                // written as 0.
                val syncFlag = (ext.sampleFlags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                if (guard != null && ti == primaryVideo) guard.video(pts, syncFlag, size)
                info.set(0, size, pts, if (syncFlag) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                // getValue cannot miss here, because only tracks in toNew were selected. A write
                // failure is reported as space_short when space is low at that moment.
                try { muxer.writeSampleData(toNew.getValue(ti), buf, info) } catch (e: Exception) {
                    throw ImportStageRefused(if (lowSpace()) "space_short" else "export_failed")
                }
                ext.advance()
            }
            try { muxer.stop() } catch (e: Exception) {
                throw ImportStageRefused(if (lowSpace()) "space_short" else "export_failed")
            }
            runCatching { muxer.release() }
            runCatching { ext.release() }
        } catch (t: Throwable) {
            runCatching { muxer?.release() }
            runCatching { ext.release() }
            target.delete() // 异常退出删除输出，不留半成品
            throw t
        }
    }

    /** 取指定 track 首个 sample 的时间（不小于 0）；拿不到兜底 0。 */
    private fun firstSampleUs(source: File, trackIndex: Int): Long {
        val ex = MediaExtractor()
        return try {
            ex.setDataSource(source.path)
            ex.selectTrack(trackIndex)
            ex.sampleTime.coerceAtLeast(0L)
        } catch (_: Exception) { 0L } finally { runCatching { ex.release() } }
    }

    /**
     * A missing or unreadable mime gives "", which matches neither the video/ nor the audio/
     * prefix.
     */
    private fun pickMime(f: MediaFormat): String = runCatching { f.getString(MediaFormat.KEY_MIME) }.getOrNull() ?: ""

    /**
     * Returns null when the key is absent or cannot be read as an integer.
     */
    private fun pickInt(f: MediaFormat, key: String): Int? =
        if (f.containsKey(key)) runCatching { f.getInteger(key) }.getOrNull() else null

    private fun MediaFormat.integerOrNull(key: String): Int? =
        if (containsKey(key)) runCatching { getInteger(key) }.getOrNull() else null
}
