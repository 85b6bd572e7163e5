/*
 * Handles the REPLAY_FENCE lab broadcast. When the cloud extra is true, it logs ReplayLab.cloud()
 * and stops there. Otherwise it passes four extras to ReplayLab.request and logs the output, and
 * any missing extra defaults to 0 or false.
 */
package video.pose.app.lab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import video.pose.app.rider.ReplayLab

class LabReplayFenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        if (intent.getBooleanExtra("cloud", false)) {
            Log.i("PoseLab", "replay proof: ${ReplayLab.cloud()}")
            return
        }
        val output = ReplayLab.request(
            shrinkMs = intent.getLongExtra("shrinkMs", 0),
            delayMainMs = intent.getLongExtra("delayMainMs", 0),
            refuse = intent.getBooleanExtra("refuse", false),
            withdraw = intent.getBooleanExtra("withdraw", false),
        )
        Log.i("PoseLab", "replay fence: $output")
    }
    companion object { const val ACTION = "video.pose.app.lab.REPLAY_FENCE" }
}
