package video.pose.app.album

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

class WatchRoom(
  internal val remote: WatchRemote,
  private val scope: CoroutineScope,
  private val cleanup: CoroutineScope,
  private val quiet: () -> Boolean,
  internal val lifetime: () -> WatchLifetime?,
  internal val localClock: () -> Long,
) {

  internal val state = MutableStateFlow(WatchRoomView())
  private val clock = ClockOffset()
  // The lock guards room state; every ending bumps the generation.
  internal val lock = Any()
  internal val generation = AtomicLong(0L)
  internal var lastTransport: Pair<String, WatchSync>? = null

  // The presenter's requested scene, valid while [intentKnown] is set.
  private var intent: WatchScene? = null
  private var intentKnown = false

  // Used in place of [intent] when no intent is known.
  private var written: WatchScene? = null

  internal var sceneEdit: SceneEdit? = null

  private var lastWriteAtMs: Long? = null
  internal var lifetimeBound: WatchLifetime? = null
  private var presentation: Pair<Any, () -> Unit>? = null
  private val presentationLock = Any()

  // The current picture source, bound and unbound by its token owner.
  private var pictureToken: Any? = null
  private var pictureSource: (() -> WatchPicture?)? = null

  /**
   * Ends the room for [reason]. A live presenter ending for capture, stop or an
   * account change leaves a paused farewell behind.
   */
  fun abandon(reason: String) {
    // The pending edit and the last transport are dropped before the generation changes, so
    // nothing from this room can be replayed afterwards.
    synchronized(lock) {
      sceneEdit = null
      lastTransport = null
    }
    var gen: Long
    var away: Pair<Triple<String, Long, Long>, WatchScene?>? = null
    synchronized(lock) {
      // Bumping the generation first makes any in-flight work holding the old value fail its
      // current(gen) check, so it cannot overwrite the ending.
      gen = generation.incrementAndGet()
      cancelJobs()
      val view = state.value
      // Only a room this instance owns is moved to ENDED. For other rooms the generation still
      // advances and their jobs are still cancelled.
      if (view.owns) {
        if (view.role == WatchRole.PRESENTER && view.phase == WatchPhase.LIVE &&
            view.id != null && (reason == "capture" || reason == "stopped" || reason == "account")
        ) {
          // The intent when it is known, otherwise the written scene.
          val basis = if (intentKnown) intent else written
          // The farewell data is captured under the lock and sent after it is released. A paused
          // scene is null when neither an intent nor a written scene exists.
          away = Triple(view.id, view.presenterEpoch, view.contentEpoch) to
            basis?.let { pausedScene(it) }
        }
        state.value = view.copy(
          phase = WatchPhase.ENDED,
          error = reason,
          generation = gen,
        )
      }
    }
    // Deliberately not while holding the lock.
    releasePresentationFor(reason)

    // The farewell runs on the cleanup scope, bounded by a timeout.
    away?.let { (held, scene) ->
      val (id, presenterEpoch, contentEpoch) = held
      enqueueAway(id, presenterEpoch, contentEpoch, scene, gen, lifetimeBound)
    }
  }

  private fun enqueueAway(
    id: String,
    presenterEpoch: Long,
    contentEpoch: Long,
    scene: WatchScene?,
    gen: Long,
    lifetime: WatchLifetime?,
  ) {
    cleanup.launch {
      runCatching {
        // The send is capped at 10 s. A timeout yields null, and runCatching swallows failures, so
        // the farewell is best effort.
        withTimeoutOrNull(10_000L) {
          sendAway(
            id = id,
            presenterEpoch = presenterEpoch,
            contentEpoch = contentEpoch,
            scene = scene,
            gen = gen,
            lifetime = lifetime,
          )
        }
      }
    }
  }

  // Stops every item, stamped with the current server time.
  private fun pausedScene(scene: WatchScene): WatchScene {
    // Every item gets the same server-time stamp, so all items pause at one shared instant.
    val now = serverNow()
    return scene.copy(
      items = scene.items.map { item ->
        item.copy(
          state = item.state.copy(
            playing = false,
            stamp = now,
          ),
        )
      },
    )
  }

  // ── Presentation ───────────────────────────────────────────────────────────

  fun bindPresentation(token: Any, release: () -> Unit) {
    // A new binding replaces the previous one without calling its release.
    synchronized(presentationLock) { presentation = token to release }
  }

  fun unbindPresentation(token: Any) {
    synchronized(presentationLock) {
      // A stale owner's unbind leaves a newer binding in place.
      if (presentation?.first == token) presentation = null
    }
  }

  // Token-guarded: unbinding clears only what the same token bound.
  fun bindPicture(token: Any, source: () -> WatchPicture) {
    synchronized(presentationLock) {
      pictureToken = token
      pictureSource = source
    }
  }

  fun unbindPicture(token: Any) {
    synchronized(presentationLock) {
      if (pictureToken == token) {
        pictureToken = null
        pictureSource = null
      }
    }
  }

  // Only capture and a manual stop release the bound presentation.
  private fun releasePresentationFor(reason: String) {
    // "account" still sends a farewell, but it keeps the bound presentation.
    when (reason) {
      "capture", "stopped" -> releasePresentation()
    }
  }

  private fun releasePresentation() {
    val release = synchronized(presentationLock) {
      val bound = presentation?.second
      presentation = null
      pictureToken = null
      pictureSource = null
      bound
    }
    // The callback runs outside presentationLock, and a throwing release cannot break abandon.
    runCatching { release?.invoke() }
  }

  // ── Loops ──────────────────────────────────────────────────────────────────

  private fun startPresenterLoops(gen: Long, id: String) {
    publishLoop(gen, id)
    pollLoop(gen, id)
    readyLoop(gen, id)
    syncLoop(gen, id)
  }

  private fun startFollowerLoops(gen: Long, id: String) {
    pollLoop(gen, id)
    readyLoop(gen, id)
    syncLoop(gen, id)
  }

  // ── Transitions ────────────────────────────────────────────────────────────

  private suspend fun create(gen: Long, life: WatchLifetime) {
    val answer = runCatching {
      // The predicate lets the remote check whether this attempt is still wanted: same generation,
      // still STARTING, quiet, and the same lifetime.
      remote.create(life.group) {
        state.value.generation == gen && state.value.phase == WatchPhase.STARTING &&
          quiet() && lifetime() == life
      }
    }
      .getOrElse { error ->
        if (error is CancellationException) throw error
        // Cancellation is rethrown above so the scope can stop. Any other error counts as a failed
        // start.
        WatchAnswer.Failed
      }
    val session = when (answer) {
      is WatchAnswer.Ok -> {
        // Only a fresh Ok answer carries timing for the clock offset. A Conflict reuses an
        // existing session without sampling.
        clock.sample(answer.sentLocalMs, answer.receivedLocalMs, answer.serverNowMs)
        answer.value
      }
      is WatchAnswer.Conflict -> answer.value
      is WatchAnswer.Terminal -> {
        // A finish is skipped when a newer generation has taken over.
        if (current(gen)) finish(gen, answer.code)
        return
      }
      is WatchAnswer.Rejected -> {
        if (current(gen)) finish(gen, "start_failed")
        return
      }
      WatchAnswer.Failed -> {
        if (current(gen)) finish(gen, "start_failed")
        return
      }
    }
    if (session == null) {
      if (current(gen)) finish(gen, "start_failed")
      return
    }
    if (session.ended) {
      if (current(gen)) finish(gen, session.endReason ?: "ended")
      return
    }
    val installed = synchronized(lock) {
      val view = state.value
      // These are checked again under the lock because the room may have ended or changed lifetime
      // during the suspended call.
      if (view.generation != gen || !quiet() || lifetime() != life) return@synchronized false
      state.value = view.copy(
        phase = WatchPhase.LIVE,
        role = if (session.leader == life.owner) WatchRole.PRESENTER else WatchRole.FOLLOWER,
        id = session.id,
        group = session.group,
        leader = session.leader,
        presenterEpoch = session.presenterEpoch,
        contentEpoch = session.contentEpoch,
        rev = session.rev,
        target = session.target,
        nav = session.nav,
        contentStatus = session.contentStatus,
        away = session.away,
        view = session.syncView,
      )
      true
    }
    if (!installed) {
      // No longer current, but the server made this owner the leader: end that
      // room in the background.
      if (session.leader == life.owner) {
        // The 5 s cap keeps this cleanup from lingering.
        cleanup.launch {
          runCatching {
            withTimeoutOrNull(5_000L) {
              val ended = session.copy(ended = true, endReason = "account")
              pushWire(ended, life)
            }
          }
        }
      }
      return
    }
    if (state.value.role == WatchRole.PRESENTER) {
      // The written scene and write time are set before the loops start, so the loops see this
      // session's values. Only the presenter runs publishLoop.
      adoptWritten(session.target, session.rev, session.nav)
      lastWriteAtMs = localClock()
      startPresenterLoops(gen, session.id)
    } else {
      startFollowerLoops(gen, session.id)
    }
  }

  companion object
}
