/*
 * Answers lab broadcasts that read or change the nearby album runtime. onReceive passes the cmd,
 * mode and on extras to the companion handle, which finds the graph's existing nearby runtime and
 * then either reports its state or writes one setting. The returned line is always logged under
 * PoseNearby, and for an ordered broadcast it is also handed back to the sender. Each setting
 * command checks its input first and refuses without changing anything when the input is bad.
 */
package video.pose.app.lab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import video.pose.app.AppGraph
import video.pose.app.album.nearby.NearbyAlbumSource
import video.pose.app.appGraph

/**
 * Lab switches for the nearby album source, its link and its locks. The answer is logged and,
 * for an ordered broadcast, returned as the result data.
 */
class LabNearbyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val line = handle(
            context.applicationContext.appGraph,
            intent.getStringExtra("cmd"),
            intent.getStringExtra("mode"),
            intent.getStringExtra("on"),
        )
        Log.i("PoseNearby", line)
        // Only an ordered broadcast carries a result back to its sender, so other broadcasts get
        // the log line alone.
        if (isOrderedBroadcast) resultData = line
    }

    companion object {
        /** The testable core: every command's answer, with no Android receiver in the loop. */
        fun handle(graph: AppGraph, cmd: String?, mode: String?, on: String? = null): String {
            // With no nearby runtime, every command is refused, status included, before cmd is
            // even looked at.
            val runtime = graph.existingNearby()
                ?: return "lab cmd=$cmd result=refused reason=no_nearby_source " +
                    "(open Pose Video first; needs Wi-Fi Aware and Android 10)"
            // Each branch yields the answer line, and refusals inside a branch use return to leave
            // handle early.
            return when (cmd) {
                "status" -> buildString {
                    // The link status is read once here, so every status field below comes from
                    // that same value.
                    val status = runtime.link.status.value
                    append("lab cmd=status result=ok")
                    append(" mode=${runtime.source.mode.name.lowercase()}")
                    append(" wanting=${runtime.source.wanting}")
                    append(" locks_enabled=${runtime.locks.enabled}")
                    // An entry with key k and value true prints as k_lock=true; an empty map
                    // leaves only a double space.
                    append(" ").append(runtime.locks.held.entries.joinToString(" ") { "${it.key}_lock=${it.value}" })
                    append(" patience=${runtime.source.patience}")
                    append(" multicast=${runtime.locks.uses("multicast")}")
                    // This is true when any entry in the rider lock map is held, whatever its key.
                    append(" rider_multicast_lock=${runtime.riderLocks.held.values.any { it }}")
                    append(" reverse=${runtime.link.reverseDial}")
                    append(" available=${status.available}")
                    append(" reason=\"${status.reason.orEmpty()}\"")
                    append(" publishing=${status.publishing}")
                    append(" subscribed=${status.subscribed}")
                    append(" port=${status.serverPort}")
                    append(" discovered=${status.discoveredCameras}")
                    // This is the sum of the two counts, so 1 rider plus 2 camera prints ndps=3.
                    append(" ndps=${status.riderNdps + status.cameraNdps}")
                    append(" last=\"${status.lastEvent.orEmpty()}\"")
                }
                "mode" -> {
                    // The mode name is matched against the enum entries ignoring case, so "Prefer"
                    // and "PREFER" pick the same entry. A missing mode matches nothing and is
                    // refused.
                    val chosen = NearbyAlbumSource.Mode.entries
                        .firstOrNull { it.name.equals(mode, ignoreCase = true) }
                        ?: return "lab cmd=mode result=refused reason=mode_is_auto_prefer_or_forbid"
                    runtime.source.mode = chosen
                    // The availability reset and the link poke run after the assignment, so both
                    // see the chosen mode.
                    runtime.source.availability(null)
                    runtime.link.poke("lab")
                    "lab cmd=mode result=ok mode=${chosen.name.lowercase()}"
                }
                "locks" -> {
                    // toBooleanStrictOrNull accepts only the exact strings "true" and "false";
                    // "TRUE", "1" or a missing extra is refused.
                    val want = on?.toBooleanStrictOrNull()
                        ?: return "lab cmd=locks result=refused reason=on_is_true_or_false"
                    runtime.locks.enabled = want
                    "lab cmd=locks result=ok on=$want"
                }
                "multicast" -> {
                    val want = on?.toBooleanStrictOrNull()
                        ?: return "lab cmd=multicast result=refused reason=on_is_true_or_false"
                    // Applies to both the serving locks and the rider locks.
                    for (locks in listOf(runtime.locks, runtime.riderLocks)) locks.use("multicast", want)
                    "lab cmd=multicast result=ok on=$want"
                }
                "patience" -> {
                    val want = on?.toBooleanStrictOrNull()
                        ?: return "lab cmd=patience result=refused reason=on_is_true_or_false"
                    runtime.source.patience = want
                    "lab cmd=patience result=ok on=$want"
                }
                "reverse" -> {
                    val want = on?.toBooleanStrictOrNull()
                        ?: return "lab cmd=reverse result=refused reason=on_is_true_or_false"
                    runtime.link.reverseDial = want
                    "lab cmd=reverse result=ok on=$want"
                }
                "cos-reads" -> {
                    // A non-number is refused here, and a number such as 3 parses but is refused
                    // on the next line.
                    val slots = on?.toIntOrNull()
                        ?: return "lab cmd=cos-reads result=refused reason=on_is_1_or_2"
                    if (slots !in 1..2) return "lab cmd=cos-reads result=refused reason=on_is_1_or_2"
                    // This setting lives on the graph, not the runtime, but it is still refused
                    // above when no nearby runtime exists.
                    graph.setAlbumCosReadParallelism(slots)
                    "lab cmd=cos-reads result=ok slots=$slots (nearby attempts remain serial)"
                }
                else -> "lab cmd=$cmd result=refused " +
                    "reason=cmd_is_status_mode_locks_patience_multicast_or_reverse"
        }
        }
    }
}
