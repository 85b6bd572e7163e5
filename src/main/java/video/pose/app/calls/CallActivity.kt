/*
 * Hosts the full-screen view of a call whose state lives in the retained CallsSide, and leaves
 * again whenever that state no longer matches the entry. Entry intents built by intent() are
 * checked by acceptEntry against the live call generation and the roster's return-to-app sequence
 * before anything is shown. Content collects CallsSide.state and renders either VideoCallScreen or
 * PipView. It feeds user actions back as CallRequest objects and reports visible video uids and
 * portrait orientation. The lifecycle callbacks report the screen's view state through viewSink,
 * and they register the receiver that handles the PiP window's mute and hang-up buttons.
 */
package video.pose.app.calls

import android.Manifest
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Rational

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.content.ContextCompat

import video.pose.app.R
import video.pose.app.ui.calls.FullVisible
import video.pose.app.ui.calls.PipView
import video.pose.app.ui.calls.SdkRenderer
import video.pose.app.ui.calls.VideoCallScreen
import video.pose.app.ui.calls.VideoLayout
import video.pose.app.ui.calls.stageTiles
import video.pose.app.ui.t
import video.pose.app.ui.theme.PoseTheme

/** Full-screen call view for the retained [CallsSide]. */
class CallActivity : ComponentActivity() {

  /**
   * True between onResume and onPause/onStop; it is passed to CallViewPolicy.view on each report.
   */
  private var resumed = false
  /**
   * Compose state, so a PiP change recomposes Content and switches it to PipView.
   */
  private var inPip by mutableStateOf(false)
  /**
   * Set only after an entry is accepted in onCreate, and passed to CallsSideUi.of on every read of
   * the UI state.
   */
  private var startedAt = 0L
  /**
   * Return-to-app seq of the accepted entry; a larger seq in the roster later makes Content finish
   * the screen.
   */
  private var returnToAppAtOpen by mutableStateOf(0L)
  /**
   * Bumped on each accepted entry so the camera-on effect in Content runs again for an intent
   * delivered to onNewIntent.
   */
  private var entryRevision by mutableStateOf(0)

  /** Remote-control actions from the PiP window. */
  private val pipActionReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // With no live process there is no generation to match, so every action is dropped.
      val generation = CallsSide.state.value.process?.generation ?: return
      // A missing extra reads as -1, so actions from a PiP window of an earlier call generation
      // are ignored.
      if (intent.getLongExtra("video.pose.app.extra.CALL_GENERATION", -1L) != generation) return
      when (intent.action) {
        // The mic is toggled from the current state, not from the tapped label, so a stale
        // Mute/Unmute button still flips it.
        ACTION_PIP_MUTE -> CallsSide.state.value.process?.let {
          CallsSide.request(CallRequest(CallRequest.Kind.MIC, !it.mic))
        }
        ACTION_PIP_HANGUP -> CallsSide.request(CallRequest(CallRequest.Kind.HANG_UP))
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // On rejection acceptEntry has already called finish(), and setContent is never reached.
    if (!acceptEntry(intent)) return
    startedAt = System.currentTimeMillis()
    reportPortrait()
    setContent { PoseTheme { Content() } }
  }

