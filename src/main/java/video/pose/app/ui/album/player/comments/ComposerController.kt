package video.pose.app.ui.album.player.comments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.album.MarkDrawing
import video.pose.app.album.RunKey
import video.pose.app.album.VoiceoverTimeline
import video.pose.app.ui.t

/**
 * Eight seconds before a pending draw seek is reported as timed out.
 */
const val DRAW_SEEK_TIMEOUT_MS = 8_000L

private const val QUEUED_ROW_WAIT_MS = 3_000L

/**
 * Runs the composer: the draft, the drawing step and the voice take,
 * over [VideoComments] and [ComposerTakes]. The Compose layer only
 * renders its state and forwards gestures. When [drafts] is null the
 * draft is held in memory only.
 */
class ComposerController(
  internal val key: RunKey,
  private val draftKey: DraftKey?,
  private val drafts: ComposerDrafts?,
  internal var adapter: VideoComments,
  private val takes: ComposerTakes,
  private var host: ComposerHost,
  private val scope: CoroutineScope,
  /** Clock read for each take input. */
  private val clock: () -> Long,
  private val videoThreadsV2: Boolean = false,
  /** Composer copy; defaults to [ComposerWords.Default]. */
  private val words: ComposerWords = ComposerWords.Default,
) {
  /** The open draft; null while no composer is open. */
  var draft by mutableStateOf<ComposerDraft?>(null)
    private set

  /** Whether the separate editor is open over the player. */
  var editorOpen by mutableStateOf(false)
    private set


  private fun putDraft(d: ComposerDraft) {
    draft = d
    // Every change to the open draft is saved, so a lost screen keeps the latest text.
    drafts?.let { draftKey?.let { k -> it.save(k, d) } }
  }

  /** The take model's state. */
  var take by mutableStateOf(TakeState.IDLE)
    private set

  /** A post or take send is awaiting its outcome. */
  var sending by mutableStateOf(false)
    private set

  fun bindHost(current: ComposerHost) {
    host = current
  }

  fun bindAdapter(current: VideoComments) {
    adapter = current
  }

  /** Shows [text] through the host. */
  fun say(text: String) = host.notice(text)

  /** The drawing step's phase; [DrawPhase.NONE] when the step is closed. */
  var drawPhase by mutableStateOf(DrawPhase.NONE)
    private set

  /** A seek back to the anchor is running while the draw bar is up. */
  var drawReturning by mutableStateOf(false)
    private set

  internal var drawSeekGen = 0
  private var drawSeekJob: Job? = null

  /** Whether the drawing step is open, in any phase. */
  val drawStepOpen: Boolean get() = drawPhase != DrawPhase.NONE

  /** The draw bar is showing (opening or drawing). */
  val drawBarUp: Boolean get() = drawPhase == DrawPhase.OPENING || drawPhase == DrawPhase.DRAWING

  /** Drawing is allowed: the bar is up AND the video is at the anchor. */
  val drawReady: Boolean get() = drawBarUp && draft?.let { host.atAnchor(it.moment) } == true

  /** The open draw step's transaction; null when closed. */
  private var drawTxn: DrawTransaction? = null

  val open: Boolean get() = draft != null
  val text: String get() = draft?.text ?: ""
  val hasDrawing: Boolean get() = draft?.hasDrawing == true
  val hasTake: Boolean get() = take.phase == TakePhase.PREVIEW || take.phase == TakePhase.SENDING
  val recording: Boolean get() = take.busy
  /** Any take interaction has begun or completed. */
  val takeInProgressOrHeld: Boolean get() = take.busy || hasTake

  /** Whether a new press may arm: the take machine is idle, no post is
   *  in flight, nothing is unresolved, and no drawing step owns the
   *  canvas. */
  val canStart: Boolean
    get() = take.phase == TakePhase.IDLE && !sending && unresolved == null && !drawStepOpen
  /** A drawing on the draft blocks the mic. */
  val micBlockedByDrawing: Boolean get() = draft?.hasDrawing == true

  var mic by mutableStateOf(MicState.READY)

  /** The draft's take or recording ref while the take model is idle,
   *  i.e. a take the model does not hold. */
  val unresolved: String?
    get() {
      // A take the model itself holds is never unresolved. This covers only refs in the draft that
      // the idle model does not know about.
      if (take.phase != TakePhase.IDLE) return null
      val d = draft ?: return null
      return d.take?.ref ?: d.recording
    }

  /** The pill for the current text, drawing, take and reply. */
  val pill: ComposerPill get() = composerPill(text, hasDrawing, hasTake, draft?.replyTo != null)

  /** Whether a stored draft holding work exists while none is open. */
  fun hasStoredDraft(): Boolean {
    if (draft != null) return false
    val k = draftKey ?: return false
    return drafts?.load(k)?.holdsWork == true
  }

  /** The open draft, else the stored one. */
  private fun current(): ComposerDraft? = draft ?: draftKey?.let { drafts?.load(it) }

  /** Applies [change] to the current draft, open or stored. */
  private fun journal(change: (ComposerDraft) -> ComposerDraft) {
    val d = current() ?: return
    val next = change(d)
    // When no composer is open, the stored draft is edited in place without opening it.
    if (draft != null) putDraft(next) else draftKey?.let { k -> drafts?.save(k, next) }
  }

  /**
   * Opens the draft at [paused]. Over an open draft only the reply
   * target changes. While a post is in flight the tap is refused.
   */
  fun open(paused: ComposerMoment, replyTo: ComposerReply? = null) {
    if (sending) {
      host.notice(t("Sending…", "发送中…"))
      return
    }
    val current = draft
    if (current != null) {
      // The reply target stays fixed while a take is recording, so the take's reply does not
      // change under it.
      if (replyTo != null && current.replyTo != replyTo && !take.busy) {
        journal { it.copy(replyTo = replyTo) }
      }
      return
    }
    val stored = draftKey?.let { drafts?.load(it) }
    install(openDraft(stored, paused, replyTo))
  }

  /**
   * Installs [opened]: drops a discarded take the model is not already
   * dropping, puts the draft, then restores the journalled take and
   * recovers a post whose outcome was lost.
   */
  private fun install(opened: ComposerDraft) {
    // If the model is already dropping the same ref, the draft keeps it. Otherwise the drop is
    // launched here and the ref cleared, so it is not dropped a second time.
    val d = opened.discarded?.let { ref ->
      if (take.discarded?.ref == ref) opened else {
        launchDrop(ref)
        opened.copy(discarded = null)
      }
    } ?: opened
    putDraft(d)
    restoreJournalled()
    recoverPost()
  }

  /**
   * Looks up the take the open draft journalled and restores it,
   * settles it, or forgets it.
   */
  private fun restoreJournalled() {
    // Restoring while a discard is pending would bring back a take the author already threw away.
    if (!videoThreadsV2 || take.phase != TakePhase.IDLE ||
      take.discarded != null) return
    val d = draft ?: return
    val ref = d.take?.ref ?: d.recording ?: return
    scope.launch {
      // Cancellation is rethrown so the scope can stop the coroutine. Any other lookup failure
      // leaves the draft as it is, to be retried on a later restore.
      val lookup = try { takes.lookup(key, ref) } catch (c: CancellationException) { throw c } catch (_: Exception) { return@launch }
      // The draft is read again after the suspending lookup. If it no longer names this ref
      // (discarded, replaced or settled in the meantime), the result is dropped.
      val h = current() ?: return@launch
      if (h.take?.ref != ref && h.recording != ref) return@launch
      when (lookup) {
        is TakeLookup.Held -> restored(lookup.take)
        is TakeLookup.EditOwed -> restored(lookup.take)
        TakeLookup.Finishing -> Unit
        is TakeLookup.Sent -> journal {
          // A send matching the draft empties it; otherwise the take is detached.
          if (sentMatches(it, lookup.caption, lookup.mentions, lookup.replyTo)) emptyDraft(it.moment)
          else it.detachTake().copy(recording = null)
        }
        // A take the server no longer has is removed from the draft together with its recording
        // ref.
        TakeLookup.Gone -> journal {
          if (it.take != null) it.detachTake().copy(recording = null) else it.copy(recording = null)
        }
      }
    }
  }

  /** Adopts a found take while the model is idle and nothing is
   *  being discarded. */
  private fun restored(found: TakeResult) {
    if (take.phase != TakePhase.IDLE || take.discarded != null) return
    step(TakeInput.Restored(found))
    journal { it.attachTake(found) }
  }

  /** Kicks the journal restore on a tap blocked by an unresolved take
   *  and tells the author to wait. */
  private fun waitingForTake(): Boolean {
    if (unresolved == null) return false
    restoreJournalled()
    host.notice(words.stillSaving)
    return true
  }

  /**
   * Discards the unresolved take: drops its recording and clears it
   * from the draft.
   */
  fun discardPending() {
    val ref = unresolved ?: return
    launchDrop(ref)
    journal { d ->
      (if (d.take?.ref == ref) d.detachTake() else d).copy(recording = null)
    }
  }

  /** Restores journalled work and, for a held preview that was already
   *  sent, settles it once the sent comment matches the draft or has
   *  been edited to match. */
  fun recover() {
    restoreJournalled()
    recoverPost()
    if (take.phase != TakePhase.PREVIEW) return
    val held = take.take ?: return
    scope.launch {
      val found = runCatching { takes.lookup(key, held.ref) }.getOrNull()
      if (found !is TakeLookup.Sent) return@launch
      val live = current() ?: return@launch
      if (live.take?.ref != held.ref) return@launch
      val intent = TakePresentation(held.kind, live.text.trim(), live.sendMentionIds, live.replyTo?.ref())
      // The take settles if the sent comment already matches the draft, or if an edit brings it
      // into line. Otherwise the preview stays held.
      if (!sentMatches(live, found.caption, found.mentions, found.replyTo) &&
        !editPresentation(ThreadRef("voiceover", held.ref), intent)) return@launch
      // The model is reset directly, not through step, because the preview it held is already on
      // the server.
      take = TakeState()
      settled(live, ThreadRef("voiceover", held.ref))
    }
  }

  /** Settles a text post whose comment is already live on the server. */
  private fun recoverPost() {
    if (!videoThreadsV2 || take.phase != TakePhase.IDLE) return
    val d = current() ?: return
    // Only a plain text draft can be matched to a row by the draft's id.
    if (d.take != null || d.text.isBlank()) return
    scope.launch {
      // This reads one snapshot of the thread and does not wait, so a comment that is not yet
      // listed is left unsettled.
      val rows = adapter.comments(VideoKey.of(key), null).value.rows
      val row = rows.firstOrNull { it.ref?.id == d.id } ?: return@launch
      if (row.state == CommentRowState.LIVE) settled(d, row.ref)
    }
  }

  fun setText(value: String, caret: Int? = null) {
    val d = draft ?: return
    // Text is frozen while the drawing step owns the canvas.
    if (drawStepOpen) return
    putDraft(d.editText(value, caret))
  }

  /** Adds a mention to the draft text. */
  fun pickMention(id: String, name: String, text: String, at: Int = -1, caret: Int? = null) {
    val d = draft ?: return
    if (drawStepOpen) return
    putDraft(d.addMention(ComposerMention(id, name, at), text, caret))
  }

  /** The editor surface over the open draft. Opening it does not change
   *  the draft. */
  fun openEditor() {
    if (draft == null || take.busy || drawStepOpen) return
    editorOpen = true
  }
  /** Closing collapses the editor to the composer only. */
  fun closeEditor() { editorOpen = false }
  /** Closes the composer and stores the draft for the next [open]; a
   *  pending discard is finalized first. */
  fun dismiss() {
    // A seek for the draw step cancels the step instead.
    if (drawPhase == DrawPhase.SEEKING) {
      drawCancel()
      return
    }
    if (take.busy || drawStepOpen) return
    editorOpen = false
    // The discard is finalized before saving, so the stored draft carries no discarded ref that
    // has already been dropped.
    finalizeDiscarded()
    draft?.let { d -> draftKey?.let { k -> drafts?.save(k, d) } }
    draft = null
  }

  /** Whether an outside tap may close the composer. */
  fun canDismissOnOutsideTap(): Boolean = open && !recording && !editorOpen && !drawStepOpen

  /** Dismisses the Compose surface for an observed outside tap. Returns
   *  whether the tap should be treated as handled. */
  fun dismissOnOutsideTap(): Boolean {
    if (!canDismissOnOutsideTap()) return false
    dismiss()
    return true
  }

  /** Name the open draft is a reply to; null when it is not a reply. */
  fun replyName(): String? = draft?.replyTo?.let { host.replyName(it.ref()) }

  /** Clears the reply target, unless a take is busy or a send is running. */
  fun cancelReply() {
    if (take.busy || sending) return
    if (draft?.replyTo != null) journal { it.copy(replyTo = null) }
  }

  /** Clears the draft text. */
  fun clear() = setText("")

  /**
   * The pill: sends the held take or posts the draft text.
   */
  fun pillTap() {
    val d = draft ?: return
    if (sending) return
    if (drawStepOpen) { host.notice(words.drawingOpen); return }
    if (waitingForTake()) return
    when (take.phase) {
      TakePhase.PREVIEW -> sendTake(d)
      TakePhase.IDLE -> {
        finalizeDiscarded()
        // finalizeDiscarded may have journalled a new draft, so the live one is read again rather
        // than the copy taken before it.
        post(draft ?: d)
      }
      else -> Unit
    }
  }

  private fun post(d: ComposerDraft) {
    val text = d.text.trim()
    if (!commentTextFits(text)) { host.notice(words.tooLong); return }
    sending = true
    val write = CommentDraft(
      VideoKey.of(key), d.id, d.operationId, moment = d.moment.thread, text = text,
      mentions = d.sendMentionIds, replyTo = d.replyTo?.ref(),
      drawing = d.drawing?.let { MarkDrawing.decode(it) },
    )
    scope.launch {
      try {
        // Any failure other than cancellation is treated as an invalid write and shown as not
        // sent.
        when (val result = try { adapter.postComment(write) } catch (c: CancellationException) { throw c } catch (_: Exception) { CommentWrite.Invalid }) {
          is CommentWrite.Ok -> settled(d, result.ref)
          CommentWrite.Pending -> {
            if (!videoThreadsV2) {
              settled(d, null)
              return@launch
            }
            // Waits briefly for the pending comment to show up in the thread.
            val acknowledged = withTimeoutOrNull(QUEUED_ROW_WAIT_MS) {
              adapter.comments(VideoKey.of(key), null).first { state -> state.rows.any { it.ref?.id == d.id } }
            }?.rows?.firstOrNull { it.ref?.id == d.id }
            if (acknowledged != null && acknowledged.state in setOf(
                CommentRowState.LIVE,
                CommentRowState.SENDING,
              )
            ) {
              settled(d, acknowledged.ref)
            } else {
              host.notice(words.notSent)
            }
          }
          else -> host.notice(words.notSent)
        }
      } finally {
        // Runs on cancellation too, so a cancelled scope never leaves new taps refused.
        sending = false
      }
    }
  }

  private fun sendTake(d: ComposerDraft) {
    val caption = d.text.trim()
    if (!commentTextFits(caption)) { host.notice(words.tooLong); return }
    // If the model does not answer Send with a Commit, nothing is sent and sending stays false.
    val commit = step(TakeInput.Send(clock())) as? TakeEffect.Commit ?: return
    val presentation = TakePresentation(commit.take.kind, caption, d.sendMentionIds, d.replyTo?.ref())
    sending = true
    scope.launch {
      val sent = try {
        when (val receipt = try { takes.commit(key, d.moment, commit.take, presentation) } catch (c: CancellationException) { throw c } catch (_: Exception) { TakeReceipt.Failed }) {
          is TakeReceipt.Sent -> receipt.ref
          is TakeReceipt.Queued -> receipt.ref
          is TakeReceipt.Older -> receipt.ref.takeIf { editPresentation(it, presentation) }
          TakeReceipt.Failed -> null
        }
      } catch (e: Throwable) {
        sending = false
        step(TakeInput.SendFailed)
        throw e
      }
      sending = false
      if (sent == null) step(TakeInput.SendFailed)
      if (sent == null) { host.notice(words.notSent); return@launch }
      step(TakeInput.Sent)
      settled(d, sent)
    }
  }

  private suspend fun editPresentation(ref: ThreadRef, presentation: TakePresentation): Boolean = try {
    when (adapter.editComment(VideoKey.of(key), ref, presentation.caption, presentation.mentions, presentation.replyTo)) {
      is CommentWrite.Ok, CommentWrite.Pending -> true
      else -> false
    }
  } catch (c: CancellationException) {
    throw c
  } catch (_: Exception) {
    false
  }

  /** Stores what remains of the draft after [submitted] was sent and
   *  reports [ref] to the host. */
  private fun settled(submitted: ComposerDraft, ref: ThreadRef?) {
    // settleSent compares the draft as it is now (the author may have typed since the send began)
    // against the copy that was sent, and keeps only what was not sent.
    val keep = settleSent(current(), submitted)
    draftKey?.let { k -> drafts?.save(k, keep) }
    // If the composer was dismissed while the send ran, only the stored copy changes and the
    // composer stays closed.
    if (draft != null) {
      if (keep == null) {
        draft = null
        editorOpen = false
      } else {
        draft = keep
      }
    }
    host.sent(ref)
  }

  // ── the draw step ──────────────────────────────────────────────
  //
  // The bar opens once the video shows the draft's anchor; otherwise
  // a seek to the anchor runs first and [armed] reports its outcome.

  /** Enters the step and starts the seek; refused while a take is held
   *  or unresolved, or a send is running. */
  fun pencil() {
    val d = draft ?: return
    if (drawStepOpen) return
    if (take.phase != TakePhase.IDLE || sending) {
      host.notice(words.drawNeedsNoTake)
      return
    }
    if (unresolved != null) {
      restoreJournalled()
      host.notice(words.drawWaitsForTake)
      return
    }
    // The transaction is keyed by the draft's storage key; owns compares against this same value.
    val k = draftKey?.storageKey.orEmpty()
    // The transaction records whether the editor was open; closeDraw uses this to put the editor
    // back.
    drawTxn = DrawTransaction(k, d, editorOpen)
    editorOpen = false
    if (host.atAnchor(d.moment)) openBar(d) else seekForDraw(d.moment, DrawPhase.SEEKING)
  }

  /** The open step's transaction; null when the step is closed. */
  fun drawTransaction(): DrawTransaction? = drawTxn?.takeIf { drawStepOpen }
  fun owns(txn: DrawTransaction): Boolean = txn.key == draftKey?.storageKey.orEmpty()
  fun refuseWhileDrawing() = host.notice(words.drawingOpen)

  private fun openBar(d: ComposerDraft) {
    drawPhase = DrawPhase.OPENING
    host.draw(d)
  }

  /** Seeks to [anchor] for the draw step; the seek times out if it
   *  never reports back. */
  private fun seekForDraw(anchor: ComposerMoment, phase: DrawPhase) {
    endSeek()
    drawPhase = phase
    val gen = drawSeekGen
    // The job only acts if no later seek or endSeek has bumped the generation since it was
    // launched. A timeout that fires after a newer seek has started therefore does nothing, even
    // if cancel() arrived too late to stop it.
    drawSeekJob = scope.launch { delay(DRAW_SEEK_TIMEOUT_MS); if (gen == drawSeekGen) drawSeekTimedOut() }
    host.seekToAnchor(anchor)
  }

  private fun endSeek() {
    // Bumping the generation before cancelling means a timeout job that is already running still
    // sees a stale generation and skips drawSeekTimedOut.
    drawSeekGen++
    drawSeekJob?.cancel()
    drawSeekJob = null
  }

  /** The draw seek never reported back. */
  internal fun drawSeekTimedOut() {
    endSeek()
    host.cancelSeek()
    when (drawPhase) {
      DrawPhase.SEEKING -> {
        drawCancel()
        host.notice(words.drawFrameUnavailable)
      }
      DrawPhase.OPENING, DrawPhase.DRAWING -> {
        drawReturning = false
        host.notice(words.drawFrameUnavailable)
      }
      DrawPhase.NONE -> Unit
    }
  }

  /** Seeks the video back to the draft's moment while the bar is up
   *  and the video has left the anchor. */
  fun drawReturnToAnchor() {
    val d = draft ?: return
    // This does not start a second return while one is running, or when the video is already at
    // the anchor.
    if (!drawBarUp || drawReturning || drawReady) return
    drawReturning = true
    seekForDraw(d.moment, drawPhase)
  }

  /** The draw seek was superseded: a step still seeking closes, a
   *  return ends in place and keeps the bar. */
  fun drawSuperseded() {
    if (drawPhase == DrawPhase.SEEKING) {
      drawCancel()
      host.notice(words.drawFrameUnavailable)
    } else if (drawReturning) {
      endSeek()
      drawReturning = false
      host.cancelSeek()
    }
  }

  /** The canvas mounted: opening becomes drawing. */
  fun drawMounted() {
    if (drawPhase == DrawPhase.OPENING) drawPhase = DrawPhase.DRAWING
  }

  /** The canvas could not mount: the step closes. */
  fun drawMountFailed() {
    if (drawPhase != DrawPhase.OPENING) return
    drawCancel()
    host.notice(words.drawFrameUnavailable)
  }

  /** Attaches [strokes] and closes the step. The caller keeps its
   *  latch on a false return. */
  fun drawDone(strokes: String?): Boolean {
    // Strokes attach only while the video still shows the anchor frame they were drawn on.
    if (!drawReady) {
      host.notice(if (drawStepOpen) words.drawNotReady else words.drawNotAttached)
      return false
    }
    val d = draft
    val txn = drawTxn
    // A draft replaced during the step (a different id), or a take or recording that appeared
    // meanwhile, refuses the drawing. This keeps a drawing and a take off the same draft.
    if (d == null || txn == null || txn.draft.id != d.id
      || take.phase != TakePhase.IDLE || sending || d.take != null || d.recording != null
    ) {
      host.notice(words.drawNotAttached)
      return false
    }
    putDraft(d.attachDrawing(strokes))
    closeDraw()
    return true
  }

  /** Opens a new draft at [moment] carrying [strokes]. Refused while a
   *  draft is open or stored with work, a drawing step is open, a take
   *  is held or a send is running. */
  fun openWithDrawing(moment: ComposerMoment, strokes: String): Boolean {
    // A stored draft counts only when no draft is open and it holds work.
    val stored = if (draft == null) draftKey?.let { drafts?.load(it) }?.takeIf { it.holdsWork } else null
    if (draft == null && !drawStepOpen && stored == null &&
      take.phase == TakePhase.IDLE && !sending
    ) {
      open(moment)
    } else {
      val live = draft ?: stored
      host.notice(
        if (live?.take == null && live?.recording == null && take.phase == TakePhase.IDLE)
          words.drawDraftExists else words.drawWaitsForTake)
      return false
    }
    // open can still refuse or return early, so the draft is checked again.
    val d = draft ?: return false
    // open may have installed a stored draft, or one at another moment. The strokes attach only to
    // a fresh, empty draft at exactly this moment.
    if (d.holdsWork || d.moment != moment) {
      host.notice(words.drawDraftExists)
      return false
    }
    putDraft(d.attachDrawing(strokes))
    return true
  }

  /**
   * Reopens the drawing step for [txn], installing the stored draft
   * worth keeping, or the transaction's draft, when none is open.
   */
  fun restoreDrawStep(txn: DrawTransaction): Boolean {
    if (drawStepOpen || !owns(txn)) return false
    // A stored draft worth keeping wins over the transaction's copy, which may be older.
    if (draft == null) install(draftKey?.let { drafts?.load(it) }?.takeIf { it.worthKeeping } ?: txn.draft)
    drawTxn = txn
    drawPhase = DrawPhase.DRAWING
    return true
  }

  /**
   * Restores the composer for [txn] with the drawing step closed.
   */
  fun restoreComposer(txn: DrawTransaction): Boolean {
    if (drawStepOpen || !owns(txn)) return false
    if (draft == null) install(draftKey?.let { drafts?.load(it) }?.takeIf { it.worthKeeping } ?: txn.draft)
    drawTxn = txn
    // The phase is set to OPENING first because drawCancel returns at once when the step is
    // closed. This lets closeDraw run and restore the editor.
    drawPhase = DrawPhase.OPENING
    drawCancel()
    return true
  }

  /** Closes the step without attaching anything; the transaction's
   *  draft comes back when none is open. */
  fun drawCancel() {
    if (!drawStepOpen) return
    // The transaction's copy is put back without saving, so the stored draft is left untouched.
    if (draft == null) drawTxn?.let { draft = it.draft }
    closeDraw()
  }

  private fun closeDraw() {
    val t = drawTxn
    // The host seek is cancelled only when one is actually running, either the initial seek or a
    // return.
    if (drawPhase == DrawPhase.SEEKING || drawReturning) {
      endSeek()
      host.cancelSeek()
    }
    drawReturning = false
    drawPhase = DrawPhase.NONE
    drawTxn = null
    // The editor reopens only if it was open when the step began and a draft is still open.
    editorOpen = t?.editor == true && draft != null
  }

  /** Removes the drawing wholesale. No-op while the drawing step is
   *  open. */
  fun removeDrawing() {
    if (drawStepOpen) return
    // With a composer open the change goes through putDraft; otherwise the stored draft is edited.
    draft?.let { putDraft(it.removeDrawing()) } ?: journal { it.removeDrawing() }
  }

  /**
   * The mic button, at the anchor.
   */
  fun micAtAnchor() {
    val d = draft ?: return
    if (!videoThreadsV2) { host.legacyVoiceover(); return }
    if (drawStepOpen) { host.notice(words.drawingOpen); return }
    if (d.hasDrawing) { host.notice(words.micNeedsNoDrawing); return }
    // With the mic denied or unavailable, the tap is ignored without a notice.
    if (sending || mic == MicState.DENIED || mic == MicState.UNAVAILABLE) return
    // One take at a time.
    if (take.phase != TakePhase.IDLE || waitingForTake()) return
    // A prior discarded take is dropped before the next arm.
    finalizeDiscarded()
    editorOpen = false
    // When the video is already at the anchor, the recorder arms at once without a seek.
    if (step(TakeInput.Mic(clock())) == TakeEffect.SeekAnchor) {
      if (host.atAnchor(d.moment)) armed(true) else host.seekToAnchor(d.moment)
    }
  }

  /** Plays the held preview. */
  fun playPreview() {
    if (take.phase == TakePhase.PREVIEW) take.take?.let(host::playTake)
  }

  /** Ends the recording; the screen finishes the recorder. */
  fun stopTap() { if (step(TakeInput.Stop(clock())) == TakeEffect.StopRecorder) host.finishTake() }
  /** The seek to the anchor finished: opens the draw bar, ends a
   *  return, or arms the recorder. */
  fun armed(ok: Boolean) {
    // armed serves both the draw seek and the take seek. An open draw step consumes the result, so
    // the take model never sees it.
    when (drawPhase) {
      DrawPhase.SEEKING -> {
        endSeek()
        val d = draft
        if (ok && d != null) openBar(d) else {
          drawCancel()
          host.notice(words.seekFailed)
        }
        return
      }
      // A failed return leaves the bar up at the current frame.
      DrawPhase.OPENING, DrawPhase.DRAWING -> {
        if (drawReturning) {
          endSeek()
          drawReturning = false
          if (!ok) {
            host.cancelSeek()
            host.notice(words.drawFrameUnavailable)
          }
        }
        return
      }
      DrawPhase.NONE -> Unit
    }
    when (step(if (ok) TakeInput.Armed(clock()) else TakeInput.ArmFailed)) {
      // take.attempt is passed on so takeStarted can report which arm the recorder belongs to.
      TakeEffect.StartRecorder -> draft?.let { host.startTake(it.moment, take.attempt) }
      else -> if (!ok) host.notice(words.seekFailed)
    }
  }
  fun takeStarted(ref: String, attempt: Int) {
    when (val fx = step(TakeInput.Started(clock(), ref, attempt))) {
      // A started take the model no longer wants is abandoned.
      is TakeEffect.Abandon -> host.abandonTake(fx.ref)
      else -> journal { it.copy(recording = ref) }
    }
  }
  /**
   * The recorder failed to start; [permission] marks the mic as denied.
   */
  fun takeRefused(permission: Boolean = false) {
    if (permission) mic = MicState.DENIED
    // A permission denial is recorded even when no arm is pending, so later mic taps stay refused.
    if (take.phase != TakePhase.ARMING) return
    step(TakeInput.StartFailed)
    if (!permission) host.notice(words.startFailed)
  }
  fun takeEvent(event: TakeEvent) { step(TakeInput.Signal(event)) }

  /**
   * Applies an interruption, stopping the recorder when the model asks
   * for it.
   */
  fun interrupted(why: TakeInterruption) {
    when (val fx = step(TakeInput.Interrupted(why))) {
      TakeEffect.StopRecorder -> host.finishTake()
      else -> Unit
    }
  }
  /** The recording finished. A positive [durationMs] seals it with the
   *  kind classified from [timeline]; anything else fails the save. */
  fun takeFinished(durationMs: Long?, timeline: VoiceoverTimeline?, face: Boolean) {
    // The model's ref is used first. After a restore, the draft's recording ref may be the only
    // one known.
    val fallback = take.ref ?: current()?.recording
    if (durationMs != null && durationMs > 0L && fallback != null) {
      val kind = timeline?.let { classifyTimeline(it, face) }
        ?: if (face) TakeKind.FEEDBACK else TakeKind.VOICE_COMMENT
      step(TakeInput.Sealed(TakeResult(fallback, durationMs, kind), clock()))
      // The sealed take is journalled only if the model accepted the seal and now holds it.
      take.take?.let { sealed -> journal { it.attachTake(sealed) } }
      return
    }
    step(TakeInput.SealFailed)
    // The draft no longer points at the failed recording.
    journal { it.copy(recording = null) }
    host.notice(words.saveFailed)
  }
  fun discardTake() {
    step(TakeInput.Discard)
    // The discarded ref is journalled so that a later install can drop the recording if the model
    // has lost it.
    take.discarded?.let { drop -> journal { it.detachTake().copy(discarded = drop.ref) } }
  }
  /** Undoes a discard and re-attaches the take to the draft. */
  fun undoDiscard() {
    step(TakeInput.UndoDiscard)
    if (take.phase == TakePhase.PREVIEW) {
      take.take?.let { held -> journal { it.attachTake(held) } }
    }
  }
  /** Drops a take whose discard has become final. */
  private fun finalizeDiscarded() {
    val s = finalizeDiscard(take)
    // The state is stored even when there is no drop effect, because finalizeDiscard may still
    // change it.
    take = s.state
    (s.effect as? TakeEffect.Drop)?.take?.ref?.let { ref ->
      launchDrop(ref)
      journal { it.copy(discarded = null) }
    }
  }

  /**
   * Drop failures are ignored, so a recording that fails to drop stays on the server.
   */
  private fun launchDrop(ref: String) { scope.launch { runCatching { takes.drop(key, ref) } } }

  /**
   * Advances the take model, stores its new state, and returns the effect for the caller to carry
   * out.
   */
  private fun step(ev: TakeInput): TakeEffect? {
    val s = takeNext(take, ev)
    take = s.state
    return s.effect
  }

  /** Leaves the screen: the take is interrupted and the recorder
   *  stopped when it runs. */
  fun leaving() {
    if (step(TakeInput.Interrupted(TakeInterruption.BACKGROUND)) == TakeEffect.StopRecorder) {
      host.finishTake()
    }
  }
}
