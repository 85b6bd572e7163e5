package video.pose.app.lab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Lab entry point for the run-limit checks: forwards the `cmd` extra and the optional `seconds` extra
 * to [RunLimitLab.handle] and logs the line it returns.
 */
class LabRunLimitReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are dropped without a log line.
        if (intent.action != ACTION) return
        val cmd = intent.getStringExtra("cmd")
        // Absent `seconds` becomes null; Int.MIN_VALUE comes back only when the extra exists but
        // is not an Int.
        val seconds = if (intent.hasExtra("seconds")) intent.getIntExtra("seconds", Int.MIN_VALUE) else null
        val line = RunLimitLab.handle(cmd, seconds)
        Log.i(TAG, line)
    }

    companion object {
        const val ACTION: String = "video.pose.app.lab.RUN_LIMIT"
        const val TAG: String = "PoseRunLimitLab"
    }
}
