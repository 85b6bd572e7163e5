/*
 * Hosts the app's Compose screen and connects it to the app graph reached through getAppGraph.
 * onCreate picks the theme, forwards the launch intent to request queues, binds screen-capture
 * consent and recording keys under foregroundToken, then mirrors screen-on and lock-screen state
 * onto the window. Lifecycle callbacks report start, resume, pause and stop to the graph in
 * matched pairs. Key events go through routeKey before falling back to the framework. onNewIntent
 * sends later intents to the same queues, and onDestroy unbinds what was bound with the token.
 */
package video.pose.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import video.pose.app.service.RecordingAlert
import video.pose.app.calls.CallIntents
import video.pose.app.chat.ChannelLinkRequests
import video.pose.app.chat.TalkOpenRequests
import video.pose.app.chat.routeKey
import video.pose.app.media.ScreenConsent
import video.pose.app.ui.PlatformLanguage
import video.pose.app.ui.RecordingKeyWindows
import video.pose.app.ui.fromExternalDevice
import video.pose.app.ui.loginGate
import video.pose.app.ui.PoseRoot
import video.pose.app.ui.resolvesDark
import video.pose.app.ui.calls.CallsHost
import video.pose.app.ui.media.LinkShareRequests
import video.pose.app.ui.media.MediaLinkRequests
import video.pose.app.ui.media.MediaTiming
import video.pose.app.ui.talk.ChannelArchiveScope
import video.pose.app.ui.theme.PoseTheme

/**
 * True only for a fresh creation with an intent that was not relaunched from recents; a restored
 * activity (non-null bundle) or flags containing FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY both yield
 * false, so a share is not imported twice.
 */
internal fun shouldOfferSharedIntent(intent: Intent?, savedInstanceState: Bundle?): Boolean {
    if (savedInstanceState != null || intent == null) return false
    val consumed = intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
    return !consumed
}

class MainActivity : ComponentActivity() {
    // Identifies this activity to the process-wide registrations it binds and unbinds.
    @JvmField
    internal val foregroundToken = Any()

