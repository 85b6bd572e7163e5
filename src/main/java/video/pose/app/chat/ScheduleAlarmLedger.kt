package video.pose.app.chat

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent ledger of `(key → fire epoch-ms)` pairs behind schedule alarms, kept as two sets:
 *
 *  - `fired`    : alarms already surfaced to the user — each key is claimed at most once.
 *  - `held`     : alarms recorded as held, read and written as a whole map.
 */
class ScheduleAlarmLedger(private val prefs: SharedPreferences) {

  /**
   * Trimming on open bounds a set that grew past MAX_FIRED outside markFired; when within the
   * limit, opening does no write.
   */
  init {
    // Called on open: trims the fired set to the [MAX_FIRED] newest entries.
    val id = entries()
    if (id.size > MAX_FIRED) save(newest(id))
  }

  /**
   * Narrows a map to [MAX_FIRED] entries, keeping the newest by epoch-ms.
   */
  private fun newest(values: Map<String, Long>): Map<String, Long> =
    values.entries
      .sortedWith(compareByDescending<Map.Entry<String, Long>> { it.value }.thenBy { it.key })
      .take(MAX_FIRED)
      .associate { it.key to it.value }

  /**
   * Writes `values` back, encoded as `"epochMs|key"` strings.
   */
  private fun save(values: Map<String, Long>) {
    // The time goes first because reads split at the first '|', so a key may itself contain '|'.
    // apply() writes to disk asynchronously.
    prefs.edit().putStringSet(FIRED, values.map { "${it.value}|${it.key}" }.toSet()).apply()
  }

  /**
   * @return the set of alarm keys that have already been notified — the checkpoint's dedup read.
   */
  fun fired(): Set<String> = entries().keys

  /**
   * Claims `key` as fired. @return true only the first time — i.e. it wasn't there.
   */
  @Synchronized
  fun markFired(key: String, nowMs: Long): Boolean {
    // The check and write are atomic only within this instance; other ledgers over the same prefs
    // are not covered by this lock.
    val id = entries()
    if (key in id) return false
    // Ties on time are broken by key, so trimming is deterministic. A nowMs older than all
    // MAX_FIRED kept entries is pruned at once, yet true is still returned.
    save(newest(id + (key to nowMs)))
    return true
  }

  /**
   * Held `key → fire-ms` entries, stored as `"epochMs|key"` strings. Entries with a missing or
   * non-numeric time prefix are dropped on read.
   */
  var held: Map<String, Long>
    get() = prefs.getStringSet(HELD, emptySet()).orEmpty()
      .mapNotNull { raw ->
        val b = raw.indexOf('|')
        // -1 means no separator and 0 means an empty time prefix.
        if (b <= 0) return@mapNotNull null // malformed entry — ignore, never throw
        val ms = raw.substring(0, b).toLongOrNull() ?: return@mapNotNull null
        raw.substring(b + 1) to ms
      }
      .toMap()
    set(value) {
      // The whole stored set is replaced, so callers must read, change and write the full map.
      prefs.edit().putStringSet(HELD, value.map { "${it.value}|${it.key}" }.toSet()).apply()
    }

  /**
   * Parses the stored fired `"epochMs|key"` strings back into a map. Tolerant: drops any entry
   * with a missing or non-numeric time prefix.
   */
  private fun entries(): Map<String, Long> =
    prefs.getStringSet(FIRED, emptySet()).orEmpty()
      .mapNotNull { raw ->
        val b = raw.indexOf('|')
        if (b <= 0) return@mapNotNull null // malformed entry — ignore, never throw
        val ms = raw.substring(0, b).toLongOrNull() ?: return@mapNotNull null
        raw.substring(b + 1) to ms
      }
      .toMap()

  companion object {
    /**
     * Backing SharedPreferences file name for both sets.
     */
    const val FILE = "pose-schedule-alarms"

    /**
     * StringSet of encoded fired `key → fire-ms` entries.
     */
    private const val FIRED = "fired"

    /**
     * StringSet of encoded held `key → fire-ms` entries.
     */
    private const val HELD = "held"

    /** Number of recent fired entries kept; older keys are pruned. */
    const val MAX_FIRED = 512

    /**
     * @return the ledger over `context`'s `"pose-schedule-alarms"` prefs.
     */
    fun of(context: Context): ScheduleAlarmLedger =
      ScheduleAlarmLedger(context.getSharedPreferences(FILE, Context.MODE_PRIVATE))
  }
}
