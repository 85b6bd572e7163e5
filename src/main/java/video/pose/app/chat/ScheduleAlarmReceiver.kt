package video.pose.app.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

/**
 * AlarmManager receiver: hands the "what came due?" pass to whatever closure the app has attached,
 * off the broadcast thread. No attached closure → the broadcast is logged and dropped. A wedged
 * pass is bounded by [PASS_TIMEOUT_MS] so goAsync() can never strand.
 */
class ScheduleAlarmReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context?, intent: Intent?) {
    val action = intent?.action ?: return
    val fire = when (action) {
      ACTION_FIRE -> true
      // Boot and package replacement run the pass with fire = false; any other action is ignored.
      Intent.ACTION_BOOT_COMPLETED,
      Intent.ACTION_MY_PACKAGE_REPLACED -> false
      else -> return
    }

    // Capture the attached pass before going async.
    val pass = handler
    if (pass == null) {
      Log.w("posevideo", "schedule alarm: no handler attached")
      return
    }
    // This keeps the broadcast alive after onReceive returns, until finish().
    val pending = goAsync()
    scope.launch {
      try {
        // On timeout, runCatching catches the cancellation, so a timed-out pass is also logged as
        // failed.
        withTimeoutOrNull(PASS_TIMEOUT_MS) {
          runCatching { pass(fire) }
            .onFailure { Log.w("posevideo", "schedule alarm pass failed: ${it.message}") }
        }
      } finally {
        // Runs after success, failure or timeout, so the async result is always released.
        pending.finish()
      }
    }
  }

  companion object {
    const val ACTION_FIRE = "video.pose.app.action.SCHEDULE_CHECKPOINT"
    private const val PASS_TIMEOUT_MS = 8_000L

    /** Shared lock for serialising checkpoint passes. */
    val gate = Mutex()

    /**
     * SupervisorJob keeps one failed pass from cancelling the scope for later broadcasts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * attach may run on another thread than onReceive.
     */
    @Volatile
    private var handler: (suspend (fire: Boolean) -> Unit)? = null

    /**
     * Attach the "run the checkpoint" closure the receiver invokes.
     */
    fun attach(pass: suspend (fire: Boolean) -> Unit) {
      handler = pass
    }
  }
}
