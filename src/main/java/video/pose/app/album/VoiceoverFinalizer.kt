/*
 * Moves a voiceover draft row to its final state: READY with audio size, hash, timeline and
 * optional face, FAILED, or deleted when no audio frames were recorded. run and recover share one
 * mutex and runLocked, which skips keys still marked as writing, does file work on the IO
 * dispatcher, then re-reads the row in a transaction before writing. recover also deletes orphaned
 * and .part files, then releases awaitRecovered callers.
 */
package video.pose.app.album

import androidx.room.withTransaction

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

import video.pose.app.interval.PoseV2Database
import video.pose.app.media.VoiceoverRecorder
import video.pose.core.util.toHex

/** Finalizes voiceover drafts: marks them READY or FAILED, or removes empty ones. */
class VoiceoverFinalizer internal constructor(
  private val db: PoseV2Database,
  private val owner: String,
  private val files: VoiceoverFiles,
  private val changed: () -> Unit = {},
) {
  // Serializes run and recover so no row is finalized twice at once.
  private val gate = Mutex()
  private val dao get() = db.runVoiceoverDao()
  // Keys still being written; guarded by its own monitor because writing and written are not
  // suspending.
  private val open = hashSetOf<VoiceoverKey>()
  // Completed in recover's finally, so waiters resume even if recovery throws.
  private val recovered = CompletableDeferred<Unit>()

  fun writing(key: VoiceoverKey) { synchronized(open) { open += key } }
  fun written(key: VoiceoverKey) { synchronized(open) { open -= key } }
  private fun isWriting(key: VoiceoverKey) = synchronized(open) { key in open }
  private fun writingStems() = synchronized(open) { open.map { files.stem(owner, it) }.toSet() }

  suspend fun awaitRecovered() {
    recovered.await()
  }

  suspend fun run(
    key: VoiceoverKey,
    interrupted: VoiceoverInterruption? = null,
    truncatedMs: Long? = null,
    keepFace: Boolean = true,
  ): Result = gate.withLock { runLocked(key, interrupted, truncatedMs, keepFace) }

  private suspend fun runLocked(
    key: VoiceoverKey,
    interrupted: VoiceoverInterruption?,
    truncatedMs: Long?,
    keepFace: Boolean,
  ): Result {
    if (isWriting(key)) return Result.SKIPPED
    val row = dao.row(owner, key.riderId, key.sessionId, key.runId, key.id) ?: return Result.SKIPPED
    if (row.state != "DRAFT" || row.failed) return Result.SKIPPED
    val reason = interrupted?.key ?: row.interrupted
    // Any finalize error, including a failed timeline check, becomes null and marks the row
    // FAILED; cancellation still propagates.
    val done =
      try {
        withContext(Dispatchers.IO) { finalize(row, keepFace) }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        null
      }
    val finished =
      db.withTransaction {
        val now = dao.row(owner, key.riderId, key.sessionId, key.runId, key.id)
        // Re-read because file work ran outside the transaction and the row may have changed
        // meanwhile.
        if (now == null || now.state != "DRAFT" || now.failed) return@withTransaction Result.SKIPPED
        if (done == null) {
          dao.put(now.copy(interrupted = reason, truncatedMs = truncatedMs, failed = true))
          return@withTransaction Result.FAILED
        }
        // Zero complete frames means nothing usable was recorded, so the row is deleted.
        if (done.units == 0L) {
          dao.delete(owner, key.riderId, key.sessionId, key.runId, key.id)
          return@withTransaction Result.REMOVED
        }
        dao.put(now.copy(
          state = "READY",
          interrupted = reason,
          truncatedMs = truncatedMs,
          durationMs = done.durationMs,
          audioBytes = done.bytes,
          audioSha256 = done.sha256,
          timeline = done.timeline,
          dirty = true,
          retryAtMs = 0L,
          faceJson = done.face?.json()?.toString(),
        ))
        Result.READY
      }
    // Files are deleted only after the row delete commits.
    if (finished == Result.REMOVED) withContext(Dispatchers.IO) { deleteFiles(row.audioStem) }
    // changed fires for every outcome except SKIPPED.
    if (finished != Result.SKIPPED) changed()
    return finished
  }

  // Returns how many drafts ended READY or REMOVED.
  suspend fun recover(): Int = try {
    gate.withLock {
      var count = 0
      for (row in dao.drafts(owner)) {
        val key = VoiceoverKey(row.riderId, row.sessionId, row.runId, row.id)
        val reason = row.interrupted?.let { VoiceoverInterruption.of(it) } ?: VoiceoverInterruption.BACKGROUND
        if (runLocked(key, reason, null, keepFace = true) in setOf(Result.READY, Result.REMOVED)) count++
      }
      val live = dao.all(owner).map { it.audioStem }.toSet() + writingStems()
      withContext(Dispatchers.IO) {
        files.ownerDir(owner).listFiles()?.forEach { file ->
          val stem = "voiceovers/${file.parentFile!!.name}/${file.name.substringBefore('.')}"
          // writingStems is re-read per file to spare recordings started mid-sweep; .part files
          // are deleted even for live rows.
          if (stem !in writingStems() && (file.name.endsWith(".part") || stem !in live)) file.delete()
        }
      }
      count
    }
  } finally {
    recovered.complete(Unit)
  }

  private fun finalize(row: RunVoiceoverRow, keepFace: Boolean): Finalized {
    val audio = files.audio(row.audioStem)
    // A missing audio file reads as empty and yields zero units.
    val bytes = if (audio.isFile) audio.readBytes() else byteArrayOf()
    val (units, kept) = VoiceoverRecorder.completeFrames(bytes)
    if (units == 0L) return Finalized(0, 0, 0, "", "")
    // Cuts the bytes beyond the kept length and syncs, so the stored size and hash match the file
    // on disk.
    if (kept < bytes.size) RandomAccessFile(audio, "rw").use { file ->
      file.setLength(kept.toLong())
      file.fd.sync()
    }
    val duration = VoiceoverRecorder.durationMs(units).coerceAtMost(15 * 60_000L)
    val hash = MessageDigest.getInstance("SHA-256").digest(bytes.copyOf(kept)).toHex()
    val events = VoiceoverJournal.read(files.events(row.audioStem))
    val timeline = build(row, events, duration)
    check(VoiceoverTimeline.validate(timeline, null) == null) { "timeline" }
    val face = if (keepFace) faceOf(row, duration) else null
    // A wanted face that could not be built has its video removed.
    if (keepFace && face == null) files.face(row.audioStem).delete()
    return Finalized(units, kept.toLong(), duration, hash, timeline.encode(), face)
  }

  // Any failure here yields null and leaves the audio result intact.
  private fun faceOf(row: RunVoiceoverRow, durationMs: Long): VoiceoverFace? =
    runCatching {
      val video = files.face(row.audioStem)
      val part = VoiceoverFaceFile.cut(video) ?: return@runCatching null
      val meta = files.events(row.audioStem).useLines {
        it.firstOrNull { line -> line.startsWith("[\"face\",") }
      }?.let { Json.parseToJsonElement(it) as JsonArray } ?: return@runCatching null
      val start = meta.long(1)
      // Clamps the clip to the audio: 60000 ms of audio, start 58000, clip 5000 gives 2000; a
      // start at or past the end yields null.
      val duration = minOf(part.durationMs, durationMs - start)
      if (duration < 1L) return@runCatching null
      val digest = MessageDigest.getInstance("SHA-256").run {
        video.inputStream().use { input ->
          val buffer = ByteArray(64 * 1024)
          while (true) { val read = input.read(buffer); if (read < 0) break; update(buffer, 0, read) }
        }
        digest().toHex()
      }
      // The last faceEnd line's third entry wins over the face line's fifth.
      VoiceoverFace(
        VoiceoverFace.parts(part.bytes), part.bytes,
        digest, start, duration,
        meta.long(2).toInt(), meta.long(3).toInt(),
        files.events(row.audioStem).useLines { lines ->
          lines.filter { line -> line.startsWith("[\"faceEnd\",") }.lastOrNull()
            ?.let { Json.parseToJsonElement(it) as JsonArray }?.getOrNull(2)?.let { (it as JsonPrimitive).content }
        } ?: (meta[4] as JsonPrimitive).content,
      )
    }.getOrNull()

  private fun deleteFiles(stem: String) = listOf(
    files.audio(stem), files.events(stem), files.part(stem),
    files.face(stem), files.facePart(stem),
  ).forEach(File::delete)

  private class Finalized(
    val units: Long,
    val bytes: Long,
    val durationMs: Long,
    val sha256: String,
    val timeline: String,
    val face: VoiceoverFace? = null,
  )

  companion object {
    // Keeps the stored timeline only when it parses to an At event; otherwise null.
    fun seed(row: RunVoiceoverRow) = row.timeline
      ?.let { runCatching { VoiceoverEvent.fromJson(Json.parseToJsonElement(it)) }.getOrNull() as? VoiceoverEvent.At }

    internal fun build(row: RunVoiceoverRow, events: List<VoiceoverEvent>, durationMs: Long): VoiceoverTimeline {
      val at = events.firstOrNull() as? VoiceoverEvent.At
      // Uses the first journal event if it is an At at time zero, else the row's seed reset to
      // zero; with neither, build throws.
      val start = at?.takeIf { it.t == 0L } ?: seed(row)?.copy(t = 0) ?: error("no start")
      val kept = mutableListOf<VoiceoverEvent>(start)
      // Budget starts at the start event's length plus a fixed 43; each kept event adds its UTF-8
      // size plus one.
      var bytes = start.encode().length + 26 + 1 + 16
      var last = 0L
      for (event in events.drop(if (events.firstOrNull() == start) 1 else 0)) {
        // Drops journal End events, events past the duration and events earlier than the last kept
        // one: with 5000 ms, At(0), A(1000), B(800), C(6000) keeps At and A.
        if (event is VoiceoverEvent.End || event.t > durationMs || event.t < last) continue
        val size = event.encode().encodeToByteArray().size + 1
        // Stops at 2999 kept events or when MAX_BYTES would be exceeded.
        if (kept.size >= 2998 + 1 || bytes + size > VoiceoverTimeline.MAX_BYTES) break
        kept += event
        bytes += size
        last = event.t
      }
      kept += VoiceoverEvent.End(durationMs)
      return VoiceoverTimeline(durationMs, kept)
    }
  }

  enum class Result { READY, REMOVED, FAILED, SKIPPED }
}

/**
 * Throws on a missing, non-primitive or non-numeric entry; faceOf catches it.
 */
private fun JsonArray.long(index: Int) = (this[index] as JsonPrimitive).content.toLong()