  // A new intent for the running screen is only taken over when it belongs to the live
  // generation; a rejected one never closes the screen.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    if (acceptEntry(intent, closeInvalid = false)) setIntent(intent)
  }

  /** Returns true if this entry belongs to the live generation and is not older than the last
   *  return to the app; otherwise finishes when [closeInvalid]. */
  private fun acceptEntry(entry: Intent, closeInvalid: Boolean = true): Boolean {
    val generation = CallsSide.state.value.process?.generation
    // A missing generation extra defaults to the live generation and so passes; only a different
    // number rejects.
    if (generation == null || entry.getLongExtra("video.pose.app.extra.CALL_GENERATION", generation) != generation) {
      if (closeInvalid) finish()
      return false
    }
    // An entry older than the last return to the app must not reopen the screen.
    val minimizedAt = CallsSide.state.value.roster?.returnToAppSeq ?: 0L
    // Without the extra the entry counts as current; e.g. roster seq 3 and extra 2 rejects, while
    // extra 3 or no extra accepts with returnToAppAtOpen = 3.
    val requestedAt = if (entry.hasExtra(EXTRA_RETURN_SEQ)) entry.getLongExtra(EXTRA_RETURN_SEQ, 0L) else minimizedAt
    if (requestedAt < minimizedAt) {
      if (closeInvalid) finish()
      return false
    }
    returnToAppAtOpen = requestedAt
    entryRevision++
    // Entries without a return seq ask for an explicit present.
    CallsSide.request(CallRequest(
      CallRequest.Kind.VIDEO_SURFACE,
      !entry.hasExtra(EXTRA_RETURN_SEQ),
    ))
    return true
  }

  @Composable
  private fun Content() {
    val side by CallsSide.state.collectAsState()
    // A null UI state means there is no call to show; finish() runs from an effect rather than
    // during composition.
    val ui = CallsSideUi.of(side, startedAt)
    if (ui == null) {
      LaunchedEffect(Unit) { finish() }
      return
    }
    // A return to the app requested elsewhere closes this screen.
    val roster = side.roster
    // Example: opened at seq 3, and a return elsewhere raises the roster seq to 4, so 4 > 3 closes
    // the screen.
    val minimizeRequested = roster != null && roster.returnToAppSeq > returnToAppAtOpen
    LaunchedEffect(minimizeRequested) { if (minimizeRequested) finish() }
    if (minimizeRequested) return

    val tiles = stageTiles(ui.session, ui.remote, ui.video)
    var stage by remember { mutableStateOf<FullVisible?>(null) }
    // Computed on every composition so the effect below reports the PiP plan as soon as inPip
    // turns true.
    val pipPlan = VideoLayout.pipReception(tiles, ui.video.screen)
    // In PiP the close-up plan is reported, otherwise the stage's visible tiles; without either
    // the visible uids are derived from the rendered tiles.
    LaunchedEffect(tiles, ui.video.screen, stage, inPip) {
      val visible = if (inPip) pipPlan else stage
      if (visible != null) CallsSide.setVisibleVideo(visible.uids, visible.big)
      else reportVisible(CallsSideUi.visibleUids(ui, tiles))
    }
    // Re-run when phase or tiles change so the PiP aspect, actions and auto-enter flag track
    // eligibility.
    LaunchedEffect(ui.session.phase, tiles, ui.video.screen) { syncPipParams(ui) }
    if (inPip) {
      // The PiP window renders from the same view models and renderer.
      PipView(ui, SdkRenderer)
      return
    }

    val widthDp = LocalConfiguration.current.screenWidthDp
    // Cancelled or data-less consent results are dropped and never reach CallsSide.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
      val data = r.data
      if (r.resultCode == RESULT_OK && data != null) CallsSide.onScreenConsent(r.resultCode, data)
    }
    // Camera permission request; on grant the camera is switched on.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      if (granted) CallsSide.request(CallRequest(CallRequest.Kind.CAMERA, true))
    }
    // Built once for this composition; the lambdas keep the launchers from the first composition.
    val (actions, videoActions) = remember {
      CallsSideUi.actions(
        minimize = ::minimizeToApp,
        startShare = { consent.launch(getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()) },
        cameraPermission = { camera.launch(Manifest.permission.CAMERA) },
        micOn = { true },
        recordingOn = { CallsSide.state.value.roster?.recordingDesired ?: false },
        openSettings = ::openAppSettings,
      )
    }
    // Turning the camera on without the permission asks for it first.
    val guarded = remember(videoActions) {
      // Only turning the camera on is guarded; turning it off always goes straight through.
      videoActions.copy(onCamera = { on ->
        if (on && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
          camera.launch(Manifest.permission.CAMERA)
        } else videoActions.onCamera(on)
      })
    }

    // A camera-on request in the entry intent is handled once per accepted entry.
    LaunchedEffect(entryRevision) {
      // The extra is removed after use so the same intent cannot switch the camera on a second
      // time.
      if (intent.getBooleanExtra(EXTRA_CAMERA_ON, false)) {
        intent.removeExtra(EXTRA_CAMERA_ON)
        guarded.onCamera(true)
      }
    }

    // Layouts narrower than 700dp use the compact screen.
    VideoCallScreen(
      session = ui.session, remote = ui.remote, actions = actions, video = ui.video,
      videoActions = guarded, renderer = SdkRenderer, isPhone = widthDp < 700,
      onStageVideo = { stage = it },
      onPresentVideo = ::presentVideoInApp,
      // Collapse and corner come from the retained roster.
      camerasCollapsed = side.roster?.camerasCollapsed ?: false,
      onCamerasCollapsed = { CallsSide.request(CallRequest(CallRequest.Kind.CAMERA_STRIP, it)) },
      cameraCorner = side.roster?.cameraCorner ?: "BOTTOM_END",
      onCameraCorner = { CallsSide.request(CallRequest(CallRequest.Kind.CAMERA_CORNER, corner = it)) },
    )
  }

  /** Opens this app's system settings page. */
  private fun openAppSettings() {
    // Failures to start the settings screen are swallowed.
    runCatching {
      startActivity(Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", packageName, null),
      ))
    }
  }

