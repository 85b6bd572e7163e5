package video.pose.app.media

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.camera.ForegroundPromotionRegistry
import video.pose.app.interval.ScreenRunFacts
import video.pose.app.ui.t
import video.pose.core.interval.CaptureAudioOwner
import video.pose.core.interval.CaptureOutputGroup
import video.pose.core.interval.CaptureOutputSource
import video.pose.core.interval.CaptureSelection
import video.pose.core.interval.RecorderStartPermit
import video.pose.core.interval.RunKey
import video.pose.core.media.CaptureSource
import video.pose.core.media.Fmp4
import video.pose.core.media.PairedRecorderDriver
import video.pose.core.media.StreamPlan

internal class ScreenCaptureEngine(
  private val context: Context,
  private val plans: CapturePlans,
  private val scope: CoroutineScope,
  private val audio: AudioEncoderFactory,
  private val registry: ForegroundPromotionRegistry,
  private val awaitEncoderRelease: suspend () -> Unit = {},
  private val suspendCamera: () -> AutoCloseable? = { AutoCloseable {} },
  private val endRun: suspend (RunKey) -> Boolean = { false },
  private val runChanges: (RunKey) -> Flow<ScreenRunFacts?> = { emptyFlow() },
  private val cameraHost: Camera2CaptureHost? = null,
  // Microphone shared with screen audio capture; null when none is available.
  private val sharedMicrophone: SharedMicrophone? = null,
) {
  class Lease(
    internal val session: String,
    internal val data: Intent,
  ) {
    internal val screenId = "st_" + UUID.randomUUID().toString().replace("-", "")

    /** Id of the camera child stream. */
    internal val cameraId = "camera_" + UUID.randomUUID().toString().replace("-", "")
    internal var cameraClosed = true
    internal var screenClosed = true
    @Volatile internal var run: RunKey? = null
    internal var monitor: Job? = null
    internal var signals: ScreenCaptureEndSignals? = null
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    internal val released = CompletableDeferred<Unit>()
    internal var worker: Job? = null
    internal var movingFps = 30
    internal var cameraPlans: CapturePlans? = null
    internal var allocation: ScreenCameraAllocation? = null
    internal var cameraPlan: StreamPlan? = null
    internal var thermal: PowerManager.OnThermalStatusChangedListener? = null
    internal var combined = false
    internal var bubble = false
    internal var front = true
    internal var overlay: ScreenCameraOverlay? = null
    internal var bubbleJob: Job? = null
    internal var audioMode = ScreenAudioMode.MICROPHONE
    internal var inputDevice: String? = null
    internal var pendingRelease: CompletableDeferred<Unit>? = null
    internal var detaching = false
    @Volatile internal var consumed = false
    @Volatile internal var clean = true
    @Volatile internal var hot = false
    @Volatile internal var stopping = false
    @Volatile internal var systemEnded = false

    /** Set once the recorder has finished its begin step; release waits for it while a run is bound. */
    @Volatile internal var beginComplete = false

    /** Output group shared by the screen and camera files. */
    internal var group: CaptureOutputGroup? = null
  }

  @Volatile var lease: Lease? = null
    private set
  @Volatile private var host: ScreenCaptureHost? = null
  @Volatile var platform: AndroidCapturePlatform? = null
    private set
  @Volatile var companionPlatform: AndroidCapturePlatform? = null
    private set
  private val cameraProfile = plans.profile
  private val lifecycle = Mutex()

  // Executors are created on first use and shut down once the engine is disposed and idle.
  private val controlOwner = lazy {
    ScheduledThreadPoolExecutor(1) { Thread(it, "pose-screen-control") }.apply {
      // Cancelled scheduled tasks leave the queue at once instead of waiting for their delay.
      removeOnCancelPolicy = true
    }
  }
  private val callbacksOwner = lazy {
    Executors.newSingleThreadExecutor { Thread(it, "pose-screen-sink") }
  }
  private val control: ScheduledThreadPoolExecutor get() = controlOwner.value
  private val callbacks: ExecutorService get() = callbacksOwner.value
  private var cameraHold: AutoCloseable? = null
  @Volatile private var disposed = false

  /** True while a camera bubble session is active. */
  val bubbleActive = MutableStateFlow(false)
  /** User-facing status message; null when there is none. */
  val outcome = MutableStateFlow<String?>(null)

  /** Runs the bubble for [startBubble]; defaults to [showBubble]. */
  internal var bubbleStart: suspend (Lease) -> Unit = { showBubble(it) }

  /** True while the granted session records screen and camera together. */
  val combined: Boolean
    get() {
      val current = lease
      return current != null && current.combined
    }

  /** True while the granted session needs the camera (combined or bubble). */
  val usesCamera: Boolean
    get() {
      val current = lease
      return current != null && (current.combined || current.bubble)
    }

  /** True when a user-granted projection session is held. */
  val selected: Boolean get() = lease != null

  /** Camera selection paired with a screen selection of the combined session. */
  fun companionSelection(permit: RecorderStartPermit): CaptureSelection? {
    val current = lease
    if (current == null || !current.combined || current.stopping ||
      current.run == null || permit.selection.plan.source != CaptureSource.SCREEN
    ) return null
    return CaptureSelection(
      permit.selection.settings,
      current.cameraPlan ?: return null,
    )
  }

  /** Returns the stream id of the combined session, or the fallback otherwise. */
  fun streamId(execution: Long, fallback: () -> String): String {
    val current = lease ?: return fallback()
    return if (!current.combined) fallback() else {
      // Executions at or above this threshold get the camera child id and lower ones the screen
      // id, so both tracks of a combined session map to their own stream.
      if (execution >= 1_000_000_000_000L) current.cameraId else current.screenId
    }
  }

  /** The screen/camera output group of the combined session, created once. */
  fun outputGroup(
    execution: Long,
    camera: String,
    boot: String,
    origin: Long,
    sound: Boolean,
  ): CaptureOutputGroup {
    val current = checkNotNull(lease).also { check(it.combined && !it.stopping) }
    // The group is built on the first call and cached. Later calls return it unchanged whatever
    // arguments they pass.
    return current.group ?: CaptureOutputGroup(
      domainExecutionId = execution,
      timelineOriginElapsedMs = origin,
      sources = listOf(
        CaptureOutputSource(
          "screen",
          camera,
          "screen_" + current.screenId,
          execution,
          boot,
        ),
        CaptureOutputSource(
          "camera",
          camera,
          current.cameraId,
          PairedRecorderDriver.childExecution(execution),
          boot,
        ),
      ),
      audioOwner = if (sound) CaptureAudioOwner("screen_" + current.screenId) else null,
    ).also { current.group = it }
  }

  /** True when every key belongs to the run bound to the current lease. */
  fun applies(keys: Collection<RunKey>): Boolean {
    val current = lease ?: return false
    val owned = current.run ?: return false
    // An empty collection never applies.
    return keys.isNotEmpty() && keys.all { it == owned }
  }

  /**
   * Takes one user consent, resolves the audio mode and reserves the encoders of the session.
   * A failure finishes the new lease and is rethrown.
   */
  suspend fun arm(
    session: String,
    data: Intent,
    quality: Int,
    landscape: Boolean,
    combined: Boolean = false,
    front: Boolean = true,
    recordSound: Boolean = true,
    bubble: Boolean = false,
  ): Lease = lifecycle.withLock {
    // Arming needs an undisposed engine, no lease and an idle or absent platform. Combined and
    // bubble modes exclude each other.
    check(!disposed && platform?.isIdle() != false && lease == null)
    check(!(combined && bubble))
    outcome.value = null
    // The camera hold is kept for the whole lease and closed only when the lease is released.
    cameraHold = checkNotNull(suspendCamera()) { "camera standby not settled" }
    val candidate = Lease(session, Intent(data))
    candidate.combined = combined
    candidate.bubble = bubble
    candidate.front = front
    val microphone = ScreenAudioPreferences(context)
    candidate.audioMode = ScreenAudioPreferences.effective(
        microphone.mode,
        Build.VERSION.SDK_INT,
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
          PackageManager.PERMISSION_GRANTED,
        recordSound,
      )
    candidate.inputDevice = microphone.inputDevice
    // The user asked for the microphone, but the effective mode lacks it, so the user is told.
    if (recordSound && microphone.mode.mic && !candidate.audioMode.mic) {
      outcome.value = t("Microphone off", "麦克风未开启")
    }
    lease = candidate
    if (candidate.bubble) bubbleActive.value = true
    // The worker is started lazily so candidate.worker is assigned before the loop can run.
    candidate.worker = scope.launch(start = CoroutineStart.LAZY) {
      // Every wake re-checks whether the session can be released.
      for (signal in candidate.wake) complete(candidate)
    }
    candidate.worker?.start()
    try {
      candidate.signals = ScreenCaptureEndSignals(
        context,
        Handler(Looper.getMainLooper()),
      ) {
        projectionEnded(candidate)
      }
      val power = context.getSystemService(PowerManager::class.java)!!
      // Below API 29 there is no thermal status, so 0 (none) is used and no throttling is applied.
      val thermal = if (Build.VERSION.SDK_INT >= 29) power.currentThermalStatus else 0
      if (combined) check(thermal < PowerManager.THERMAL_STATUS_SEVERE) { "device too hot" }
      val saving = combined && (power.isPowerSaveMode ||
        thermal >= PowerManager.THERMAL_STATUS_MODERATE)
      // Screen only runs at 30 fps; combined runs at 15, or 10 in power-save or moderate heat.
      candidate.movingFps = if (combined) {
        if (saving) 10 else 15
      } else 30
      plans.screenAudio = candidate.audioMode
      if (!combined) {
        plans.useProfile(ScreenProfile.profile(quality, landscape))
        check(plans.warm(awaitEncoderRelease).stage == CapturePlans.Stage.READY) {
          "screen encoder unavailable"
        }
      } else {
        val host = checkNotNull(cameraHost) { "front camera unavailable" }
        check(host.hasFront) { "front camera unavailable" }
        // A failed normal reservation is retried once in saver mode at 10 fps.
        var attemptSaving = saving
        while (true) {
          try {
            candidate.allocation =
              ScreenCameraAllocation.reserve(plans, landscape, attemptSaving, awaitEncoderRelease)
            break
          } catch (failure: Exception) {
            // Only one retry happens. A saver-mode failure, a stop or an unconfirmed encoder
            // release is rethrown as is.
            if (attemptSaving || candidate.stopping ||
              failure.message == "pair encoder release unconfirmed"
            ) throw failure
            attemptSaving = true
            candidate.movingFps = 10
          }
        }
        candidate.cameraPlans = candidate.allocation!!.cameraPlans
        candidate.cameraPlan = candidate.allocation!!.cameraPlan
        if (Build.VERSION.SDK_INT >= 29) {
          // Severe heat ends the session as saved, and moderate heat drops to 10 fps through the
          // allocation.
          candidate.thermal = PowerManager.OnThermalStatusChangedListener { status ->
            if (lease === candidate && !candidate.stopping) when {
              status >= PowerManager.THERMAL_STATUS_SEVERE -> {
                candidate.hot = true
                outcome.value = t("Device too hot. Recording saved.", "设备过热，录像已保存。")
                finish(candidate, true)
              }
              status >= PowerManager.THERMAL_STATUS_MODERATE -> {
                candidate.movingFps = 10
                candidate.allocation!!.reduce()
              }
            }
          }
          power.addThermalStatusListener(context.mainExecutor, candidate.thermal!!)
        }
      }
      // A stop requested during preparation is turned into a failure, so arm never returns a
      // stopping lease.
      check(!candidate.stopping) { "screen preparation stopped" }
    } catch (failure: Exception) {
      // A pending encoder release keeps the lease until it settles, then release is retried.
      if (failure is PendingPairEncoderRelease) {
        candidate.pendingRelease = failure.settled
        scope.launch {
          failure.settled.join()
          complete(candidate)
        }
      }
      // The lease is already published, so it is marked unclean and the worker releases it. The
      // camera hold goes with it.
      finish(candidate, false)
      throw failure
    }
    candidate
  }

  /** Warms the screen encoder before consent; failures are only logged. */
  suspend fun prewarm(quality: Int, landscape: Boolean) {
    if (disposed || lease != null) return
    try {
      // Failures only cost the warm-up; cancellation is rethrown so the caller's cancel still
      // propagates.
      plans.fork(ScreenProfile.profile(quality, landscape)).apply { warm(awaitEncoderRelease) }
    } catch (failure: CancellationException) {
      throw failure
    } catch (failure: Exception) {
      Log.w("PoseScreen", "screen encoder prewarm", failure)
    }
  }

  /** Binds the lease to its recorder run and follows that run's changes. */
  fun bind(g: Lease, key: RunKey) {
    // Each lease binds once, to a run of its own session, before stopping.
    check(lease === g && !g.stopping && g.run == null && key.sessionId == g.session)
    g.run = key
    // The monitor starts lazily so g.monitor is set before collection begins.
    g.monitor = scope.launch(start = CoroutineStart.LAZY) {
      // Facts that say the run should end finish the session.
      runChanges(key).filterNotNull().collect(RunFactsCollector(g, this@ScreenCaptureEngine))
    }
    g.monitor?.start()
  }

  /** Marks the recorder's begin step as done and finishes a lease that is already stopping. */
  fun beginFinished(g: Lease) {
    g.beginComplete = true
    // A stop requested before the begin step finished was held back by release, so it is re-sent
    // now.
    if (g.stopping) finish(g, true)
  }

  /** Uses the granted consent to open the projection and build the capture platforms. */
  suspend fun prepare() {
    val g = checkNotNull(lease) { "fresh screen consent required" }
    // Consent is single use and needs a bound run. consumed is set before getMediaProjection, so a
    // failed open cannot be retried with the same intent.
    check(!g.stopping && g.run != null && !g.consumed) {
      "screen consent already consumed or stopped"
    }
    // The projection can only be obtained while a media-projection foreground service is running.
    check(registry.current()?.mediaProjection == true) { "projection FGS required" }
    g.consumed = true
    val projection = context.getSystemService(MediaProjectionManager::class.java)!!
      .getMediaProjection(Activity.RESULT_OK, g.data)
      ?: error("projection refused")
    val screenHost = try {
      ScreenCaptureHost(
        projection,
        context.resources.displayMetrics.densityDpi,
        Handler(Looper.getMainLooper()),
        { g.movingFps },
      ) {
        g.signals?.revoked()
      }
    } catch (failure: Exception) {
      // The projection is stopped if the host cannot be built, so it does not outlive the failure.
      runCatching { projection.stop() }
      throw failure
    }
    host = screenHost
    if (g.bubble) startBubble(g)
    if (g.combined) {
      check(registry.current()?.camera == true) { "camera FGS required" }
      val camera = checkNotNull(cameraHost)
      camera.front = g.front
      camera.resumeViewfinderWhileRecording = true
      val plan = checkNotNull(g.cameraPlan)
      check(
        camera.prepare(plan.spec.width, plan.spec.height, plan.spec.fps) is
          Camera2CaptureHost.PrepareResult.Ready,
      ) { "camera unavailable" }
      check(!g.stopping) { "combined preparation stopped" }
      val measured = checkNotNull(g.cameraPlans)
      companionPlatform = AndroidCapturePlatform(
        host = camera,
        videoFactory = VideoEncoderFactory { requested, _, _ ->
          checkNotNull(g.allocation).takeCamera(requested)
        },
        audioFactory = null,
        initBuilder = CatalogCheckedInit(Media3InitFactory(Fmp4::avcInit), measured),
        // Closes are bounded; a quarantined session that settles later wakes the release again.
        timeouts = AndroidCapturePlatform.Timeouts(totalCloseMs = 3_000L),
        hardwareReleased = { finish(g, true) },
      )
      // The camera track counts as open only after its platform exists.
      g.cameraClosed = false
    }
    g.screenClosed = false
    val encoders: VideoEncoderFactory = if (g.combined) VideoEncoderFactory { p, w, h ->
      checkNotNull(g.allocation).takeScreen(p, w, h)
    } else MeasuredEncoders(plans) { plan, w, h, configuration ->
      HardwareVideoEncoder.create(plan, w, h, configuration = configuration)
    }
    platform = AndroidCapturePlatform(
      host = screenHost,
      videoFactory = encoders,
      audioFactory = ScreenAudioCapture.factory(context, projection, g.audioMode,
        g.inputDevice, sharedMicrophone),
      initBuilder = CatalogCheckedInit(Media3InitFactory(Fmp4::avcInit), plans),
      timeouts = AndroidCapturePlatform.Timeouts(totalCloseMs = if (g.combined) 3_000L else null),
      control = control,
      callbacks = callbacks,
      hardwareReleased = {
        if (g.stopping) finish(g, true)
      },
    )
  }

  internal fun startBubble(g: Lease) {
    check(g.bubbleJob == null)
    g.bubbleJob = scope.launch { bubbleStart(g) }
  }

  /** Opens the camera viewfinder and shows it as a floating bubble. */
  internal suspend fun showBubble(g: Lease) {
    val host = cameraHost ?: return
    if (g.stopping || lease !== g) return
    val ready = try {
      check(registry.current()?.camera == true) { "camera FGS required" }
      host.front = g.front && host.hasFront
      (host.prepareViewfinder() is Camera2CaptureHost.PrepareResult.Ready)
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (failure: Exception) {
      Log.w("PoseScreen", "camera bubble unavailable", failure)
      false
    }
    // The lease may have stopped or been replaced during the suspend, so the viewfinder is closed
    // and nothing is shown.
    if (g.stopping || lease !== g) {
      host.close()
      return
    }
    if (!ready) {
      outcome.value = t("Camera unavailable. Recording the screen.",
        "摄像头不可用，仅录制屏幕。")
      return
    }
    val overlay = withContext(Dispatchers.Main) {
      // True here skips the failure message; release closes the camera for a stopped bubble.
      if (lease !== g || g.stopping) {
        true
      } else {
        val view = ScreenCameraOverlay(context, host)
        val shown = view.show()
        if (shown) g.overlay = view
        shown
      }
    }
    if (!overlay) {
      host.close()
      outcome.value = t("Camera unavailable. Recording the screen.",
        "摄像头不可用，仅录制屏幕。")
    }
  }

  private fun projectionEnded(g: Lease) {
    if (lease !== g) return
    outcome.value = if (g.combined) t("Saving", "正在保存")
    else t("Screen recording ended. Saving your recording.", "屏幕录制已结束，正在保存。")
    g.systemEnded = true
    finish(g, true)
  }

  /** Marks the screen track closed without finishing the lease. */
  internal fun attemptClosed(g: Lease) {
    if (lease === g) g.screenClosed = true
  }

  /** Marks the screen track open again. */
  internal fun attemptOpening(g: Lease) {
    if (lease === g) g.screenClosed = false
  }

  /** The screen track has closed. */
  fun closed(g: Lease, clean: Boolean) {
    if (lease !== g) return
    g.screenClosed = true
    finish(g, clean)
  }

  /** The camera track has closed. */
  fun companionClosed(g: Lease, clean: Boolean) {
    if (lease !== g) return
    g.cameraClosed = true
    finish(g, clean)
  }

  fun finished(clean: Boolean = true) = lease?.let { finish(it, clean) } ?: Unit

  // Finish only sets flags and wakes the worker, so it is safe to call repeatedly. Once clean is
  // false it stays false.
  internal fun finish(g: Lease, clean: Boolean = true) {
    // The first stop of a bound combined session shows the saving message unless the system ended it.
    if (!g.stopping && g.combined && g.run != null && !g.systemEnded) {
      outcome.value = t("Saving", "正在保存")
    }
    g.stopping = true
    if (!clean) g.clean = false
    g.wake.trySend(Unit)
  }

  /** Releases the lease once its run, platforms, host and allocation have all let go. */
  internal suspend fun complete(g: Lease) {
    // Every early return keeps the lease held. Each later event that might unblock release calls
    // finish, which wakes the worker to run these checks again, so their order decides what
    // release waits on first.
    lifecycle.withLock {
      if (lease !== g) return
      val reserve = g.pendingRelease
      // A pending pair encoder release left by a failed arm must settle before anything is torn
      // down.
      if (reserve != null && !reserve.isCompleted) return
      val key = g.run
      // A run that refuses to end keeps the lease; the next wake retries endRun.
      if (key != null && !endRun(key)) return
      // Release waits for a bound run's begin step, and beginFinished wakes it again when that
      // step ends.
      if (g.run != null && !g.beginComplete) return
      if (platform?.isIdle() == false) return
      if (companionPlatform?.isIdle() == false) return
      val activeHost = host
      if (activeHost != null) {
        // Detach the encoder surface first; its callback wakes release again.
        if (!g.detaching) {
          g.detaching = true
          activeHost.detachEncoderSurface(true) {
            // The host is cleared only if this lease is still current, so a newer session's host
            // is left alone.
            if (lease === g) host = null
            finish(g, true)
          }
        }
        return
      }
      val allocation = g.allocation
      // releaseUnused returning false means encoders are still out; its callback wakes release
      // later.
      if (allocation != null && !allocation.releaseUnused { finish(g, true) }) return
      if (Build.VERSION.SDK_INT >= 29) g.thermal?.let {
        context.getSystemService(PowerManager::class.java)?.removeThermalStatusListener(it)
      }
      // The camera profile captured at construction is restored for later camera use.
      plans.useProfile(cameraProfile)
      plans.screenAudio = null
      platform = null
      companionPlatform = null
      if (g.combined) cameraHost?.let {
        it.resumeViewfinderWhileRecording = false
        it.close()
      }
      if (g.bubble) {
        g.bubbleJob?.let {
          it.cancel()
          it.join()
        }
        // The overlay is a view, so it is dismissed on the main thread.
        Handler(Looper.getMainLooper()).post { g.overlay?.dismiss(); g.overlay = null }
        cameraHost?.close()
        bubbleActive.value = false
      }
      g.signals?.close()
      g.monitor?.cancel()
      // Closing the channel ends the worker's loop. Later finish calls then fail their trySend
      // without effect.
      g.wake.close()
      lease = null
      cameraHold?.close()
      cameraHold = null
      // The order sets the message priority: an unclean stop outranks heat, and heat outranks a
      // system-ended projection.
      outcome.value = when {
        g.combined && !g.clean -> t("Recording interrupted. Kept.", "录制中断，已保留")
        g.combined && g.hot -> t("Device too hot. Recording saved.", "设备过热，录像已保存。")
        g.combined && g.systemEnded -> t("Recording ended. Saved.", "录制已结束，已保存。")
        g.combined -> t("Saved", "已保存")
        g.clean -> t("Screen recording ended and saved.", "屏幕录制已结束，已保存。")
        else -> t("Screen recording ended. Saved content kept.", "屏幕录制已结束，已保留已保存的内容。")
      }
      g.released.complete(Unit)
      // A dispose that found a lease held leaves executor shutdown to this point.
      if (disposed) releaseExecutors()
    }
  }

  /** Stops a lease that may be stopped and shuts the executors down when no lease is held. */
  fun dispose() {
    disposed = true
    stopUnusedPreparation()
    // With a lease held, executor shutdown waits for its release.
    if (lease == null) releaseExecutors()
  }

  private fun releaseExecutors() {
    // isInitialized keeps shutdown from creating an executor that was never used.
    if (controlOwner.isInitialized()) control.shutdown()
    if (callbacksOwner.isInitialized()) callbacks.shutdown()
  }

  /** Finishes the current lease when it is bound to a run or the engine is disposed. */
  fun stopUnusedPreparation() {
    // An unbound lease survives this call unless the engine is disposed.
    lease?.takeIf { it.run != null || disposed }?.let { finish(it, true) }
  }

  /** Finishes the lease and waits up to ten seconds for its release. */
  suspend fun cancel(g: Lease? = lease): Boolean {
    // No lease means nothing to wait for. False means the ten-second wait ran out while the lease
    // was still held.
    if (g == null) return true
    finish(g, true)
    return withTimeoutOrNull(10_000L) {
      g.released.join()
      true
    } ?: false
  }
}