    // The screen-capture consent result, handed to [ScreenConsent] once this activity is
    // resumed again.
    private val screenPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        val data =
            if (activityResult.resultCode == Activity.RESULT_OK) activityResult.data else null
        // A result can arrive before the activity is resumed again, so delivery waits for RESUMED;
        // if the activity is destroyed first, lifecycleScope is cancelled and the result is
        // dropped.
        lifecycleScope.launch {
            lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
            ScreenConsent.result(foregroundToken, data)
        }
    }

    // Window-level handling of the recording keys.
    internal val windowKeys by lazy { RecordingKeyWindows(this, getAppGraph(this).recordingKeys) }

    // Permission requests made on behalf of [ScreenConsent].
    private val screenPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { ScreenConsent.permissionResult(foregroundToken, it) }

    // Re-checks the locale when the time zone changes.
    private val zoneChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Fires only while the receiver is registered, between onStart and onStop.
            getAppGraph(this@MainActivity).localeMaybeChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        MediaTiming.step("activityOnCreate")
        // The theme must be in place before super.onCreate(): dark when the setting resolves
        // dark or when the login gate is shown.
        val theme = getAppGraph(this).appSettings.appTheme.value
        if (resolvesDark(theme, resources) || loginGate(getAppGraph(this).account.state.value, getAppGraph(this).appSettings.guestMode.value)) {
            setTheme(R.style.Theme_PoseVideo_Dark)
        } else {
            setTheme(R.style.Theme_PoseVideo_Light)
        }
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Shared streams, links, link shares and call intents are offered only on a fresh,
        // non-history launch; each line re-evaluates the same condition.
        if (shouldOfferSharedIntent(intent, savedInstanceState)) offerSharedVideos(intent)
        if (shouldOfferSharedIntent(intent, savedInstanceState)) offerLink(intent)
        if (shouldOfferSharedIntent(intent, savedInstanceState)) LinkShareRequests.offer(intent)
        if (shouldOfferSharedIntent(intent, savedInstanceState)) CallIntents.offer(intent)
        // Talk-open requests are offered on every creation, including restores and history
        // launches.
        TalkOpenRequests.offer(intent)
        // The lambda runs when ScreenConsent asks for consent, and its result comes back through
        // screenPicker.
        ScreenConsent.bind(foregroundToken) {
            val projections =
                getSystemService(MediaProjectionManager::class.java)!!
            // API 34 and later ask to capture the default display; older versions use the
            // parameterless intent.
            val ask =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    projections.createScreenCaptureIntent(
                        MediaProjectionConfig.createConfigForDefaultDisplay()
                    )
                } else projections.createScreenCaptureIntent()
            screenPicker.launch(ask)
        }
        ScreenConsent.bindPermissions { screenPermissions.launch(it) }
        // Window keys are installed before recordingKeys is bound to their admits, stop and press
        // handlers.
        windowKeys.install()
        getAppGraph(this).recordingKeys.bind(
            foregroundToken,
            windowKeys::admits,
            windowKeys::stop,
        ) { windowKeys.press(it) }
        getAppGraph(this).backgroundAvailability()
        // onDestroy clears this only while it still points at this instance.
        getAppGraph(this).exitActivity = this
        setContent {
            PoseTheme {
                ChannelArchiveScope(getAppGraph(this)) {
                    CallsHost(getAppGraph(this).calls) {
                        // PoseRoot's callback replaces windowKeys.handler with the value it
                        // passes.
                        PoseRoot(getAppGraph(this), foregroundToken) { windowKeys.handler = it }
                    }
                }
            }
        }
        // Mirrors the keep-screen-on setting onto the window.
        lifecycleScope.launch {
            // Runs until the activity is destroyed; each emission adds or clears the
            // keep-screen-on flag.
            getAppGraph(this@MainActivity).appSettings.keepScreenOn.collect { on ->
                if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        // A run that lit the phone asleep or locked shows this screen over the lock screen until it ends.
        lifecycleScope.launch {
            RecordingAlert.screen.collect { lit ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    setShowWhenLocked(lit.overLockScreen)
                    setTurnScreenOn(lit.overLockScreen)
                } else {
                    @Suppress("DEPRECATION")
                    val lockFlags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    if (lit.overLockScreen) window.addFlags(lockFlags) else window.clearFlags(lockFlags)
                }
                // When the run no longer needs the screen on, the flag is cleared only if the
                // keep-screen-on setting is also off, so the user's setting outlives the run.
                if (lit.keepOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else if (!getAppGraph(this@MainActivity).appSettings.keepScreenOn.value) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Refreshes the platform language against the app settings after each configuration change
        // delivered here.
        PlatformLanguage.refresh(this, getAppGraph(this).appSettings)
    }

    override fun onStart() {
        super.onStart()
        // Marks this token visible to recordingKeys; onStop sets it back to false.
        getAppGraph(this).recordingKeys.visible(foregroundToken, true)
        // Entered here, balanced in onStop.
        getAppGraph(this).foregroundEntered(foregroundToken)
        // The suspending start work runs in lifecycleScope, so it is cancelled if the activity is
        // destroyed before it finishes.
        lifecycleScope.launch { getAppGraph(this@MainActivity).foregroundStarted(foregroundToken) }
        // The time-zone receiver is off while stopped, so a zone change during that time is caught
        // by this check on the next start.
        getAppGraph(this).localeMaybeChanged()
        // Registered while started and unregistered in onStop; not exported.
        ContextCompat.registerReceiver(
            this, zoneChanged, IntentFilter(Intent.ACTION_TIMEZONE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Marks the first drawn frame, then starts the post-frame prefetch.
        afterNextDraw(window.decorView) {
            MediaTiming.step("firstFrame")
            getAppGraph(this).prefetchAfterFrame(foregroundToken)
        }
    }

    override fun onResume() {
        super.onResume()
        getAppGraph(this).chatResumed(true)
    }

    override fun onPause() {
        // Talk keys are fenced before chat is marked paused and before super.onPause.
        getAppGraph(this).talkKeys?.fence()
        getAppGraph(this).chatResumed(false)
        super.onPause()
    }

    override fun onStop() {
        // Teardown mirrors onStart: fence talk keys, hide the recording-keys token, leave the
        // foreground, then unregister the receiver.
        getAppGraph(this).talkKeys?.fence()
        getAppGraph(this).recordingKeys.visible(foregroundToken, false)
        getAppGraph(this).foregroundStopped(foregroundToken)
        // Failures to unregister are ignored.
        runCatching { unregisterReceiver(zoneChanged) }
        super.onStop()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // talkKeys is read once so both lambdas see the same instance; when it is null they return
        // false.
        val talk = getAppGraph(this).talkKeys
        // routeKey receives whether recordingKeys accepts the key, with the external-device flag,
        // plus lazy handlers for the window keys and talk keys.
        val consumed = routeKey(
            getAppGraph(this).recordingKeys.accepts(keyCode, event.fromExternalDevice()),
            { windowKeys.key(event) },
            { talk != null && talk.accepts(event) },
            { talk != null && talk.down(event.repeatCount) },
        )
        if (consumed) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val talk = getAppGraph(this).talkKeys
        // Same routing as onKeyDown, except talk keys receive up() instead of down with the repeat
        // count.
        val consumed = routeKey(
            getAppGraph(this).recordingKeys.accepts(keyCode, event.fromExternalDevice()),
            { windowKeys.key(event) },
            { talk != null && talk.accepts(event) },
            { talk != null && talk.up() },
        )
        if (consumed) return true
        return super.onKeyUp(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Losing focus fences talk keys; recordingKeys is invalidated on both gain and loss.
        if (!hasFocus) getAppGraph(this).talkKeys?.fence()
        getAppGraph(this).recordingKeys.invalidate()
        super.onWindowFocusChanged(hasFocus)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent.
        setIntent(intent)
        // Unlike onCreate, every queue is offered the intent without the fresh-launch check.
        offerSharedVideos(intent)
        offerLink(intent)
        LinkShareRequests.offer(intent)
        TalkOpenRequests.offer(intent)
        CallIntents.offer(intent)
    }

    /** Offers the intent to [ChannelLinkRequests]; anything it does not take goes to
     * [MediaLinkRequests]. */
    private fun offerLink(intent: Intent) {
        if (!ChannelLinkRequests.offer(intent)) {
            MediaLinkRequests.offer(intent)
            return
        }
        // A shared video link switches to guest mode when the login gate would block it.
        val ok = video.pose.app.chat.ChannelLinks.videoOf(intent)
        // Guest mode is set only when a video is found and the gate currently blocks; otherwise
        // settings are left alone.
        if (ok != null) {
            if (loginGate(getAppGraph(this).account.state.value, getAppGraph(this).appSettings.guestMode.value)) {
                getAppGraph(this).appSettings.setGuestMode(true)
            }
        }
    }

    /**
     * Hands the streams of an ACTION_SEND or ACTION_SEND_MULTIPLE intent to the import intake.
     */
    private fun offerSharedVideos(intent: Intent?) {
        if (intent == null) return
        val uris =
            when (intent.action) {
                // A single stream becomes a one-item list, or an empty one when the extra is
                // missing.
                Intent.ACTION_SEND -> listOfNotNull(
                    IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                )
                // A missing list extra yields an empty list.
                Intent.ACTION_SEND_MULTIPLE ->
                    IntentCompat.getParcelableArrayListExtra(
                        intent, Intent.EXTRA_STREAM, Uri::class.java
                    ).orEmpty()
                else -> return
            }
        // Empty lists, and any action other than the two send actions, never reach
        // importIntake.offer.
        if (uris.isNotEmpty()) getAppGraph(this).importIntake.offer(uris)
    }

    override fun onDestroy() {
        getAppGraph(this).talkKeys?.fence()
        // Releases the bindings made in onCreate under foregroundToken.
        ScreenConsent.unbind(foregroundToken)
        getAppGraph(this).recordingKeys.unbind(foregroundToken)
        // The identity check keeps a newer instance that already set exitActivity from being
        // cleared.
        if (getAppGraph(this).exitActivity === this) getAppGraph(this).exitActivity = null
        super.onDestroy()
    }
}
