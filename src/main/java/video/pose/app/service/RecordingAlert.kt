/*
 * Brings the app forward when a recording starts while the phone is asleep or locked, and undoes
 * that when recording stops. onRecordingStarted checks screen and keyguard state, then sets a
 * shared flag, publishes it as a Screen value for observers, takes a short bright wake lock and
 * posts a full-screen notification while also launching MainActivity directly. onRecordingStopped
 * and clear reverse all three by dropping the flag, releasing the lock and cancelling the
 * notification. The flag and wake lock live in this singleton, so each start needs a matching stop
 * or clear.
 */
package video.pose.app.service

import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.MainActivity
import video.pose.app.R
import video.pose.app.ui.t

object RecordingAlert {

    /**
     * publish always sets all three fields to the same value, so a Screen is either all false or
     * all true.
     */
    data class Screen(
        val keepOn: Boolean = false,
        val dim: Boolean = false,
        val overLockScreen: Boolean = false,
    )

    private val _screen = MutableStateFlow(Screen())
    val screen: StateFlow<Screen> = _screen

    /**
     * True only from a start that found the phone asleep or locked until the next stop or clear.
     */
    @Volatile private var litForCapture = false
    private var wakeLock: PowerManager.WakeLock? = null

    private const val WAKE_TAG = "posevideo:recording-lit"
    /**
     * The lock expires after 3000 ms even if it is never released, so the screen is only forced on
     * briefly.
     */
    private const val WAKE_MS = 3_000L
    /**
     * Used as the notification id, the id cancelled on stop, and the PendingIntent request code.
     */
    private const val WAKE_ID = 1002

    fun onRecordingStarted(context: Context, riderName: String?, runNumber: Int) {
        // If either system service is unavailable, the defaults count as awake and unlocked, so
        // nothing is shown.
        val asleep = !isInteractive(context) || isLocked(context)
        Log.i("posevideo", "recording-alert start run=$runNumber rider=${riderName ?: "-"} asleep=$asleep")
        // When the phone is already in use, the flag, lock and notification are left untouched.
        if (!asleep) return
        litForCapture = true
        publish()
        acquireScreenWakeLock(context)
        showFullScreen(context, riderName, runNumber)
    }

    fun onRecordingStopped(context: Context) {
        Log.i("posevideo", "recording-alert stop lit=$litForCapture")
        litForCapture = false
        publish()
        releaseScreenWakeLock()
        runCatching {
            context.getSystemService(NotificationManager::class.java)?.cancel(WAKE_ID)
        }
    }

    /**
     * Has the same effect as onRecordingStopped but writes no log line.
     */
    fun clear(context: Context) {
        litForCapture = false
        publish()
        releaseScreenWakeLock()
        runCatching {
            context.getSystemService(NotificationManager::class.java)?.cancel(WAKE_ID)
        }
    }

    private fun publish() {
        _screen.value = Screen(keepOn = litForCapture, dim = litForCapture, overLockScreen = litForCapture)
    }

    private fun acquireScreenWakeLock(context: Context) {
        // Releasing first means a second start replaces the old lock instead of holding two.
        releaseScreenWakeLock()
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        runCatching {
            @Suppress("DEPRECATION")
            val wl = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
                WAKE_TAG
            )
            // Not reference counted, so one release frees the lock however many times it was
            // acquired.
            wl.setReferenceCounted(false)
            wl.acquire(WAKE_MS)
            wakeLock = wl
        }.onFailure { Log.w("posevideo", "screen wake lock refused: ${it.message}") }
    }

    private fun releaseScreenWakeLock() {
        // isHeld is checked because the timeout may already have released the lock.
        wakeLock?.let { wl ->
            runCatching { if (wl.isHeld) wl.release() }
        }
        wakeLock = null
    }

    private fun showFullScreen(context: Context, riderName: String?, runNumber: Int) {
        val launch = Intent(context, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
        // FLAG_UPDATE_CURRENT updates an existing PendingIntent with the same request code instead
        // of creating a new one.
        val pending = PendingIntent.getActivity(
            context, WAKE_ID, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // A runNumber of 0 or less gives the plain title without a run number.
        val title = if (runNumber > 0)
            t("● Recording run #{runNumber}", "● 录制中 · 第 {runNumber} 次", "runNumber" to runNumber)
        else t("● Recording", "● 录制中")
        val body = when {
            // If t returns null for the named text, the generic line is used instead.
            riderName != null -> t("This phone is filming for {a}", "本机正在为 {a} 拍摄", "a" to riderName)
                ?: t("This phone is filming", "本机正在拍摄")
            else -> t("This phone is filming", "本机正在拍摄")
        }
        val notification = NotificationCompat.Builder(context, "pose-recording")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
            .build()
        // A failed notify is only logged, and the direct activity start below still runs.
        runCatching {
            context.getSystemService(NotificationManager::class.java)?.notify(WAKE_ID, notification)
        }.onFailure { Log.w("posevideo", "full-screen notification refused: ${it.message}") }
        // Launching directly as well as through the full-screen intent gives a second path to the
        // activity; a refusal is only logged.
        runCatching { context.startActivity(launch) }
            .onFailure { Log.i("posevideo", "direct activity start unavailable: ${it.message}") }
    }

    private fun isInteractive(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive ?: true

    private fun isLocked(context: Context): Boolean =
        (context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardLocked ?: false
}
