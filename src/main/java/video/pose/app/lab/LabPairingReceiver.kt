/*
 * Handles the PAIRING lab command learn_revocation, which retires the single new-work trusted peer
 * as PROOF_TOMBSTONED. The app graph, mount and pairing owner must all exist. The lookup and the
 * retirement then run on the app scope, and every outcome is logged with the learn_revocation
 * prefix.
 */
package video.pose.app.lab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.launch
import video.pose.app.PoseApp
import video.pose.app.interval.RetireReason
import java.util.concurrent.CancellationException

class LabPairingReceiver : BroadcastReceiver() {
    private fun log(line: String) {
        Log.i("PosePairingLab", "learn_revocation $line")
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        // log returns Unit, so return log(...) both logs the refusal and ends onReceive.
        if (intent.getStringExtra("cmd") != "learn_revocation") return log("refused reason=unknown_cmd")
        val graph = (context.applicationContext as? PoseApp)?.graph
        val mount = graph?.existingMount()
        val owner = graph?.existingPairingOwner()
        if (graph == null || mount == null || owner == null) return log("refused reason=not_open")
        // onReceive returns before the database read, so the outcome shows up only in the log.
        graph.appScope.launch {
            try {
                val peers = mount.db.trustedPeerDao().newWorkPeers()
                // Zero peers or more than one are refused, and nothing is retired.
                val peer = peers.singleOrNull() ?: return@launch log("refused reason=requires_one_peer")
                val changed = owner.retire(peer.peerDeviceId, peer.exchangeId, RetireReason.PROOF_TOMBSTONED)
                log("injected result=${if (changed) "retired" else "already_changed"}")
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not logged as a failure.
                throw failure
            } catch (failure: Exception) {
                log("failed error=${failure.javaClass.simpleName}")
            }
        }
    }

    companion object { const val ACTION = "video.pose.app.lab.PAIRING" }
}
