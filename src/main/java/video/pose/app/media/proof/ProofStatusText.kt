/*
 * Turns a nested status map of loosely typed values into three outputs: a one-line headline, an
 * ARGB color for that headline, and a multi-line details block. Every section is read through sub
 * and orNull, which return null when a section is missing or is not a map. Absent data therefore
 * shows up as placeholders such as "-", "?" or 0 rather than failing. headline and headlineColor
 * both depend on phase; headline appends liveHeadline, and details appends liveDetails and
 * uplinkDetails. The object holds no mutable state, so its functions can be called in any order.
 */
package video.pose.app.media.proof

import java.util.Locale

/**
 * The dashboard status text, built from a proof status summary map.
 *
 * Pure Kotlin + string building — no Android types.
 */
object ProofStatusText {

    // Colors as plain ARGB ints.
    private const val GRAY = 0xFF404040.toInt()
    /**
     * Each literal is too large for an Int, so toInt keeps the low 32 bits. The 0xFF alpha byte
     * makes each value a fully opaque color that is a negative Int.
     */
    private const val RED = 0xFFC00000.toInt()
    private const val DARK_RED = 0xFF700000.toInt()
    private const val ORANGE = 0xFFB86000.toInt()

    /**
     * The cast checks only that the value is a Map; key and value types are not verified. A
     * missing key or a value that is not a map yields null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun sub(s: Map<String, Any?>, key: String): Map<String, Any?>? =
        s[key] as? Map<String, Any?>

    /**
     * Lets lookups on a section that may be null return null, so callers can chain them and use
     * elvis defaults.
     */
    private fun Map<*, *>?.orNull(key: String): Any? = this?.get(key)

    /**
     * A missing coordinator section or a missing phase key gives "NOT READY"; any other value is
     * rendered with toString.
     */
    fun phase(status: Map<String, Any?>): String =
        sub(status, "coordinator").orNull("phase")?.toString() ?: "NOT READY"

    /**
     * Example: phase RECORDING and stream codec hevc, 1920x1080, rotation 90, videoParts 3,
     * lastValidFrameAgeMs 1500 produce "● REC hevc 1920x1080 r90 | parts 3 | VF 1.5 s", followed
     * by the live and error parts.
     */
    fun headline(status: Map<String, Any?>): String {
        val stream = sub(status, "stream")
        val phase = phase(status)
        val tag = when (phase) {
            "START_REQUESTED" -> "STARTING"
            "RECORDING" -> "● REC"
            "STOP_REQUESTED" -> "STOPPING"
            else -> phase
        }
        val run = sub(status, "run")
        // The suffix appears only when the coordinator is IDLE while the run reports active. The
        // value must equal Boolean true; a string "true" does not count.
        val arm = if (phase == "IDLE" && run.orNull("active") == true) " (countdown/armed)" else ""
        // Missing fields print "?", and parts defaults to 0. The VF segment is left out entirely
        // when no frame age is reported.
        val media = if (stream == null) "" else {
            " ${stream["codec"] ?: "?"} ${stream["width"] ?: "?"}x${stream["height"] ?: "?"} " +
                "r${stream["rotation"] ?: "?"} | parts ${stream["videoParts"] ?: 0}" +
                "${stream["lastValidFrameAgeMs"]?.let { " | VF ${seconds(it)}" } ?: ""}"
        }
        val errors = (status["errors"] as? List<*>).orEmpty()
        val err = if (errors.isNotEmpty()) " | ERR ${errors.size}" else ""
        val live = liveHeadline(status)
        return "$tag$arm$media$live$err"
    }

    /** The live summary appended to the headline; empty unless live was requested. */
    @Suppress("UNCHECKED_CAST")
    fun liveHeadline(status: Map<String, Any?>): String {
        val live = sub(status, "live") ?: return ""
        if (live["requested"] != true) return ""
        val p = live["publisher"] as? Map<String, Any?>
        val tee = live["tee"] as? Map<String, Any?>
        // PENDING is used only when the publisher has no state and pending is exactly true;
        // otherwise the state shows "-".
        val state = p.orNull("state") ?: if (live["pending"] == true) "PENDING" else "-"
        // The tee's queued time takes priority over the publisher's.
        val queued = tee.orNull("queuedMs") ?: p.orNull("queuedMs")
        // The larger drop count wins, and a non-numeric value counts as 0. For example, tee 1200
        // and publisher 800 render as "d 1.2 s".
        val dropped = maxOf(
            (tee.orNull("droppedMs") as? Number)?.toLong() ?: 0L,
            (p.orNull("droppedMs") as? Number)?.toLong() ?: 0L,
        )
        return " | LIVE $state q ${seconds(queued)} d ${seconds(dropped)} " +
            "${megabytes(p.orNull("bytesSent"))} ${rate(p.orNull("sendRateBps"))}"
    }

