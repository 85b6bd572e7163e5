package video.pose.app.chat

import android.content.Context
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.io.File
import java.util.ArrayDeque
import java.util.Locale
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.VoiceFacts
import video.pose.app.ui.bestVoice
import video.pose.app.ui.voiceGender
import video.pose.core.i18n.Langs

/**
 * TtsEngine over the platform text-to-speech service.
 *
 * All mutable state is owned by [TtsLane]: every client callback and every [synthesize]/[stop]/[shutdown]
 * call is posted onto the lane before its block runs, so [pending] and [inFlight] are only ever touched there.
 *
 * Crash containment is per-callback: a throw inside any posted block is logged label-only and swallowed so
 * a broken platform callback can never take the lane down. No audio, text, path, or exception MESSAGE
 * (which can embed text) is ever logged — only exception class + a stable label/status.
 */
class AndroidTtsEngine(
    private val clientFactory: TtsClientFactory,
    private val lane: TtsLane,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val report: (String) -> Unit = {},
) : TtsEngine {

  private constructor(context: Context) : this(
      clientFactory = { AndroidTtsClient(context, it) },
      lane = HandlerTtsLane(),
  )

  companion object {
    const val MAX_PENDING = 4 // bounded FIFO waiting for the client binding
    const val PENDING_TTL_MS = 5_000L
    const val WATCHDOG_MS = 50L
    const val INIT_DEADLINE_MS = 5_000L
    // The limit applies to the whole life of the engine, not to each request.
    const val MAX_INIT_ATTEMPTS = 2

    /** Builds the platform engine; the on-device speech feature must still be enabled. */
    fun create(context: android.content.Context): AndroidTtsEngine {
      // The feature check runs before any client or lane is built.
      OnDeviceSpeechFeature.requireEnabled()
      return AndroidTtsEngine(context)
    }
  }

  private val pending = ArrayDeque<Request>()
  private val inFlight = HashMap<String, Request>()
  private var client: TtsClient? = null
  private var ready = false
  private var closed = false
  private var initExhausted = false
  private var initAttempts = 0
  /**
   * Monotonic attempt number, bumped per client creation. Given to the listener — so its init callback
   * self-identifies the attempt that created it — and to the deadline runnable. Since a NEW listener
   * instance is built per attempt, its callback carries ITS attempt; the guard then drops any callback
   * from a superseded attempt (a late init, after its deadline cancelled it, cannot resurrect the engine).
   */
  private var clientAttempt = 0

  // A new listener is built for each attempt, so each init callback carries its own attempt
  // number.
  private fun attemptListener(attempt: Int) = object : TtsClient.Listener {
    override fun onInit(status: Int) { lane.post { contain("init") { onInitOnLane(attempt, status) } } }
    override fun onDone(id: String) { lane.post { contain("done") { terminal(id, success = true) } } }
    override fun onError(id: String) { lane.post { contain("error") { terminal(id, success = false) } } }
    override fun onStop(id: String) { lane.post { contain("stop") { terminal(id, success = false) } } }
  }

  /**
   * Self-rescheduling watchdog: every [WATCHDOG_MS] it checks each in-flight file's growth against its
   * [maxBytes], reports the first oversize observation per id and stops synthesis while any request is
   * oversized (that id's single `result(false)` later arrives via onStop(id)). It re-posts while anything
   * is in flight and the engine is not closed.
   */
  private val watchdog = object : Runnable {
    override fun run() {
      contain("watchdog") {
        for (req in inFlight.values.toList()) {
          // A file whose length cannot be read counts as 0 bytes, so it is never marked oversized.
          val size = runCatching { req.file.length() }.getOrDefault(0L)
          if (size > req.maxBytes && !req.oversized) {
            req.oversized = true
            reportSafe("event=speech tts_oversize id=${req.id} size=$size")
          }
          if (req.oversized) runCatching { client?.stop() } // that id's result(false) arrives via onStop
        }
      }
      // The loop ends by itself once nothing is in flight or the engine has closed.
      if (inFlight.isNotEmpty() && !closed) lane.postDelayed(this, WATCHDOG_MS)
    }
  }

  override fun synthesize(text: String, file: File, id: String, maxBytes: Long, onResult: (String, Boolean) -> Unit) {
    val req = Request(text, file, id, maxBytes, onResult, clock())
    // post returns false once the lane has quit; the request then fails on the caller's thread
    // instead of waiting forever for a block that will never run.
    if (!lane.post { contain("submit") { submit(req) } }) result(req) // lane already quit: fail, never hang
  }

  override fun stop() { lane.post { contain("stop_request") { cancel() } } }

  override fun shutdown(onClosed: (Boolean) -> Unit) {
    val accepted = lane.post {
      // A second shutdown reports false and leaves the first one's outcome alone.
      if (closed) {
        contain("closed") { onClosed(false) }
        return@post
      }
      closed = true
      // Pending never reached the platform engine — fail them locally (never start them mid-shutdown).
      for (req in pending) result(req)
      pending.clear()
      // Stop (contained on its own), then release the client; only a clean release counts as stopped.
      val stopped = contain("shutdown") {
        // Stop is wrapped on its own so its throw cannot skip client shutdown; only a throw from
        // shutdown makes stopped false.
        runCatching { client?.stop() }
        client?.shutdown()
        client = null; ready = false
      }
      if (stopped) {
        // Post done(false) exactly once per in-flight request; later callbacks for these ids are no-ops.
        for (req in inFlight.values.toList()) result(req)
        inFlight.clear()
      } else {
        // Release failed: post no results for in-flight requests and keep them. LABEL-ONLY: no text,
        // audio, file path, or exception MESSAGE.
        reportSafe("event=speech tts_shutdown_unproven n=${inFlight.size}")
      }
      contain("closed") { onClosed(stopped) }
      // Quit runs last so the results and onClosed above are delivered first.
      lane.quit()
    }
    // If the lane already quit, onClosed(false) runs on the caller's thread.
    if (!accepted) contain("closed") { onClosed(false) }
  }

  private fun cancel() {
    for (req in pending) result(req)
    pending.clear()
    runCatching { client?.stop() } // in-flight ids get their single result(false) via api onStop
  }

  private fun submit(req: Request) {
    // initExhausted is never reset, so after MAX_INIT_ATTEMPTS failed attempts every later request
    // fails at once.
    if (closed || initExhausted) { result(req); return }
    val c = client ?: run {
      initAttempts++
      clientAttempt++
      val myAttempt = clientAttempt
      val built = runCatching { clientFactory.create(attemptListener(myAttempt)) }.getOrElse {
        reportSafe("event=speech tts_create failed ${it.javaClass.simpleName}")
        // initAttempts counts every creation attempt, including a factory that throws.
        if (initAttempts >= MAX_INIT_ATTEMPTS) initExhausted = true
        failAllPending(); result(req); return
      }
      client = built
      // Deadline: a platform engine that never calls back must still exhaust its attempts. If this
      // attempt has not initialized by then, treat it as failed — close the client, bump the attempt
      // (so a late init from it is dropped), and fail the pending set.
      lane.postDelayed({ contain("init_deadline") { onInitDeadline(myAttempt) } }, INIT_DEADLINE_MS)
      built
    }
    if (!ready) { enqueue(req); return }
    start(c, req)
  }

  private fun enqueue(req: Request) {
    // The fifth request waiting for init fails at once and is never queued.
    if (pending.size >= MAX_PENDING) { result(req); return }
    pending.addLast(req)
  }

  // The init deadline fired: if this attempt still has not initialized, fail it.
  private fun onInitDeadline(attempt: Int) {
    // Drops the deadline if init already succeeded, the engine closed, the client was released, or
    // a newer attempt replaced this one.
    if (closed || ready || client == null || attempt != clientAttempt) return
    reportSafe("event=speech tts_init_deadline attempt=$attempt")
    initFailure()
  }

  private fun onInitOnLane(attempt: Int, status: Int) {
    // Drop a stale init: a shut-down, superseded, or never-created attempt must not flip `ready`.
    if (closed || client == null || attempt != clientAttempt) return
    if (status != TextToSpeech.SUCCESS) {
      reportSafe("event=speech tts_init failed attempt=$attempt")
      initFailure()
      return
    }
    // ready is set before draining because start fails any request while ready is false.
    ready = true
    val now = clock()
    // The queue is copied and cleared first so the next init has no stale waiters.
    val queued = pending.toList()
    pending.clear()
    for (req in queued) {
      // The TTL is measured from submit, not from the start of binding: submitted at 1000 with
      // init at 6500 gives 5500 > 5000, so it fails.
      if (now - req.submittedAtMs > PENDING_TTL_MS) { result(req); continue } // expired while binding
      start(client, req)
    }
  }

  // One init attempt failed: close that client now (its init is dead), BUMP the attempt (so its
  // pending deadline and any late init are both dropped as stale), drop the reference, fail the waiters.
  private fun initFailure() {
    ready = false
    runCatching { client?.shutdown() }
    client = null
    // Bumping here makes this attempt's pending deadline and any late onInit fail the attempt
    // check, so a dead client can never set ready.
    clientAttempt++
    if (initAttempts >= MAX_INIT_ATTEMPTS) initExhausted = true
    failAllPending()
  }

  private fun failAllPending() { for (req in pending) result(req); pending.clear() }

  private fun start(c: TtsClient?, req: Request) {
    if (c == null || !ready || closed) { result(req); return }
    inFlight[req.id] = req
    selectVoice(c, req.text)
    val status = runCatching { c.synthesizeToFile(req.text, req.file, req.id) }.getOrElse { TextToSpeech.ERROR }
    if (status != TextToSpeech.SUCCESS) {
      inFlight.remove(req.id)
      result(req)
      return
    }
    lane.postDelayed(watchdog, WATCHDOG_MS) // arm the poll loop (re-posts while inFlight non-empty)
  }

  private fun terminal(id: String, success: Boolean) {
    // A missing entry means shutdown already posted this id's result, so a late onDone or onStop
    // does nothing.
    val req = inFlight.remove(id) ?: return // already shut down / cancelled — no duplicate result
    // One last growth check: an oversize that crossed the cap since the last poll (or an onDone that
    // raced the poll) must never commit over-bound.
    if (!req.oversized) {
      val size = runCatching { req.file.length() }.getOrDefault(0L)
      if (size > req.maxBytes) {
        req.oversized = true
        reportSafe("event=speech tts_oversize id=${req.id} size=$size")
      }
    }
    // A completed file that went over maxBytes still reports failure.
    result(req, success = success && !req.oversized)
  }

  private fun result(req: Request, success: Boolean = false) {
    runCatching { req.onResult(req.id, success) }
      .onFailure { reportSafe("event=speech tts_result failed ${it.javaClass.simpleName}") }
  }

  /**
   * Resolve the synthesis voice: the language guessed from the text's script, else the UI language when
   * that is Latin-script, else `en`; then the best installed offline voice for it (network-required and
   * not-installed voices excluded), else just that language. Re-derived per utterance so a bilingual note
   * follows its own script. Reading and setting voices are best-effort and contained.
   */
  private fun selectVoice(c: TtsClient, text: String) {
    val ui = AppLanguage.lang
    // The UI language is passed as the hint. If no script matches, a non-Latin UI language falls
    // back to en.
    val target = Langs.guessByScript(text, listOf(ui))
      ?: if (Langs.of(ui).script == "latin") ui else "en"
    val voice = runCatching { c.getVoices().orEmpty().filter(::offline) }
      .getOrDefault(emptyList())
      .let { ours -> bestVoice(ours.map(::facts), target, Locale.getDefault().country)?.let { b -> ours.firstOrNull { it.name == b.name } } }
    // A throwing setVoice counts as -1, which is not SUCCESS, so the language fallback runs.
    if (voice != null && runCatching { c.setVoice(voice) }.getOrDefault(-1) == TextToSpeech.SUCCESS) return
    runCatching { c.setLanguage(AppLanguage.localeOf(target)) }
  }

  private fun offline(voice: Voice): Boolean =
    !voice.isNetworkConnectionRequired && "notInstalled" !in voice.features.orEmpty()

  private fun facts(voice: Voice) = VoiceFacts(
    name = voice.name, language = voice.locale.language, country = voice.locale.country,
    quality = voice.quality, latency = voice.latency, gender = voiceGender(voice.name, voice.features.orEmpty()),
  )

  private fun contain(what: String, block: () -> Unit): Boolean {
    // Returns true only if the block completed without throwing.
    val failure = runCatching(block).exceptionOrNull() ?: return true
    reportSafe("event=speech tts_$what failed ${failure.javaClass.simpleName}") // class only — never the (note-embedding) message
    return false
  }

  private fun reportSafe(line: String) { runCatching { report(line) } }

  private class Request(
    val text: String,
    val file: File,
    val id: String,
    val maxBytes: Long,
    val onResult: (String, Boolean) -> Unit,
    val submittedAtMs: Long,
  ) {
    var oversized = false
  }
}
