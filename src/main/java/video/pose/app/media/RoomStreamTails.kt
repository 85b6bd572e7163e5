/*
 * Builds the tail of a recorded media stream from Room rows for one camera, answering whether it
 * is still pending, should be retried, or has ended. For a stream that is no longer writing, it
 * hashes each staged init and part file, seals the intact ones, and collects missing or damaged
 * ones as lost ranges. Any unreadable file or failed seal aborts the pass with Retry; assets
 * sealed before that point stay sealed, so the next pass skips them.
 */
package video.pose.app.media

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.app.interval.PoseV2Database
import video.pose.core.interval.LostRange
import video.pose.core.interval.StreamEnd
import video.pose.core.interval.StreamTail
import video.pose.core.interval.StreamTailAnswer
import video.pose.core.interval.StreamTails
import video.pose.core.media.AssetState

/**
 * [StreamTails] の Room 実装。
 *
 * `WRITING` の stream や別 camera の stream は [StreamTailAnswer.Waiting]。
 * それ以外は `STAGED` の init / part の source file を検証し、無事なものは seal し、
 * 欠落・破損したものは [LostRange] として [StreamEnd] に載せる。
 */
class RoomStreamTails internal constructor(
  private val db: PoseV2Database,
  private val cameraId: String,
  private val mediaRoot: File,
  durability: SourceDurability? = null,
  // この値以下の execution は、stream が無ければ終わったものとみなす
  private val earlierThrough: Long = 0L,
) : StreamTails {

  // 指定が無ければ mediaRoot 上の AndroidAssetFiles を使う
  private val durability: SourceDurability by lazy { durability ?: AndroidAssetFiles(mediaRoot) }

  /**
   * Fetched from db on every access rather than cached.
   */
  private val dao get() = db.mediaIndexDao()

  // 完了を通知された execution の id
  private val finished: MutableSet<Long> = ConcurrentHashMap.newKeySet()

  /**
   * Once an id is here, ofExecution answers Ended(null) instead of Waiting for that execution when
   * it has no stream.
   */
  fun executionFinished(executionId: Long) {
    finished.add(executionId)
  }

  override suspend fun ofStream(streamId: String): StreamTailAnswer = withContext(Dispatchers.IO) {
    // An unknown stream id is treated as not yet written, so the caller waits.
    val stream = dao.stream(streamId) ?: return@withContext StreamTailAnswer.Waiting
    answer(stream)
  }

  override suspend fun ofExecution(executionId: Long): StreamTailAnswer =
    withContext(Dispatchers.IO) {
      val stream = dao.streamOfExecution(cameraId, executionId)
      // Example with earlierThrough = 5: id 9 with no stream and not finished gives Waiting, while
      // id 1_000_000_000_003 gives Ended(null) because 3 is not above 5.
      when {
        stream != null -> answer(stream)
        // stream が無くても、未完了で earlierThrough より新しい execution は
        // これから stream を持ち得るので待つ。1_000_000_000_000 以上の id は
        // その offset を引いた値でも earlierThrough と比べる
        executionId > earlierThrough &&
          (executionId < 1_000_000_000_000L ||
            executionId - 1_000_000_000_000L > earlierThrough) &&
          executionId !in finished
        -> StreamTailAnswer.Waiting
        else -> StreamTailAnswer.Ended(null)
      }
    }

  private suspend fun answer(stream: MediaStreamRow): StreamTailAnswer {
    // 別 camera の stream と書き込み中の stream はまだ tail を出さない
    if (stream.cameraId != cameraId || stream.status == "WRITING") {
      return StreamTailAnswer.Waiting
    }
    // CancellationException is rethrown so coroutine cancellation still propagates; any other
    // failure while building the tail becomes Retry.
    return try {
      tail(stream)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      StreamTailAnswer.Retry
    }
  }

  private suspend fun tail(stream: MediaStreamRow): StreamTailAnswer {
    val streamId = stream.streamId
    val lost = ArrayList<LostRange>()
    // Maps track id to the lost reason of its init, so every part of that track can be marked lost
    // below.
    val lostInits = HashMap<Int, String>()

    // init が欠落・破損した track は、後で全 part を lost にする
    for (init in dao.streamInitStates(streamId)) {
      if (init.state != "STAGED") continue
      when (source(init)) {
        Source.MISSING -> lostInits[init.trackId] = INIT_MISSING
        Source.CORRUPT -> lostInits[init.trackId] = INIT_CORRUPT
        Source.UNREADABLE -> return StreamTailAnswer.Retry
        Source.INTACT -> if (!seal(init)) return StreamTailAnswer.Retry
      }
    }

    for (track in dao.streamTrackParts(streamId)) {
      val lostInit = lostInits[track.trackId]
      if (lostInit != null) {
        // The whole track, 1..lastPart, becomes one range with the init reason.
        add(lost, track.trackId, 1L, track.lastPart, lostInit)
        continue
      }
      // STAGED が無く part が 1..lastPart で揃っていれば調べることはない
      if (track.stagedCount == 0L && track.partCount == track.lastPart) continue
      // Next sequence number the walk expects; for parts 1, 2, 5 it gives a NOT_INDEXED range
      // 3..4.
      var expected = 1L
      for (part in dao.streamPartStates(streamId, track.trackId)) {
        if (part.partSequence > expected) {
          // index に無い part の抜け
          add(lost, track.trackId, expected, part.partSequence - 1L, NOT_INDEXED)
        }
        if (part.state == "STAGED") {
          when (source(part)) {
            Source.MISSING -> add(lost, track.trackId, part.partSequence, part.partSequence, SOURCE_MISSING)
            Source.CORRUPT -> add(lost, track.trackId, part.partSequence, part.partSequence, SOURCE_CORRUPT)
            Source.UNREADABLE -> return StreamTailAnswer.Retry
            Source.INTACT -> if (!seal(part)) return StreamTailAnswer.Retry
          }
        }
        expected = part.partSequence + 1L
      }
    }
    // track 1 を優先し、無ければ先頭の track の最後に publish された part を使う
    val tracks = dao.streamTrackParts(streamId)
    // Null when the stream has no tracks or the chosen track has no published part, and then the
    // tail carries no sealed time.
    val marker = (tracks.firstOrNull { it.trackId == 1 } ?: tracks.firstOrNull())
      ?.let { dao.lastPublishedPart(streamId, it.trackId) }
    // track ごとの最終 part
    val ends = LinkedHashMap<Int, Long>()
    // LinkedHashMap keeps the order of the tracks as the dao returned them.
    for (track in tracks) ends[track.trackId] = track.lastPart
    val end = StreamEnd.bounded(ends, lost)
    return StreamTailAnswer.Ended(
      StreamTail(streamId, stream.bootId, stream.startedElapsedMs, marker?.sealedElapsedMs, end),
    )
  }

  /** 同じ track・reason で直前の range に続く範囲は、その range に連結する。 */
  private fun add(
    list: MutableList<LostRange>,
    trackId: Int,
    from: Long,
    to: Long,
    reason: String,
  ) {
    // Merges only with the last element, so ranges must arrive in track and sequence order; for
    // example, a last range of track 1, 3..4, source_missing plus track 1, 5..5, source_missing
    // becomes 3..5.
    val last = list.lastOrNull()
    if (last != null && last.trackId == trackId && last.reason == reason &&
        last.toSeq + 1 == from
    ) {
      list[list.lastIndex] = last.copy(toSeq = to)
    } else {
      list.add(LostRange(trackId, from, to, reason))
    }
  }

  /**
   * source file をサイズと SHA-256 で検証する。読み取り中にサイズや更新時刻が
   * 変わった場合や IO error は [Source.UNREADABLE]。
   */
  private fun source(part: StreamPartState): Source {
    // An unsafe root yields UNREADABLE, so the caller retries rather than recording the part as
    // lost.
    val safeRoot = OwnedMediaPath.isSafeRoot(mediaRoot)
    if (!safeRoot) return Source.UNREADABLE
    val path = try {
      OwnedMediaPath.resolve(mediaRoot.absoluteFile, part.relativePath).toPath()
    } catch (_: IllegalArgumentException) {
      return Source.UNREADABLE
    } catch (_: UnsafeMediaPathException) {
      return Source.UNREADABLE
    }
    return try {
      val before = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
      // A link, a non-regular file or a size mismatch is judged CORRUPT without hashing.
      if (before.isSymbolicLink || !before.isRegularFile || before.size() != part.sizeBytes) {
        Source.CORRUPT
      } else {
        val digest = MessageDigest.getInstance("SHA-256")
        var read = 0L
        Files.newByteChannel(path, setOf(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)).use { channel ->
          val buffer = ByteBuffer.allocate(64 * 1024)
          while (true) {
            buffer.clear()
            val chunk = channel.read(buffer)
            if (chunk < 0) break
            read += chunk
            // 宣言されたサイズを超えて読めたら読み取り中に変わっている
            if (read > part.sizeBytes) return Source.UNREADABLE
            buffer.flip()
            digest.update(buffer)
          }
        }
        val after = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        // A file that changed size or modification time during the read gives UNREADABLE, a retry,
        // rather than CORRUPT.
        if (read != part.sizeBytes ||
          after.size() != before.size() ||
          after.lastModifiedTime() != before.lastModifiedTime()
        ) {
          Source.UNREADABLE
        } else if (digest.digest().joinToString("") { "%02x".format(it) } != part.sha256Hex) {
          Source.CORRUPT
        } else {
          Source.INTACT
        }
      }
    } catch (_: NoSuchFileException) {
      Source.MISSING
    } catch (_: IOException) {
      Source.UNREADABLE
    }
  }

  /** file を durable にして asset を SEALED にする。失敗したら false。 */
  private suspend fun seal(part: StreamPartState): Boolean {
    return try {
      // The file is made durable before the asset is marked SEALED, so a failure here leaves the
      // asset STAGED.
      durability.ensureDurable(part.relativePath)
      val index = RoomMediaIndex(db)
      val asset = index.assetFromRow(
        checkNotNull(dao.assetByRelativePath(part.relativePath)),
      )
      index.seal(asset.copy(state = AssetState.SEALED))
      true
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      false
    }
  }

  /**
   * MISSING and CORRUPT become lost ranges, UNREADABLE forces a retry, INTACT is sealed.
   */
  private enum class Source { MISSING, CORRUPT, UNREADABLE, INTACT }

  /**
   * These strings are the reasons stored in LostRange; add merges ranges only when the reasons are
   * equal.
   */
  companion object {
    const val INIT_MISSING = "init_source_missing"
    const val INIT_CORRUPT = "init_source_corrupt"
    const val SOURCE_MISSING = "source_missing"
    const val SOURCE_CORRUPT = "source_corrupt"
    const val NOT_INDEXED = "not_indexed"
  }
}
