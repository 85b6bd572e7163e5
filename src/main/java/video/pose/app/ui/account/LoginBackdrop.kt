/*
 * Decides whether the sign-in screen shows a silent looping video behind it, and plays that video
 * when it does. rememberLoginMotion reads power saver, the animator scale and low-RAM status from
 * the system. It refreshes the first two on ON_START and on change callbacks, then passes them
 * with the camera flag to the pure loginMotion check. LoginBackdrop takes that Boolean and builds
 * a player through the LocalLoginBackdropPlayer factory only while the lifecycle is STARTED. It
 * shows the player in an inflated PlayerView and releases it when the screen stops or leaves
 * composition. Any build or playback failure hides the backdrop for the rest of that composition.
 */
package video.pose.app.ui.account

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.ui.PlayerView
import video.pose.app.R

/**
 * Log tag shared by both failure warnings in LoginBackdrop.
 */
private const val TAG = "LoginBackdrop"

/**
 * The motion decision for the sign-in backdrop, as one pure function so every branch
 * is an ordinary unit test.
 *
 *  - `-Dpose.loginVideo=still` pins the backdrop to no motion.
 *  - Power saver turns motion off.
 *  - `ANIMATOR_DURATION_SCALE = 0` is the OS spelling of "remove animations".
 *  - Low-RAM devices get no motion.
 *  - With the live camera attached there is no motion either.
 */
fun loginMotion(
    powerSaver: Boolean,
    animatorScale: Float,
    lowRam: Boolean,
    cameraAttached: Boolean,
    pinned: String? = System.getProperty("pose.loginVideo"),
): Boolean =
    pinned != "still" &&
        !powerSaver &&
        animatorScale > 0f &&
        !lowRam &&
        !cameraAttached

/**
 * A renderers factory that builds only a video renderer.
 */
fun loginBackdropRenderers(context: Context): RenderersFactory =
    object : RenderersFactory {
        // Returns a one-element array, so the player has no audio, text or metadata renderers and
        // only video tracks of the media are rendered.
        override fun createRenderers(
            eventHandler: Handler,
            videoRendererEventListener: VideoRendererEventListener,
            audioRendererEventListener: AudioRendererEventListener,
            textRendererOutput: TextOutput,
            metadataRendererOutput: MetadataOutput,
        ): Array<Renderer> =
            arrayOf(
                MediaCodecVideoRenderer.Builder(context)
                    .setMediaCodecSelector(MediaCodecSelector.DEFAULT)
                    .setEventHandler(eventHandler)
                    .setEventListener(videoRendererEventListener)
                    // No audio renderer is ever created.
                    .setAllowedJoiningTimeMs(0L)
                    .build(),
            )
    }

/**
 * Builds a muted, looping player for the bundled raw clip and prepares it. Playback starts only
 * once a caller sets playWhenReady, and the caller owns the player and must release it.
 */
fun loginBackdropPlayer(context: Context): Player =
    ExoPlayer.Builder(context, loginBackdropRenderers(context)).build().apply {
        // The backdrop is silent, so it does not handle audio focus.
        setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ false)
        // Nothing to react to when audio becomes noisy.
        setHandleAudioBecomingNoisy(false)
        volume = 0f
        // REPEAT_MODE_ONE restarts the single item when it ends, so the clip loops without a
        // playlist.
        repeatMode = Player.REPEAT_MODE_ONE
        // The android.resource URI addresses the raw resource inside this app's own package by its
        // resource id.
        setMediaItem(MediaItem.fromUri("android.resource://${context.packageName}/${R.raw.login_bg}"))
        // Starts loading now, before any view is attached.
        prepare()
    }

/**
 * Supplies the factory that builds the backdrop player from a Context; defaults to
 * [loginBackdropPlayer].
 */
val LocalLoginBackdropPlayer =
    staticCompositionLocalOf<(Context) -> Player> { ::loginBackdropPlayer }

/**
 * The moving backdrop. Renders nothing when [motion] is false.
 */