/** Asks the coordinator to present the video in the app and closes this screen. */
private fun presentVideoInApp() {
  // The request is sent before finish() so the coordinator takes over presentation as this screen
  // closes.
  CallsSide.request(CallRequest(CallRequest.Kind.PRESENT_VIDEO))
  finish()
}

  /** Returns to the app and closes this screen. */
  private fun minimizeToApp() {
    CallsSide.request(CallRequest(CallRequest.Kind.RETURN))
    finish()
  }

  /** Reports the visible video uids. */
  private fun reportVisible(uids: List<Int>) {
    CallsSide.setVisibleVideo(uids)
  }

  /** Whether PiP may be entered: a connected call with a PiP subject on a device that supports it. */
  private fun canEnterPip(ui: CallUiState): Boolean =
    PipPolicy.canEnter(
      Build.VERSION.SDK_INT,
      packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE),
      ui.session.phase == SessionPhase.CONNECTED,
      VideoLayout.pipSubject(stageTiles(ui.session, ui.remote, ui.video), ui.video.screen, null) != null,
    )

  /** Keeps the PiP params current: aspect, actions and, on API 31+, auto-enter when eligible. */
  private fun syncPipParams(ui: CallUiState) {
    // When ineligible, the PiP window gets no remote actions, and auto-enter is switched off on
    // API 31+.
    val eligible = canEnterPip(ui)
    runCatching {
      val builder = PictureInPictureParams.Builder()
        .setAspectRatio(Rational(16, 9))
        .setActions(if (eligible) pipActions(ui.session.generation, ui.session.micOn) else emptyList())
      // setAutoEnterEnabled exists only from API 31; older versions enter PiP in onUserLeaveHint
      // instead.
      if (Build.VERSION.SDK_INT >= 31) builder.setAutoEnterEnabled(PipPolicy.autoEnter(Build.VERSION.SDK_INT, eligible))
      setPictureInPictureParams(builder.build())
    }
  }

  private fun pipActions(generation: Long, micOn: Boolean): List<RemoteAction> =
    PipPolicy.actions(micOn).map { pa ->
      val (action, label) = when (pa) {
        PipAction.MUTE -> ACTION_PIP_MUTE to t("Mute", "静音")
        PipAction.UNMUTE -> ACTION_PIP_MUTE to t("Unmute", "取消静音")
        PipAction.HANG_UP -> ACTION_PIP_HANGUP to t("Hang up", "挂断")
      }
      // Request code is generation xor the action hash, so Mute and Hang up get separate
      // PendingIntents. Mute and Unmute share an action and a code, and FLAG_UPDATE_CURRENT
      // overwrites one with the other.
      val pending = PendingIntent.getBroadcast(
        this, generation.toInt() xor action.hashCode(),
        Intent(action).setPackage(packageName).putExtra("video.pose.app.extra.CALL_GENERATION", generation),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      RemoteAction(Icon.createWithResource(this, R.drawable.ic_notification), label, label, pending)
    }

  private fun report() {
    // Each call reports with expanded = true, together with the current resumed and PiP flags.
    viewSink(CallViewPolicy.view(resumed, inPip, expanded = true))
  }

  override fun onStart() {
    super.onStart()
    val filter = IntentFilter().apply {
      addAction(ACTION_PIP_MUTE); addAction(ACTION_PIP_HANGUP)
    }
    // Registered while started and not exported; the PiP PendingIntents name this package
    // explicitly.
    ContextCompat.registerReceiver(this, pipActionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
  }

  /** Reports portrait (height > width) from the current configuration; skipped while in PiP. */
  private fun reportPortrait() {
    if (inPip) return
    val c = resources.configuration
    CallsSide.setPortrait(c.screenHeightDp > c.screenWidthDp)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    reportPortrait()
  }

  /**
   * resumed is set before report() so the reported view sees the resumed state.
   */
  override fun onResume() { super.onResume(); resumed = true; reportPortrait(); report() }
  /**
   * Entering PiP pauses the activity; in that case the PIP view already reported stays in effect.
   */
  override fun onPause() { super.onPause(); resumed = false; if (!inPip) report() }
  override fun onStop() {
    // Guarded because unregistering a receiver that is not registered throws.
    runCatching { unregisterReceiver(pipActionReceiver) }
    resumed = false
    viewSink(CallView.HIDDEN)
    // Stopping while still in PiP means the PiP window was dismissed, so the call screen closes
    // too.
    if (inPip && !isFinishing) finish() // PiP window closed: leave the call screen
    super.onStop()
  }

  /**
   * Reports HIDDEN again on destroy, even when onStop already did.
   */
  override fun onDestroy() { viewSink(CallView.HIDDEN); super.onDestroy() }

  // Enter PiP on Home before API 31; later versions auto-enter via setAutoEnterEnabled.
  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    val ui = CallsSideUi.of(CallsSide.state.value, startedAt) ?: return
    // On API 31+ this branch is skipped, because auto-enter in syncPipParams covers the Home
    // gesture.
    if (Build.VERSION.SDK_INT < 31 && canEnterPip(ui)) {
      // PIP is reported before entry, so the following onPause (which skips reporting in PiP) does
      // not override it.
      viewSink(CallView.PIP)
      runCatching { enterPictureInPictureMode(PictureInPictureParams.Builder()
        .setAspectRatio(Rational(16, 9)).setActions(pipActions(ui.session.generation, ui.session.micOn)).build()) }
    }
  }

  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    // Setting this state recomposes Content, and the report uses the new flag.
    inPip = isInPictureInPictureMode
    report()
  }

  companion object {
    const val ACTION_PIP_MUTE = "video.pose.app.action.CALL_PIP_MUTE"
    const val ACTION_PIP_HANGUP = "video.pose.app.action.CALL_PIP_HANGUP"
    private const val EXTRA_RETURN_SEQ = "video.pose.app.extra.RETURN_SEQ"
    private const val EXTRA_CAMERA_ON = "video.pose.app.extra.CAMERA_ON"
    /** Receives the reported call view; defaults to [CallsSide.setView]. */
    @Volatile internal var viewSink: (CallView) -> Unit = CallsSide::setView

    /**
     * Generation is always set, while the return seq is set only when known; a missing seq is
     * resolved in acceptEntry against the roster when the screen opens.
     */
    fun intent(context: Context, generation: Long, cameraOn: Boolean = false, returnToAppSeq: Long? = null): Intent =
      Intent(context, CallActivity::class.java)
        .putExtra("video.pose.app.extra.CALL_GENERATION", generation)
        .apply {
          if (cameraOn) putExtra(EXTRA_CAMERA_ON, true)
          // The return seq frozen at creation rides the entry intent; without it the seq is
          // resolved when the screen opens.
          if (returnToAppSeq != null) putExtra(EXTRA_RETURN_SEQ, returnToAppSeq)
        }
        // Own task; a running instance on top is reused.
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
  }
}
