/*
 * Keeps a disk cache of small poster images for runs, each stored as a file named by the SHA-256
 * hex of its bytes. learn and seed map RunPosterKey to server ids, and want and prepare queue
 * downloads of ids whose files are absent. A background loop batches those keys through
 * remote.fetch, checks each poster and stores it with keep. Keys with no id go to a second loop
 * that calls make and publish, which upload encoded bytes and store them locally. The wanted,
 * pending and interested sets are guarded by a lock on wanted, while keep serializes disk writes
 * and evicts the least recently used files.
 */
package video.pose.app.album

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.album.ServerRun

/** Scope-owned poster cache for visible runs. */
class RunPosters(
  private val root: File,
  parent: CoroutineScope,
  internal val remote: RunPostersRemote,
  private val active: () -> Boolean,
  private val allowed: () -> Boolean,
  internal val make: suspend (RunPosterKey) -> File?,
  private val changed: () -> Unit,
  private val encode: (File) -> ByteArray? = RunPosterImages::encode,
  dispatcher: CoroutineDispatcher = Dispatchers.IO,
  private val maxFiles: Int = 2000,
  private val maxBytes: Long = 40L * 1024 * 1024,
) {
  /**
   * The SupervisorJob is a child of the parent's job, so cancelling the parent stops both loops,
   * while one failed child leaves its siblings running.
   */
  private val scope = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + dispatcher)
  private val ids = ConcurrentHashMap<RunPosterKey, String>()
  /**
   * Keys queued for the batch loop; want caps it at 256 entries.
   */
  private val wanted = LinkedHashSet<RunPosterKey>()
  /**
   * Key and id pairs already queued or being fetched, so the loop and prepare never request the
   * same pair twice at once.
   */
  private val pending = mutableSetOf<Pair<RunPosterKey, String>>()
  /**
   * Recently wanted keys in least-to-most recent order, capped at 256; learn refetches only these
   * when their id changes.
   */
  private val interested = LinkedHashSet<RunPosterKey>()
  private val offered = mutableSetOf<RunPosterKey>()
  /**
   * Never cleared, so make runs at most once per key for this instance.
   */
  private val tried = mutableSetOf<RunPosterKey>()
  /**
   * Conflated, so a burst of want calls wakes the loop only once.
   */
  private val wake = Channel<Unit>(Channel.CONFLATED)
  /**
   * trySend drops keys while 96 are already waiting.
   */
  private val makers = Channel<RunPosterKey>(96)
  private val writes = Mutex()
  private val publishing = Mutex()

  init {
    scope.launch {
      for (tick in wake) {
        // The pause lets more keys gather before a batch of up to 48 is taken.
        delay(150)
        if (!active()) continue
        val keys: List<RunPosterKey>
        synchronized(wanted) { keys = wanted.take(BATCH)
          wanted.removeAll(keys.toSet()) }
        if (keys.isEmpty()) continue
        val expected = keys.mapNotNull { key -> ids[key]?.let { key to it } }.toMap()
        try {
          // A poster is kept only if its id matches the batch's id, the current id and its own
          // hash; a failed fetch yields an empty map.
          attempt(emptyMap()) { remote.fetch(expected.keys.toList()) }.takeIf { active() }?.forEach { (key, poster) ->
            if (expected[key] == poster.id && ids[key] == poster.id && valid(poster)) attempt(Unit) { keep(poster) }
          }
        } finally {
          // Runs even on failure or cancellation, so these pairs can be requested again.
          synchronized(wanted) { pending.removeAll(expected.toList().toSet()) }
        }
      }
    }
    scope.launch {
      // The file from make is deleted after publish, whether or not the upload succeeded.
      for (key in makers) if (active() && allowed() && !ids.containsKey(key) &&
        tried.add(key)) attempt<File?>(null) { make(key) }?.let { try { attempt(Unit) { publish(key, it) } } finally { it.delete() } }
    }
  }

  fun learn(runs: List<ServerRun>, warm: Boolean = true) {
    val updated = mutableListOf<RunPosterKey>()
    for (run in runs) for ((camera, id) in run.posters) {
      if (!ID.matches(id)) continue
      val key = RunPosterKey(camera, run.sessionId, run.runId)
      val old = ids.put(key, id)
      // For example, a displayed key whose id changes from A to B triggers changed and a fetch of
      // B.
      if (old != id && synchronized(wanted) { key in interested }) updated += key
    }
    if (updated.isNotEmpty()) {
      changed()
      want(updated, false)
    }
    // Warming only downloads known ids and never generates missing posters.
    if (warm) want(firstScreen(runs), false)
  }
  fun seed(runs: List<ServerRun>) {
    for (run in runs) for ((camera, id) in run.posters) if (ID.matches(id))
      // putIfAbsent means seed never overrides an id set earlier.
      ids.putIfAbsent(RunPosterKey(camera, run.sessionId, run.runId), id)
  }
  private fun interest(keys: List<RunPosterKey>) {
    synchronized(wanted) {
      for (key in keys) {
        interested -= key
        // Removing then re-adding moves the key to the end, so trimming drops the oldest first.
        interested += key
      }
      while (interested.size > 256) interested -= interested.first()
    }
  }
  private fun firstScreen(runs: List<ServerRun>): List<RunPosterKey> =
    runs.filterNot { it.audio }.take(24).flatMap { run -> run.contributions.map {
      RunPosterKey(it.cameraId, run.sessionId, run.runId) } }.take(BATCH)
  // Fetches posters missing for the first screen; unless awaited, waits for them at most 800 ms.
  suspend fun prepare(runs: List<ServerRun>, maxKeys: Int = BATCH, await: Boolean = false) {
    learn(runs, false)
    // maxKeys is clamped, so 100 becomes 48 and -1 becomes 0.
    interest(firstScreen(runs).take(maxKeys.coerceIn(0, BATCH)))
    val job = scope.async {
      val missing = firstScreen(runs).take(maxKeys.coerceIn(0, BATCH)).mapNotNull { key ->
        ids[key]?.takeIf { file(key) == null }?.let { key to it }
      }.toMap()
      if (!active()) return@async
      // pending.add filters out pairs another fetch already covers.
      val expected = synchronized(wanted) { missing.filter { pending.add(it.toPair()) } }
      if (expected.isEmpty()) return@async
      try {
        attempt(emptyMap()) { remote.fetch(expected.keys.toList()) }.takeIf { active() }?.forEach { (key, poster) ->
          if (expected[key] == poster.id && ids[key] == poster.id && valid(poster)) attempt(Unit) { keep(poster) }
        }
      } finally {
        synchronized(wanted) { pending.removeAll(expected.toList().toSet()) }
      }
    }
    // A timeout only stops waiting; the job keeps running in scope.
    if (await) job.await() else withTimeoutOrNull(800) { job.await() }
  }
  fun file(key: RunPosterKey): File? = ids[key]?.let { File(root, "$it.img") }?.takeIf(File::isFile)
  fun want(keys: List<RunPosterKey>, makeMissing: Boolean = true) {
    if (!active()) return
    interest(keys)
    for (key in keys) {
      val id = ids[key]
      if (id == null) {
        if (makeMissing && allowed()) makers.trySend(key)
      } else scope.launch {
        // Touching an existing file marks it as recently used for the eviction in keep.
        file(key)?.setLastModified(System.currentTimeMillis()) ?: synchronized(wanted) {
          if (wanted.size < 256 && pending.add(key to id)) {
            wanted += key
            wake.trySend(Unit)
          }
        }
      }
    }
  }
  fun offer(key: RunPosterKey, picture: File) {
    if (!active() || !allowed() || ids.containsKey(key)) return
    synchronized(offered) {
      if (!offered.add(key)) return
    }
    scope.launch { attempt(Unit) { publish(key, picture) } }
  }
  internal suspend fun publish(key: RunPosterKey, picture: File) = publishing.withLock {
    // The checks are repeated under the lock because state may have changed since offer or make.
    if (!active() || !allowed() || ids.containsKey(key)) return@withLock
    val bytes = encode(picture) ?: return@withLock
    if (bytes.size !in 1..MAX_BYTES) return@withLock
    if (!active() || !allowed()) return@withLock
    val id = remote.put(key, bytes) ?: return@withLock
    if (!ID.matches(id) || !active()) return@withLock
    // If another id was already set, served is that id and the poster is fetched instead of
    // stored.
    val served = ids.putIfAbsent(key, id) ?: id
    // Local bytes are stored only when the server's id equals their SHA-256.
    if (served == id && hash(bytes) == id) keep(RunPoster(id, bytes)) else want(listOf(key), false)
  }
  internal suspend fun keep(poster: RunPoster) = writes.withLock {
    if (!valid(poster) || !active()) return@withLock
    root.mkdirs()
    val file = File(root, "${poster.id}.img")
    // Writing to a temporary file and renaming it means a partial write is never seen as an image.
    if (!file.isFile) File(root, "${poster.id}.tmp").run {
      try { writeBytes(poster.bytes); check(renameTo(file)) } finally { delete() }
    }
    // Oldest modification time first.
    var files = (root.listFiles { file -> file.name.endsWith(".img") } ?: emptyArray()).sortedBy { it.lastModified() }
    var used = files.sumOf(File::length)
    for (old in files) {
      // For example, with 2003 files under the byte limit and maxFiles 2000, the three oldest are
      // deleted.
      if (files.size <= maxFiles && used <= maxBytes) break
      val length = old.length()
      if (old.delete()) {
        used -= length
        files = files.drop(1)
      }
    }
    changed()
  }
  /**
   * Cancellation is rethrown so coroutines stop; any other exception returns the fallback.
   */
  private suspend fun <T> attempt(fallback: T, block: suspend () -> T): T = try { block() } catch (error: CancellationException) { throw error } catch (_: Exception) { fallback }
  companion object {
    const val BATCH = 48
    val ID = Regex("[0-9a-f]{64}")
    fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * A poster is valid only if its id is the hash of its 1 to 65536 bytes.
     */
    private fun valid(poster: RunPoster) = ID.matches(poster.id) && poster.bytes.size in 1..MAX_BYTES &&
      hash(poster.bytes) == poster.id
    const val MAX_BYTES = 64 * 1024
  }
}