    /**
     * Phase decides the color first. Errors change the color only for phases not listed here, so
     * RECORDING with errors stays RED.
     */
    fun headlineColor(status: Map<String, Any?>): Int = when (phase(status)) {
        "RECORDING" -> RED
        "FAILED" -> DARK_RED
        "START_REQUESTED", "STOP_REQUESTED", "RECOVERING" -> ORANGE
        else -> if ((status["errors"] as? List<*>).orEmpty().isNotEmpty()) DARK_RED else GRAY
    }

    @Suppress("UNCHECKED_CAST")
    fun details(status: Map<String, Any?>): String {
        val c = sub(status, "coordinator")
        val stream = sub(status, "stream")
        val run = sub(status, "run")
        val plan = sub(status, "plan")
        val bind = sub(status, "bind")
        val legacy = sub(status, "legacy")
        val vf = sub(status, "viewfinder")
        // Lines are added in a fixed order and joined with "\n", with no trailing newline.
        val lines = ArrayList<String>()
        lines += "coordinator ${c.orNull("phase") ?: "-"} rev ${c.orNull("revision") ?: "-"} " +
            "exec ${c.orNull("executionId") ?: "-"} fence ${c.orNull("stopFenceRevision") ?: "-"}" +
            (c.orNull("failure")?.let { "  FAIL $it" } ?: "")
        // foregroundService has no default, so a missing value prints as "null".
        lines += "recorder ${status["sensorProbe"] ?: "-"}   fgs ${status["foregroundService"]}   " +
            "http ${status["http"] ?: "-"}"
        // The recovery line is shown unless state is exactly "done"; a missing state also shows
        // it.
        sub(status, "recovery")?.takeIf { it["state"] != "done" }?.let {
            lines += "RECOVERY ${it["state"]}" + (it["reason"]?.let { r -> "  $r" } ?: "")
        }
        if (stream != null) {
            // A stream with no status key is shown as WRITING.
            lines += "stream ${stream["streamId"]}  ${stream["status"] ?: "WRITING"}" +
                (stream["failure"]?.let { "  FAIL $it" } ?: "")
            lines += "codec ${stream["codec"]} ${stream["codecString"] ?: ""}"
            lines += "encoder ${stream["encoder"]}"
            lines += "size ${stream["width"]}x${stream["height"]} rot ${stream["rotation"]}  " +
                "audio ${stream["audioActive"] ?: "-"} ${stream["audioCodecString"] ?: ""}"
            lines += "parts video ${stream["videoParts"]} audio ${stream["audioParts"]}  " +
                "target ${stream["partTargetMs"]} ms"
            lines += "ValidFrame ${stream["validFrames"]}  last " +
                "${stream["lastValidFrameAgeMs"]?.let { seconds(it) } ?: "-"} ago  AFTER STOP " +
                "${stream["validFramesAfterStop"]}"
            // Only maxOutputGapMs goes through fmt and gets one decimal place; the other gap
            // values print as given.
            lines += "frame gap max ${stream["maxFrameGapMs"]} ms (output ${fmt(stream["maxOutputGapMs"])} ms) " +
                ">100ms ${stream["gapsOver100Ms"]}"
        } else {
            lines += "stream -"
        }
        if (plan != null) {
            lines += "plan ${plan["codec"]} ${plan["encoder"]} ${plan["spec"]} ${plan["bitrateMode"]} " +
                "audio ${plan["audioEnabled"]}"
        }
        // The overrides line appears only when at least one of the three overrides is non-null.
        sub(status, "overrides")?.takeIf {
            it["bitrateBps"] != null || it["fps"] != null || it["gopSec"] != null
        }?.let {
            lines += "overrides bitrate ${it["bitrateBps"] ?: "-"} fps ${it["fps"] ?: "-"} " +
                "gop ${it["gopSec"] ?: "-"} s"
        }
        // QP statistics are shown only when the section's requested flag is true.
        sub(status, "encoderStats")?.takeIf { it["requested"] == true }?.let {
            lines += "encoder QP frames ${it["framesWithQp"]}/${it["frames"]} " +
                "min ${it["qpMin"] ?: "-"} max ${it["qpMax"] ?: "-"} mean ${fmt(it["qpMean"])} " +
                "key ${fmt(it["keyFrameQpMean"])}"
        }
        // A run map that is null or empty adds no line.
        if (!run.isNullOrEmpty()) {
            val begin = run["begin"] as? Map<String, Any?>
            val end = run["end"] as? Map<String, Any?>
            val es = run["emergencyStop"] as? Map<String, Any?>
            lines += "run ${run["runId"] ?: "-"} active ${run["active"]}  begin ${begin.orNull("disposition") ?: "-"}" +
                (end?.let { "  end ${it["disposition"]}" } ?: "") +
                (es?.let { "  e-stop ${it["disposition"]} durable ${it["durable"]}" } ?: "")
        }
        lines += liveDetails(status)
        lines += uplinkDetails(status)
        lines += "bind ${bind.orNull("state") ?: "-"} ${bind.orNull("sensor") ?: ""} " +
            "${bind.orNull("fps") ?: ""} vf ${vf.orNull("attached")}" +
            (bind.orNull("reason")?.let { "  $it" } ?: "")
        lines += "legacy camera runtime ${if (legacy.orNull("runtimeUp") == true) "UP (REFUSING)" else "down"}"
        lines += "last cmd ${status["lastCommand"]}   device ${status["deviceId"] ?: "-"}"
        // Only the last four errors are shown, oldest first. With six errors, entries three
        // through six appear.
        for (e in (status["errors"] as? List<*>).orEmpty().takeLast(4)) lines += "! $e"
        return lines.joinToString("\n")
    }

