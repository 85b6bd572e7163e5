package video.pose.app.chat

/**
 * Decides whether to prompt for old voice notes that arrive in a burst of rows.
 *
 * The first call after a reset only records the rows it sees. Later calls prompt for rows not yet
 * considered, at most once per [gapMs]. Any change of session (group, generation or epoch) resets
 * all state.
 */
class TalkOldVoicePrompt(private val gapMs: Long = 120_000L) {

  data class Session(val group: String?, val generation: Long, val epoch: Long)

  data class Row(
    val id: String,
    val arrivalSeq: Long,
    val candidate: Boolean,
    val old: Boolean,
  )

  data class Outcome(val prompt: Boolean, val atMostSeq: Long, val count: Int, val reason: String)

  private val considered = HashSet<String>()
  /** Non-old candidates observed since the last reset. */
  private val seenYoung = HashSet<String>()
  /** Rows the caller reported as started but not consumed. */
  private val unplayed = HashSet<String>()
  private var session: Session? = null
  private var seeded = false
  private var lastPromptAtMs = Long.MIN_VALUE

  /** Record that playback started without becoming foreground-consumed. */
  fun unplayed(id: String) {
    unplayed.add(id)
  }

  /** Forget all cross-admission state. */
  fun reset() {
    considered.clear()
    seenYoung.clear()
    unplayed.clear()
    session = null
    seeded = false
    lastPromptAtMs = Long.MIN_VALUE
  }

  fun consider(
    rows: List<Row>,
    nowMs: Long,
    allowed: Boolean,
    session: Session,
  ): Outcome {
    // Session is a data class, so a change in any of group, generation or epoch counts as a new
    // session and wipes all state.
    if (this.session != session) {
      reset()
      this.session = session
    }
    val current = rows.mapTo(HashSet()) { it.id }
    // Ids absent from this batch are dropped from every set, so a row that leaves and later
    // returns is treated as new.
    considered.retainAll(current)
    seenYoung.retainAll(current)
    unplayed.retainAll(current)

    val candidates = rows.filter { it.candidate }
    // Unplayed rows, and old rows that were never seen as young.
    val old = candidates.filter { it.id in unplayed || (it.old && it.id !in seenYoung) }
    // Runs after the old filter, so a row first seen already old is not shielded by this call. A
    // row once seen young never prompts unless it is unplayed.
    candidates.filterNot { it.old }.forEach { seenYoung.add(it.id) }

    // The first batch after a reset is taken as backlog: its old rows are marked considered
    // without prompting.
    if (!seeded) {
      seeded = true
      old.forEach { considered.add(it.id) }
      return Outcome(false, atMostSeq = 0, count = 0, reason = "seeded")
    }

    val fresh = old.filterNot { it.id in considered }
    // Old rows count as considered even when the result is "gated" or "rate", so suppressed rows
    // never prompt later.
    old.forEach { considered.add(it.id) }
    if (fresh.isEmpty()) return Outcome(false, atMostSeq = 0, count = 0, reason = "none")
    if (!allowed) return Outcome(false, atMostSeq = 0, count = fresh.size, reason = "gated")
    // The sentinel check comes first because nowMs minus Long.MIN_VALUE would overflow.
    if (lastPromptAtMs != Long.MIN_VALUE && nowMs - lastPromptAtMs < gapMs) {
      return Outcome(false, atMostSeq = 0, count = fresh.size, reason = "rate")
    }
    lastPromptAtMs = nowMs
    return Outcome(
      prompt = true,
      atMostSeq = fresh.maxOf { it.arrivalSeq },
      count = fresh.size,
      reason = "prompt",
    )
  }
}