@Composable
fun LoginBackdrop(
    motion: Boolean,
    modifier: Modifier = Modifier,
    playerFactory: (Context) -> Player = LocalLoginBackdropPlayer.current,
) {
    // Returning before any remember or effect means that when motion turns false, everything below
    // leaves composition and the player's onDispose releases it.
    if (!motion) return
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    /*
     * Whether the lifecycle is at least STARTED, kept up to date by an observer.
     * remember(lifecycle) re-seeds it when the owner underneath changes.
     */
    var started by remember(lifecycle) { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
    DisposableEffect(lifecycle) {
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    // Only ON_START and ON_STOP flip the flag, so pause and resume keep the
                    // current player.
                    Lifecycle.Event.ON_START -> started = true
                    Lifecycle.Event.ON_STOP -> started = false
                    else -> Unit
                }
            }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    /*
     * A player that fails to build or to play drops the whole backdrop.
     */
    var failed by remember { mutableStateOf(false) }

    // A Result while started and not failed, otherwise null, which makes the early return below
    // fire.
    val attempt =
        if (started && !failed) {
            // Keyed on started, so each stop-then-start cycle builds a fresh player: on ON_STOP
            // this branch leaves composition and the old player is disposed, and on ON_START the
            // factory runs again. runCatching turns a throwing factory into a failed Result
            // instead of an exception during composition.
            remember(started) { runCatching { playerFactory(context) } }
        } else {
            null
        }

    // The failure is recorded inside an effect rather than during composition, and setting failed
    // recomposes with attempt null.
    attempt?.exceptionOrNull()?.let { failure ->
        LaunchedEffect(failure) {
            Log.w(TAG, "login backdrop player failed to build", failure)
            failed = true
        }
    }

    // Nothing below runs while stopped, after a failure or on a failed build, and any earlier
    // player effect is disposed.
    val player = attempt?.getOrNull() ?: return

    // Remembered per player so addListener and removeListener receive the same instance.
    val listener =
        remember(player) {
            object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    Log.w(TAG, "login backdrop playback failed", error)
                    // On the next recomposition attempt becomes null, so this player's dispose
                    // block removes the listener and releases it. The flag is never reset here.
                    failed = true
                }
            }
        }

    DisposableEffect(player) {
        // Keyed on player, so this runs once for each built player.
        player.playWhenReady = /* playWhenReady= */ true
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // Detach the surface before releasing the player.
            player.clearVideoSurface()
            // A released player cannot be reused; a later ON_START builds a new one through the
            // factory.
            player.release()
        }
    }

    // The factory inflates the PlayerView once, and update points it at whichever player the
    // latest recomposition built.
    AndroidView(
        factory = { ctx ->
            val view =
                LayoutInflater.from(ctx)
                    .inflate(R.layout.login_bg_view, /* root= */ null) as PlayerView
            // The backdrop itself is not announced by accessibility services.
            view.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            view.player = player
            view
        },
        modifier = modifier,
        onRelease = { view ->
            // The view is released: detach it from the player.
            view.player = null
        },
        update = { view -> view.player = player },
    )
}

/**
 * Reads what the OS considers "no motion" fresh on ON_START: a returning user
 * toggling either setting never needs to restart the app.
 */
@Composable
fun rememberLoginMotion(cameraAttached: Boolean): Boolean {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A null PowerManager makes power saver read as false.
    val powerManager = remember(context) { context.getSystemService(PowerManager::class.java) }
    var powerSaver by remember(context) {
        mutableStateOf(powerManager?.isPowerSaveMode == true)
    }
    // Both values are seeded immediately, so the first composition has real readings before any
    // callback fires.
    var scale by remember(context) { mutableStateOf(animatorScale(context)) }

    // Keyed on context and lifecycle; a change to either unregisters all three listeners and
    // registers fresh ones.
    DisposableEffect(context, lifecycle) {
        // Re-reads both settings. It runs on ON_START, to catch changes made while the app was
        // stopped, and on the power-save broadcast.
        fun reread() {
            powerSaver = powerManager?.isPowerSaveMode == true
            scale = animatorScale(context)
        }

        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) reread()
            }
        val powerReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    ctx: Context,
                    intent: Intent,
                ) = reread()
            }
        // Main-looper handler, so onChange runs on the main thread, where the other state writes
        // also happen.
        val handler = Handler(Looper.getMainLooper())
        val scaleObserver =
            object : ContentObserver(handler) {
                override fun onChange(
                    selfChange: Boolean,
                    uri: Uri?,
                ) {
                    // Only the scale is refreshed, since this observer watches just the animator
                    // duration scale setting.
                    scale = animatorScale(context)
                }
            }

        lifecycle.addObserver(observer)
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver; the system's
        // power-save broadcast still reaches it.
        ContextCompat.registerReceiver(
            context,
            powerReceiver,
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // With notifyForDescendants false, only this exact setting URI triggers onChange.
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            /* notifyForDescendants= */ false,
            scaleObserver,
        )

        // Undoes all three registrations, so no callback writes state after the composable leaves
        // composition.
        onDispose {
            lifecycle.removeObserver(observer)
            context.unregisterReceiver(powerReceiver)
            context.contentResolver.unregisterContentObserver(scaleObserver)
        }
    }

    // Low-RAM status is a fixed device property, read once per context.
    val lowRam = remember(context) { context.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true }
    // The camera flag passes straight through, and loginMotion's default parameter re-reads the
    // pose.loginVideo property on every call.
    return loginMotion(powerSaver, scale, lowRam, cameraAttached)
}

/**
 * The system animator duration scale, 1 when the setting is absent.
 */
private fun animatorScale(context: Context) =
    Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        /* def= */ 1f,
    )