    /** The live section of the details text; empty when live was never requested. */
    @Suppress("UNCHECKED_CAST")
    private fun liveDetails(s: Map<String, Any?>): List<String> {
        val live = sub(s, "live") ?: return emptyList()
        if (live["requested"] != true) return emptyList()
        val p = live["publisher"] as? Map<String, Any?>
        val tee = live["tee"] as? Map<String, Any?>
        val pacing = p.orNull("pacing") as? Map<*, *>
        val gaps = tee.orNull("gaps") as? List<*> ?: emptyList<Any?>()
        val sessions = live["sessions"] as? List<*> ?: emptyList<Any?>()
        // The tee flags are joined with two spaces. For example, drainOutcome "done" with drainMs
        // 2500 gives "ended done after 2.5 s".
        val tee_state = buildList {
            if (tee.orNull("spilled") == true) add("SPILLED ${seconds(tee.orNull("spilledMs"))}")
            if (tee.orNull("draining") == true) add("DRAINING ${seconds(tee.orNull("drainRemainingMs"))} left")
            if (tee.orNull("priorityPaused") == true) add("WAITING newer stream")
            tee.orNull("drainOutcome")?.let { add("ended $it${tee.orNull("drainMs")?.let { ms -> " after ${seconds(ms)}" } ?: ""}") }
        }.joinToString("  ")
        // The first three lines are always present. listOfNotNull drops the pacing and transport
        // lines when those maps are absent, and drops the tee line when it is empty.
        return listOfNotNull(
            "live ${p.orNull("state") ?: "PENDING"} ${live["target"] ?: "-"} " +
                "token ${live["liveToken"] ?: "-"} expires in ${live["expiresInS"] ?: "-"} s" +
                if (sessions.size > 1) "  streams ${sessions.size}" else "",
            "live conn ${p.orNull("connects") ?: 0} drops ${p.orNull("disconnects") ?: 0} " +
                "fail ${p.orNull("failures") ?: 0} connect ${p.orNull("connectMs") ?: "-"} ms " +
                "rtt ${p.orNull("rttMs") ?: "-"} lost ${p.orNull("packetsLost") ?: "-"} " +
                "yield ${p.orNull("yieldedMs") ?: 0} ms",
            "live lag ${seconds(tee.orNull("queuedMs"))} loss ${tee.orNull("droppedMs") ?: 0} ms " +
                "(${gaps.size} gaps) stale ${seconds(tee.orNull("staleSkippedMs"))} " +
                "sent ${megabytes(p.orNull("bytesSent"))} @ ${rate(p.orNull("sendRateBps"))}" +
                (p.orNull("lastError")?.let { "  ! $it" } ?: ""),
            pacing?.let {
                "pace ${rate(it.orNull("rateBps"))} qdelay ${it.orNull("queueDelayMs") ?: "-"} ms " +
                    "socket <= ${it.orNull("inSocketBoundMs") ?: "-"} ms" +
                    if (it.orNull("feedbackHold") == true) "  HOLD no ACK" else ""
            },
            (p.orNull("transport") as? Map<*, *>)?.let { tr ->
                "tcp sndbuf ${tr.orNull("kernelSendBufferBytes") ?: "-"} B " +
                    "kernel ~${tr.orNull("inKernelBacklogEstMs") ?: "-"} ms " +
                    "drain ${rate(tr.orNull("drainBps"))} " +
                    "block max ${tr.orNull("maxWriteBlockMs") ?: 0} ms " +
                    "gate ${tr.orNull("gateWaitedMs") ?: 0} ms"
            },
            tee_state.takeIf { it.isNotEmpty() }?.let { "live $it" },
        )
    }

