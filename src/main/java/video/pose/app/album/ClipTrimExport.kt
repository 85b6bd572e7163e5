/*
 * Exports a trimmed and optionally reframed clip from an offline copy of a recording run. The
 * export method, under one mutex, gets the copy's segments, turns the kept range into per-segment
 * cuts with cuts, checks free space, and has the injected exporter write a temp file. It then
 * validates that file's duration and renames it to a name built from recording time and device
 * zone. The temp file is deleted before and after every attempt.
 */
package video.pose.app.album

import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ClipTrimExport(
    private val owner: String,
    private val files: AlbumCopyFiles,
    private val copy: suspend (CopyKey) -> List<ScanSegment>?,
    private val export: suspend (
        cuts: List<TrimCut>,
        output: File,
        flip: ClipFrame?,
        cutsStillAllowed: () -> Boolean,
    ) -> Unit,
    private val validate: (file: File, outputTargetUs: Long) -> Unit = { _, _ -> },
    private val freeFloorBytes: Long = FREE_FLOOR_BYTES,
    /** 拍摄起 epoch 毫秒；默认无源（null） */
    private val recordingTime: (TrimKey) -> Long? = { null },
    /** 各设备时区；默认取系统时区 */
    private val deviceZone: (deviceKey: String) -> ZoneId = { ZoneId.systemDefault() },
) {
    // Serializes exports on this instance, since each attempt reuses the same fixed temp file name
    // inside the copy directory.
    private val single = Mutex()

    /**
     * 补齐 → 按保留区间裁剪 → 校验时长 → 改名落入 copy 目录（名取拍摄本地时间）。
     * 全程持单锁；失败时删除临时文件。
     */
    suspend fun export(
        key: TrimKey,
        trim: RunTrim?,
        frame: ClipFrame?,
        allowed: () -> Boolean = { true },
    ): File {
        single.withLock {
            // Either a trim or a frame that has a canonical form is required.
            check(trim != null || frame?.canonical() != null) { "nothing_to_export" }
            val copyKey = CopyKey(owner, key.clip.sessionId, key.clip.runId, key.cameraId)
            // 单锁：补齐 → cuts → space → export → validate → commit 全程。
            val segs = copy(copyKey) ?: error("copy_not_offline")
            val cuts = cuts(segs, trim)
            // 保留区间与补齐段无交集 → 不产副本。
            check(cuts.isNotEmpty()) { "trim_not_in_copy" }
            val copyDir = files.copy(copyKey)
            val target = File(copyDir, name(key.cameraId, recordingTime(key), deviceZone(key.cameraId)))
            val tmp = File(target.parentFile, TMP_NAME)
            try {
                tmp.delete()
                // 空间预检：各唯一输入大小之和 + 地板；不足 → trim_no_space
                val need = cuts.map { it.inputPath }.distinct().sumOf { File(it).length() }
                // Example: 2000 MiB usable minus 1600 MiB needed leaves 400 MiB, below the 500 MiB
                // floor, so this fails.
                check(files.usableBytes() - need >= freeFloorBytes) { "trim_no_space" }
                export.invoke(cuts, tmp, frame?.canonical(), allowed)
                // Expected duration is the sum of the cut lengths in microseconds.
                withContext(Dispatchers.IO) { validate(tmp, cuts.sumOf { it.inputToUs - it.inputFromUs }) }
                check(tmp.renameTo(target)) { "trim_commit" }   // 成功改名落地；失败时 finally 删 tmp
            } finally {
                // After a successful rename tmp no longer exists, so this only removes leftovers
                // from a failed attempt.
                tmp.delete()
            }
            return target
        }
    }

    companion object {
        private const val TMP_NAME = "trim-export.tmp.mp4"
        private const val FREE_FLOOR_BYTES = 500L * 1024 * 1024

        /**
         * 保留区间 × 补齐覆盖段表 → 段内裁剪指令（微秒）。遇无来源或零时长段即停止。
         */
        fun cuts(segments: List<ScanSegment>, trim: RunTrim?): List<TrimCut> {
            val out = mutableListOf<TrimCut>()
            var base = 0L
            for (seg in segments) {
                // base cannot advance past a segment without a known duration, so all later
                // segments are skipped.
                val d = seg.source?.durationUs ?: break
                if (d <= 0) break
                // base is this segment's start on the run timeline. Example: two 10 s segments
                // with trim 5000..15000 ms give 5 s..10 s from the first and 0..5 s from the
                // second.
                val from = if (trim == null) 0L else (trim.fromMs * 1000 - base).coerceIn(0L, d)
                val to = if (trim == null) d else (trim.toMs * 1000 - base).coerceIn(0L, d)
                if (to > from) out += TrimCut(seg.file.path, from, to)
                base += d
            }
            return out
        }

        /**
         * 导出名：复用相册标题，加 .mp4 后缀。
         */
        fun name(cameraId: String, createdMs: Long? = null, zone: ZoneId = ZoneId.systemDefault()): String =
            "${clipVideoTitle(cameraId, createdMs, zone)}.mp4"
    }
}
