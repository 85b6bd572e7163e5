/*
 * Accessibility service that filters hardware key events so a bound key can drive recording or
 * talk while the app is in the background. On connect it sets the shared connected flag, builds a
 * ScreenOffRecordingKey fed by the binding's callbacks and registers for screen on and off
 * broadcasts. Unbind and destroy both undo these steps, then reset the binding and fence talk. For
 * each key event the binding produces a plan, and routeKey chooses between the recording path and
 * the talk path.
 */
package video.pose.app.service

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import video.pose.app.chat.TalkKeys
import video.pose.app.chat.routeKey
import video.pose.app.getAppGraph
import video.pose.app.ui.RecordingKeyBinding
import video.pose.app.ui.fromExternalDevice

open class RecordingKeyService : AccessibilityService() {

    /**
     * Looked up from the app graph on every access; open so a subclass can supply its own.
     */
    protected open val binding: RecordingKeyBinding
        get() = getAppGraph(this).recordingKeys

    internal open val talk: TalkKeys?
        get() = getAppGraph(this).talkKeys

    private var screenOff: ScreenOffRecordingKey? = null
    /**
     * Records whether registration succeeded, so unregisterReceiver, which throws for an
     * unregistered receiver, is only called after a successful register.
     */
    private var talkScreenRegistered = false

    private val talkScreen: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    // Screen off also fences talk; screen on only invalidates the binding.
                    binding.invalidate()
                    fenceTalk()
                }
                Intent.ACTION_SCREEN_ON -> binding.invalidate()
            }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        bound.value = true
        // Guard keeps a repeated connect from building a second ScreenOffRecordingKey.
        if (screenOff == null) {
            screenOff = ScreenOffRecordingKey(
                this,
                { binding.wanted() },
                { binding.shutterWanted() },
                { binding.press() },
            )
        }
        if (!talkScreenRegistered) {
            // If registration throws, the flag stays false and the next connect tries again.
            talkScreenRegistered = runCatching {
                registerReceiver(talkScreen, IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_OFF)
                    addAction(Intent.ACTION_SCREEN_ON)
                })
            }.isSuccess
        }
    }

    /**
     * Runs from both onUnbind and onDestroy; on the second run screenOff is null and the flag is
     * false, so only the reset and fence repeat.
     */
    private fun disconnected() {
        bound.value = false
        screenOff?.close()
        screenOff = null
        if (talkScreenRegistered) {
            runCatching { unregisterReceiver(talkScreen) }
            talkScreenRegistered = false
        }
        binding.reset()
        fenceTalk()
    }

    private fun fenceTalk() {
        runCatching { talk?.fence() }
    }

    /**
     * Window events are unused; the service exists for key filtering.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    /**
     * An interrupt resets key state but keeps the receiver and ScreenOffRecordingKey in place.
     */
    override fun onInterrupt() {
        binding.reset()
        fenceTalk()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        disconnected()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        disconnected()
        super.onDestroy()
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // The plan depends on the key code and on whether the event comes from an external device.
        val plan = binding.accepts(event.keyCode, event.fromExternalDevice())
        // Decides between the recording key and the talk key for this event.
        return routeKey(
            plan,
            { recordingKey(event) },
            { runCatching { talk?.accepts(event) ?: false }.getOrDefault(false) },
            { talkKey(event) },
        )
    }

    /**
     * Returning true consumes the event so it is not delivered onward.
     */
    private fun recordingKey(event: KeyEvent): Boolean {
        val handled = when (event.action) {
            KeyEvent.ACTION_DOWN -> binding.down(event.repeatCount)
            KeyEvent.ACTION_UP -> binding.up()
            else -> false
        }
        // Logs only the first press, not auto-repeat downs.
        if (handled && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            Log.i("PoseRecordingKey", "source=accessibility handled=true")
        }
        return handled
    }

    /**
     * A missing talk handler or any exception gives false, so the key passes through.
     */
    private fun talkKey(event: KeyEvent): Boolean = runCatching {
        talk?.let { talk ->
            val handled = when (event.action) {
                KeyEvent.ACTION_DOWN -> talk.down(event.repeatCount)
                KeyEvent.ACTION_UP -> talk.up()
                else -> false
            }
            if (handled && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                Log.i("PoseRecordingKey", "source=accessibility talk=true")
            }
            handled
        } ?: false
    }.getOrDefault(false)

    companion object {
        // Kept in the companion so the connected state can be read without a service instance.
        private val bound = MutableStateFlow(false)
        val connected: StateFlow<Boolean> = bound.asStateFlow()
    }
}