    /**
     * Per-class uplink goodput against the live and sync budgets, plus control probe and
     * COS sync progress. Empty until any uplink activity happened.
     */
    fun uplinkDetails(status: Map<String, Any?>): List<String> {
        val u = sub(status, "uplink") ?: return emptyList()
        val probe = sub(status, "controlProbe")
        val cos = sub(status, "cosSync")
        val byClass = u["perClass"] as? Map<*, *>
        val live = byClass.orNull("LIVE") as? Map<*, *>
        val sync = byClass.orNull("SYNC") as? Map<*, *>
        // Both a missing state and IDLE count as inactive for each of the three sources. Only one
        // of them needs a different state to show the uplink block.
        val active = (u["liveState"] !in listOf(null, "IDLE")) ||
            (probe?.get("state") !in listOf(null, "IDLE")) ||
            (cos?.get("state") !in listOf(null, "IDLE"))
        if (!active) return emptyList()
        return buildList {
            // syncPaused takes precedence over syncLimited. When neither is true, the sync class
            // is reported as free.
            val pause = when {
                u["syncPaused"] == true -> "PAUSED ${u["syncPausedReason"]}"
                u["syncLimited"] == true -> "limited"
                else -> "free"
            }
            add(
                "uplink L ${rate(live?.get("goodputBps"))}/${rate(u["liveBudgetBps"])} " +
                    "S ${rate(sync?.get("goodputBps"))}/${rate(u["syncBudgetBps"])} " +
                    "$pause  ctl yields ${u["controlYields"] ?: 0}",
            )
            // The probe and COS lines check their own state again, because the uplink line may be
            // active while they are idle.
            if (probe != null && probe["state"] != "IDLE") {
                val total = probe["totalMs"] as? Map<*, *>
                add(
                    "ctrl ${probe["state"]} n ${probe["count"]} err ${probe["errors"]} " +
                        "p50 ${total?.get("p50") ?: "-"} p90 ${total?.get("p90") ?: "-"} " +
                        "max ${total?.get("max") ?: "-"} ms yield ${probe["yields"]}",
                )
            }
            if (cos != null && cos["state"] != "IDLE") {
                add(
                    "cos ${cos["state"]} ${cos["partsDone"]}/${cos["partsTotal"]} " +
                        "fail ${cos["partsFailed"]} ${megabytes(cos["bytesDone"])} " +
                        "@ ${rate(cos["putGoodputBps"])} paused ${cos["pausesDueToLive"]} " +
                        "(${seconds(cos["pausedMsDueToLive"])})" +
                        (cos["waitingFor"]?.let { " WAIT $it" } ?: "") +
                        (cos["stopReason"]?.let { "  stop $it" } ?: ""),
                )
            }
        }
    }

    /**
     * Uses decimal megabytes: 2,500,000 becomes "2.5 MB". A non-number gives "0 MB" rather than a
     * placeholder.
     */
    private fun megabytes(bytes: Any?): String {
        val b = (bytes as? Number)?.toDouble() ?: return "0 MB"
        // Locale.US fixes the decimal separator as a period whatever the device locale; the other
        // formatters do the same.
        return "%.1f MB".format(Locale.US, b / 1_000_000.0)
    }

    /**
     * Converts bits per second to megabits: 12,340,000 becomes "12.3 Mb/s", and a non-number
     * becomes "- Mb/s".
     */
    private fun rate(bps: Any?): String {
        val b = (bps as? Number)?.toDouble() ?: return "- Mb/s"
        return "%.1f Mb/s".format(Locale.US, b / 1_000_000.0)
    }

    /**
     * Converts milliseconds to seconds with one decimal place: 1500 becomes "1.5 s".
     */
    private fun seconds(ms: Any?): String {
        val m = (ms as? Number)?.toDouble() ?: return "-"
        return "%.1f s".format(Locale.US, m / 1000.0)
    }

    /**
     * Renders any Number with one decimal place, for example a mean QP of 27.46 as "27.5";
     * anything else becomes "-".
     */
    private fun fmt(v: Any?): String {
        val d = (v as? Number)?.toDouble() ?: return "-"
        return "%.1f".format(Locale.US, d)
    }
}
