package video.pose.app.chat

import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.media.MicrophoneSource
import video.pose.app.media.PcmInput
import video.pose.app.media.VoiceChain
import video.pose.core.crypto.P256KeyPair

/** Owns the microphone, encoder, sealing and publication lifecycle. */
class TalkEngine internal constructor(
  private val microphone: MicrophoneSource,
  private val keyPair: P256KeyPair,
  private val authorId: String,
  private val encoderFactory: TalkEncoderFactory,
  private val sink: TalkSink,
  private val clock: TalkClock = SystemTalkClock,
  private val report: (String) -> Unit = {},
  private val timer: TalkTimer = ThreadTalkTimer,
  private val chunkTrace: TalkChunkTrace? = null,
  /**
   * Supplies the voice chain for one press; the engine closes it when the press ends. A null
   * supplier, a null chain or a failing supplier leaves capture unprocessed, and a chain that
   * fails while processing is dropped for the rest of the press.
   */
  private val voiceChain: (() -> VoiceChain?)? = null,
) {
  @Volatile private var active = false
  @Volatile private var captureAtMs = 0L

  /** Mirrors [talking] for observers without taking the lock. */
  private val talkingNow = MutableStateFlow(false)

  /** Observable form of [talking]. */
  val talkingState: StateFlow<Boolean> = talkingNow

  /** True from an accepted [start] until the press has fully finished. */
  val talking: Boolean get() = active

  /** True while a press is active and no end has been requested. */
  val transmitting: Boolean get() = active && !endRequested

  /** Clock time at which the current press was accepted. */
  val pressStartedAtMs: Long get() = startedAtMs
  val captureStartedAtMs: Long get() = captureAtMs
  @Volatile private var sessionId: String? = null
  @Volatile private var endRequested = false
  @Volatile private var endRequestedAtMs = 0L
  @Volatile private var cancelReason: String? = null
  @Volatile private var headerTried = false
  @Volatile private var headerAccepted = false
  @Volatile private var sinkFailure: String? = null
  @Volatile private var acceptedChunks = 0
  @Volatile private var input: PcmInput? = null
  private var sessionGeneration = 0L
  private var startedAtMs = 0L
  private val lock = Any()

  fun start(id: String, groupId: String, profile: TalkProfile, leadInMs: Long = 0L): Boolean {
    synchronized(lock) {
      // Only one press runs at a time; a second start is refused until the first has fully
      // finished.
      if (active) return false
      active = true
      talkingNow.value = true
      sessionId = id
      endRequested = false
      endRequestedAtMs = 0L
      cancelReason = null
      sinkFailure = null
      acceptedChunks = 0
      headerTried = false
      headerAccepted = false
      captureAtMs = 0L
      val generation = ++sessionGeneration
      startedAtMs = clock.nowMs()
      val draft = TalkStarted(id = id, groupId = groupId, profile = profile)
      // The hard cap is a real timer owned by the engine. Explicit release/cancel still
      // takes precedence; the timer only converts an omitted or stuck release into the
      // normal finish path.
      val cap = runCatching {
        // A timer that cannot be scheduled leaves the press without a cap; release and cancel
        // still end it.
        timer.schedule(30_000L) { onCap(draft.id, generation) }
      }.getOrNull()
      // The thread owns all microphone and encoder resources; the caller returns at once.
      Thread({ run(draft, cap, leadInMs) }, "pose-talk-in").start()
      return true
    }
  }

  fun release(id: String? = null): String? = finish(interrupted = false, reason = null, expectedId = id)

  fun cancel(reason: String): String? = finish(interrupted = true, reason = reason)

  private fun finish(interrupted: Boolean, reason: String?, expectedId: String? = null): String? {
    synchronized(lock) {
      // An id from an earlier press must not end the current one.
      if (!active || (expectedId != null && expectedId != sessionId)) return null
      // The first cancel reason wins. A cancel after a release still marks the press interrupted,
      // even though it returns null.
      if (interrupted && cancelReason == null) cancelReason = reason
      // Only the first end request returns the id; later ones return null.
      if (endRequested) return null
      requestEndLocked()
      return sessionId
    }
  }

  private fun onCap(id: String, generation: Long) {
    // The cap ends the press like a release, stamped at the cap instant. Stopping the
    // source makes the blocking read return so the captured voice is sealed and
    // published; this is not a cancellation.
    val subscription =
      synchronized(lock) {
        // The generation guard stops a timer left from an earlier press from ending the current
        // one.
        if (!active || generation != sessionGeneration || endRequested) return
        endRequested = true
        // Stamped at the cap instant, not at the time the timer fires, so a late timer never
        // lengthens the press.
        endRequestedAtMs = startedAtMs + 30_000L
        input
      }
    runCatching { subscription?.stop() }
    note("event=talk cap id=$id")
  }

  private fun requestEndLocked() {
    if (!endRequested) {
      endRequested = true
      // An end already stamped by the cap keeps its instant.
      endRequestedAtMs = clock.nowMs()
    }
    runCatching { input?.stop() }
  }

  private fun run(draft: TalkStarted, cap: TalkTimerHandle?, leadInMs: Long) {
    var talk = draft
    var failure: String? = null
    var opened: PcmInput? = null
    var encoder: TalkEncoder? = null
    var chainInUse: VoiceChain? = null

    val pressAtMs = startedAtMs
    // The session measures the press from the moment it was accepted.
    val session = TalkSession(talk.profile)
    session.opened(pressAtMs)

    try {
      opened = microphone.input()
      val codec = encoderFactory.open(talk.profile)
      encoder = codec
      // An end requested before recording starts skips capture; the finally block still releases
      // everything.
      if (endRequested) return
      opened.startRecording()
      // The input is published only while no end is requested. Otherwise a release that has
      // already run would leave a running input that nothing stops.
      synchronized(lock) { if (!endRequested) input = opened }
      // A release landing before the input was published had nothing to stop, so the
      // immediately following read must be unblocked here.
      if (endRequested) {
        runCatching { opened?.stop() }
        return
      }
      captureAtMs = clock.nowMs()
      note("event=talk started id=${talk.id}")

      val buffer = ByteArray(READ_BYTES)
      var frames = 0L
      val liveAtMs = captureAtMs
      // A supplier that throws leaves capture unprocessed, the same as a null chain.
      val chain = runCatching { voiceChain?.invoke() }.getOrNull()
      chainInUse = chain
      var chainFailed = false
      val processed = ShortArray(READ_BYTES / 2)
      val rawShorts = ShortArray(READ_BYTES / 2)
      val encodedIn = ByteArray(READ_BYTES)
      var firstAuAtMs: Long? = null
      // Per-read instants for the chunk diagnostics: the read that produced a chunk, and the
      // largest gap between consecutive reads since the last published chunk.
      var readAtMs = 0L
      var readGapMs = 0L
      var prevReadAtMs = 0L

      // Receives each encoded access unit and publishes the chunks the session completes.
      fun drain(au: ByteArray) {
        val now = clock.nowMs()
        if (firstAuAtMs == null) {
          firstAuAtMs = now
          note("event=talk capture_delay press→first_au=${now - pressAtMs}ms id=${talk.id}")
        }
        if (talk.voice == null) {
          // The first packet fixes the voice configuration from the encoder's pre-skip.
          val preSkip = checkNotNull(codec.preSkipSamples) {
            "the encoder published no pre-skip before its first packet"
          }
          talk = talk.copy(voice = talk.profile.voice(preSkip))
          note("event=talk opus pre_skip=$preSkip id=${talk.id}")
        }
        // After an end request, frames are stamped at the end instant.
        val live =
          synchronized(lock) { if (endRequested && endRequestedAtMs != 0L) endRequestedAtMs else now }
        session.add(au, live).forEach { action ->
          if (action is TalkSession.Out.Publish) {
            val idx = action.chunk.idx
            chunkTrace?.stage(talk.id, idx, "pcm_read", readAtMs)
            chunkTrace?.stage(talk.id, idx, "encoded", now)
            chunkTrace?.readGap(talk.id, idx, readGapMs)
            // The gap restarts after each published chunk, so each chunk reports only its own
            // reads.
            readGapMs = 0L
          }
          publish(action, talk)
        }
      }

      while (!endRequested) {
        val count = opened.read(buffer, 0, buffer.size, 0)
        if (count <= 0) {
          // release() stops the source from another thread, making this blocking read
          // return zero. That is normal completion, not a captured failure.
          if (!endRequested) failure = "microphone ended"
          break
        }
        readAtMs = clock.nowMs()
        // The first read has no predecessor and so records no gap.
        if (prevReadAtMs != 0L) { readGapMs = max(readGapMs, readAtMs - prevReadAtMs) }
        prevReadAtMs = readAtMs
        // Frame time is derived from the samples captured since recording began.
        val frameMs = liveAtMs + frames * 1_000 / SAMPLE_RATE
        frames += count / 2
        // Frames captured before the lead-in has passed are not encoded.
        if (frameMs >= pressAtMs + leadInMs) {
          // A read the chain cannot take as whole samples turns the chain off for this press.
          if (chain != null && !chainFailed && (count % 2 != 0 || count > buffer.size)) {
            chainFailed = true
            note("event=talk chain failed read=$count id=${talk.id}")
          }
          val produced =
            if (chain == null || chainFailed) -1 else try {
              for (sample in 0 until count / 2) {
                rawShorts[sample] =
                  (((buffer[sample * 2 + 1].toInt() shl 8) or (buffer[sample * 2].toInt() and 0xFF))).toShort()
              }
              chain.process(rawShorts, count / 2, processed)
            } catch (t: Throwable) {
              chainFailed = true
              note("event=talk chain failed ${describe(t)} id=${talk.id}")
              -1
            }
          when {
            // A negative result means raw capture is encoded. Zero means the chain is holding
            // samples, so nothing is encoded for this read.
            produced < 0 -> encoder.encode(buffer, 0, count, ::drain)
            produced > 0 -> {
              for (sample in 0 until produced) {
                // Written back little-endian; toByte keeps only the low 8 bits of each half.
                encodedIn[sample * 2] = processed[sample].toByte()
                encodedIn[sample * 2 + 1] = (processed[sample].toInt() shr 8).toByte()
              }
              encoder.encode(encodedIn, 0, produced * 2, ::drain)
            }
          }
          if (session.exhausted) {
            failure = "voice exceeds the message limits"
            break
          }
        }
        // The session decides when the press has run past its limit.
        if (session.expired(clock.nowMs())) break
      }
      // Only a clean end drains the chain and encoder tails.
      if (failure == null) {
        // The session gets the end instant, and the microphone is released, before the chain and
        // encoder tails are encoded.
        session.ended(pressEndMs())
        detach(opened)
        // Flush what the chain still holds before the encoder's tail. A failing flush is
        // only noted; the chunks already published stay valid.
        if (chain != null && !chainFailed) try {
          // Room for 1,920 samples, twice the 960 samples of a full read.
          val drained = ShortArray(READ_BYTES)
          val produced = chain.finish(drained)
          note("event=talk chain ${chain.summary()} id=${talk.id}")
          if (produced > 0) {
            val bytes = ByteArray(produced * 2)
            for (sample in 0 until produced) {
              bytes[sample * 2] = drained[sample].toByte()
              bytes[sample * 2 + 1] = (drained[sample].toInt() shr 8).toByte()
            }
            encoder.encode(bytes, 0, bytes.size, ::drain)
          }
        } catch (t: Throwable) {
          note("event=talk chain tail failed ${describe(t)} id=${talk.id}")
        }
        try {
          encoder.finish(::drain)
        } catch (t: Throwable) {
          failure = describe(t)
        }
        if (session.exhausted && failure == null) failure = "voice exceeds the message limits"
      }
    } catch (t: Throwable) {
      if (failure == null) failure = describe(t)
    } finally {
      runCatching { chainInUse?.close() }
      // Repeated here so that failing and early-return paths also end the session and release the
      // microphone.
      session.ended(pressEndMs())
      detach(opened)
      // Any capture failure, cancel reason or sink failure seals the press as interrupted.
      val interrupted = failure != null || cancelReason != null || sinkFailure != null
      val status =
        runCatching { sealAndPublish(session, talk, interrupted) }
          .getOrElse {
            // A failing seal still lets the resources below be released.
            note("event=talk seal failed ${describe(it)}")
            STATUS_DISCARDED
          }
      runCatching { encoder?.close() }
      runCatching { cap?.cancel() }
      val (chunks, aus, reported) =
        synchronized(lock) {
          input = null
          active = false
          talkingNow.value = false
          // The counters and failure are read under the lock, in the same step that marks the
          // press finished.
          Triple(acceptedChunks, session.encodedChunks, failure ?: sinkFailure)
        }
      runCatching { sink.onFinished(talk, status, chunks, aus, reported) }
        .onFailure { note("event=talk sink failed ${describe(it)}") }
      note("event=talk finished id=${talk.id} status=$status chunks=$acceptedChunks/${session.encodedChunks} failure=${reported ?: "none"}")
    }
  }

  private fun pressEndMs(): Long = synchronized(lock) {
    if (endRequestedAtMs != 0L) endRequestedAtMs else clock.nowMs()
  }

  private fun detach(opened: PcmInput?) {
    synchronized(lock) {
      // The field is cleared only if it still holds this input.
      if (input === opened) input = null
    }
    runCatching { opened?.stop() }
    runCatching { opened?.release() }
  }

  private fun sealAndPublish(
    session: TalkSession,
    talk: TalkStarted,
    interrupted: Boolean,
  ): String {
    // Stays discarded unless an end is sent or a sink failure marks the press interrupted.
    var status = STATUS_DISCARDED

    session.seal(interrupted).forEach { action ->
      when (action) {
        is TalkSession.Out.Publish -> publish(action, talk)
        is TalkSession.Out.Sealed -> {
          val seal = action.seal
          if (seal.discarded) {
            // A discarded seal sends no end, and the result stays STATUS_DISCARDED.
            return@forEach
          }
          // Without an accepted header the press was never shared, so no end is sent.
          if (!headerAccepted) {
            note("event=talk no_header id=${talk.id}")
            return@forEach
          }

          // Any sink failure during the press overrides the session's own status.
          val finalStatus =
            if (sinkFailure != null) {
              "interrupted"
            } else {
              seal.status
            }
          val end =
            ChatEnvelope.End(
              1,
              talk.id,
              talk.groupId,
              authorId,
              seal.chunks,
              seal.aus.toInt(),
              seal.durationMs,
              finalStatus,
              seal.chunkHashes,
            )
          val signature =
            try {
              ChatEnvelope.signEnd(keyPair, end)
            } catch (t: Throwable) {
              // A failed signature is recorded as a sink failure, so the press reports as
              // interrupted.
              sinkFailure = "end could not be signed"
              status = "interrupted"
              note("event=talk end_sign failed ${describe(t)}")
              return@forEach
            }
          if (attempt { sink.onEnd(talk, end, signature) }) {
            status = finalStatus
          } else {
            sinkFailure = "end was not accepted"
            status = "interrupted"
            note("event=talk end_publish failed id=${talk.id}")
          }
        }
      }
    }
    return status
  }

  private fun publish(action: TalkSession.Out, talk: TalkStarted) {
    // Sealed and other outputs from the session are ignored here. Only chunks are published.
    if (action !is TalkSession.Out.Publish) return
    val chunk = action.chunk
    if (!ensureHeader(talk)) return
    val signature =
      try {
        ChatEnvelope.signChunk(
          keyPair,
          talk.groupId,
          talk.id,
          authorId,
          chunk.idx,
          chunk.auCount,
          chunk.bytes,
        )
      } catch (e: Throwable) {
        null
      }
    if (signature == null) {
      failSink("chunk ${chunk.idx} could not be signed")
      return
    }
    // The sealed stage is traced before the sink decides, so rejected chunks still show up.
    chunkTrace?.stage(talk.id, chunk.idx, "sealed", clock.nowMs())
    if (attempt { sink.onChunk(talk, chunk, signature) }) {
      acceptedChunks++
    } else {
      failSink("chunk ${chunk.idx} was not accepted")
    }
  }

  private fun ensureHeader(talk: TalkStarted): Boolean {
    if (headerAccepted) return true
    if (talk.voice == null) {
      failSink("header has no encoder configuration")
      return false
    }
    // The header is offered once per press. After it fails, every later chunk fails at once
    // instead of offering it again.
    if (headerTried) {
      failSink("header was not accepted")
      return false
    }
    headerTried = true
    if (!attempt { sink.onStarted(talk) }) {
      failSink("header was not accepted")
      return false
    }
    headerAccepted = true
    return true
  }

  // Only the first sink failure is kept and noted. Every failure still requests the end, so
  // capture stops after the first failed write.
  private fun failSink(reason: String) {
    val first = sinkFailure == null
    if (first) sinkFailure = reason
    if (first) note("event=talk sink_write failed $reason")
    synchronized(lock) {
      requestEndLocked()
    }
  }

  private fun attempt(block: () -> Boolean): Boolean {
    // Up to SINK_ATTEMPTS tries. A thrown exception or a false result both count as a failed try.
    repeat(SINK_ATTEMPTS) { if (runCatching(block).getOrDefault(false)) return true }
    return false
  }

  private fun describe(t: Throwable): String =
    "${t::class.java.simpleName}: ${t.message ?: "no message"}"

  private fun note(message: String) {
    runCatching { report(message) }
  }

  companion object {
    const val CHANNELS = 1
    /** 20 ms of signed 16-bit little-endian mono PCM at 48 kHz. */
    const val READ_BYTES = 1_920
    const val SAMPLE_RATE = 48_000
    const val SINK_ATTEMPTS = 3
    const val STATUS_DISCARDED = "discarded"
  }
}
