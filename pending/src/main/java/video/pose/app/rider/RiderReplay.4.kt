package video.pose.app.rider

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.ui.t
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayManifestResult

/**
 * Follows a replay session's manifest feed and paces its media.
 */
class RiderReplay(
    /** Creates the manifest feed for a pairing. */
    private val feedFactory: (Pairing, String) -> ReplayFeed,
    /** Number of retained segments that must be present before the first presentation. */
    val minimumBufferedSegments: Int = 3,
    /** Elapsed clock. */
    val elapsedMs: () -> Long = android.os.SystemClock::elapsedRealtime,
    private val arrivalPruneInterval: Int = ARRIVAL_PRUNE_INTERVAL,
    private val log: (String) -> Unit = {},
) : AutoCloseable {
    /** Complete and retained segment identity at one point in the cursor stream. */
    data class ReplayCoverage(val firstSegment: Long?, val lastSegment: Long?)

    /** Current manual-correction intent the rider can arm. */
    data class ReplayManualEdit(
        val plateId: Int,
        /** Inclusive manifest video microsecond minimum for one pin or endpoint. */
        val startMinUs: Long,
        /** Inclusive manifest video microsecond maximum for one completed span. */
        val endMaxUs: Long,
        val startPinned: Boolean,
        val endPinned: Boolean,
    ) {
        /** Whether the start lies within the source video. */
        val canStartSet: Boolean get() = startMinUs <= HorseFix.MAX_SOURCE_FRAME_US
        /** Whether the start is pinned and the end lies within the video. */
        val canSetEnd: Boolean get() = startPinned && endMaxUs >= 0
    }

    /** Target point after the recording timeline has ended. */
    data class ReplayFinishedTarget(
        val plateId: Int,
        val videoTimeUs: Long,
        val usesReviewedSpan: Boolean,
    )

    /** Engine-visible replay state. */
    enum class Outcome {
        CLOSED,
        LOOKING,
        WAITING_UPLOAD,
        WAITING_MEDIA,
        SERVER_UNREACHABLE,
        BUFFERING,
        BUFFERING_INCOMPLETE,
        BUFFERING_UNREACHABLE,
        LOADED,
        FIRST_FRAME,
        PLAYING,
        ENDED,
        TRUNCATED,
        REST_NOT_SHOWN,
        UNAVAILABLE,
        TIMING_UNTRUSTED,
        REST_TIMING_UNTRUSTED,
        TIMING_PENDING,
        CANNOT_BE_SHOWN,
        PAIRING_ENDED,
        AUTHORITY_CHANGED,
        PLAYER_ERROR,
    }

    private interface Trouble { data object UnknownRun : Trouble; data class Unreachable(val detail: String) : Trouble }

    private val shown = MutableStateFlow(false)

    // Volatile because the loop compares this field by identity while other callers can replace
    // it.
    @Volatile
    private var session: Session? = null

    private suspend fun follow(current: Session) {
        val cursor = current.cursor
        var pause = 1_000L
        var authorityFailures = 0
        while (true) {
                if (current.stopped != null) return
                // Polling is suspended while the replay is hidden. stopped is re-checked after the
                // wait because it may have been set meanwhile.
                shown.first { it }
                if (current.stopped != null) return
                // These are snapshots taken before accept, so the loop can detect joining and
                // progress after the page.
                val priorIndex = cursor.after
                val priorSegmentCount = cursor.admittedParts
                val wasJoining = cursor.joining
                val started = elapsedMs()
                val poll = try {
                    current.feed.page(priorIndex)
                } catch (handoff: ReplayCloudHandoff) {
                    cloudHandoff(current)
                    return
                }
                when (poll) {
                    is ReplayManifestResult.Page -> {
                        val parsed = try {
                            val arrived = elapsedMs()
                            val listed = cursor.accept(poll.page, priorIndex)
                            current.answered = true
                            current.trouble = null
                            // A stale cursor fences the session and ends this loop. No further
                            // pages are accepted.
                            if (cursor.stale) {
                                fence(current, cursor.staleCause ?: "bounds")
                                log(
                                    "manifest after=${priorIndex ?: "-"} withdrew=${cursor.staleCause} " +
                                        timing(poll.page),
                                )
                                return
                            }
                            if (listed) {
                                current.trace?.listed(poll.page, started, arrived)
                            }
                            // Log the moment a joining session has joined.
                            if (wasJoining && !cursor.joining) {
                                log(
                                    "join segment=${cursor.playingOrdinal} positionMs=" +
                                        "${cursor.joinedAtUs?.div(1_000) ?: "-"} " +
                                        "edge=${cursor.joinedAtUs != null} " +
                                        "status=${poll.page.status} held=${cursor.retainedParts} " +
                                        "elapsedMs=$arrived",
                                )
                            }
                            log(
                                "manifest after=${priorIndex ?: "-"} taken=$listed " +
                                    "parts=${poll.page.segments.sumOf { it.parts.size }} " +
                                    "segments=${poll.page.segments.size} state=${poll.page.mediaState} " +
                                    "next=${poll.page.next ?: "-"} version=${poll.page.coverageVersion} " +
                                    "held=${cursor.retainedParts} reason=${poll.page.reason ?: "-"} " +
                                    timing(poll.page),
                            )
                            true
                        } catch (_: IllegalArgumentException) {
                            false
                        }
                        if (!parsed) current.trouble = Trouble.Unreachable("manifest_contradicts")
                    }
                    is ReplayManifestResult.Refused -> {
                        // This is checked before the general 401/403 case, so an unpaired phone is
                        // revoked rather than stopped as an authority change.
                        if (poll.status == 403 && poll.code == "not_paired") {
                            revoke(current)
                            return
                        }
                        if (poll.status == 401 || poll.status == 403) {
                            stop(
                                current,
                                "REFUSED",
                                t(
                                    "Replay stopped: the server does not give this phone that recording.",
                                    "回放已停止：服务器不向本机提供那段录像。",
                                ),
                                Outcome.AUTHORITY_CHANGED,
                            )
                            return
                        }
                        // unknown_run is kept apart from Unreachable, so it uses the slower
                        // doubling pause and not the failure back-off.
                        if (poll.status == 404 && poll.code == "unknown_run") current.trouble =
                            Trouble.UnknownRun
                        else current.trouble = Trouble.Unreachable("HTTP ${poll.status}")
                    }
                    is ReplayManifestResult.Unreachable -> current.trouble =
                        Trouble.Unreachable(poll.reason)
                    ReplayManifestResult.Invalid ->
                        current.trouble = Trouble.Unreachable("manifest_invalid")
                }
                // The session may have been replaced or stopped while the poll was suspended. A
                // superseded loop must not log, render or pace.
                if (this.session !== current || current.stopped != null) return
                // Trouble is logged only when it changes, so a repeated failure logs once and not
                // once per poll.
                if (current.trouble != current.troubleLogged) {
                    current.troubleLogged = current.trouble
                    current.trouble?.let { trouble -> log("manifest after=${priorIndex ?: "-"} failed=$trouble") }
                }
                current.owner?.refresh()
                render(current)
                val progressed = cursor.admittedParts != priorSegmentCount
                if (progressed) pause = 1_000L
                // Counts consecutive Unreachable polls only. A good page or UnknownRun resets the
                // count, so the failure back-off restarts from 750 ms.
                authorityFailures = if (current.trouble is Trouble.Unreachable) authorityFailures + 1 else 0
                // The cursor still wants more pages, so the next page is fetched at once with no
                // pause.
                if (current.trouble == null && cursor.wantsAppend) {
                    continue
                }
                if (current.trouble == null && cursor.paging) {
                    // Wait until the cursor wants more, or a manual request arrives.
                    while (!cursor.wantsAppend) {
                        // A consumed signal only re-checks wantsAppend. A manual request breaks
                        // out even if the cursor still wants nothing.
                        val woken = select<Boolean> {
                            current.consumed.onReceive { false }
                            current.manual.onReceive { true }
                        }
                        if (woken) break
                    }
                    continue
                }
                // Nothing is left to poll for. The loop waits without a timeout until a manual
                // request arrives.
                if (current.trouble == null && !cursor.wantsPoll) {
                    pause = 1_000L
                    current.manual.receive()
                    continue
                }
                if (current.trouble is Trouble.Unreachable) {
                    // authorityFailures is at least 1 here, so the first consecutive failure waits
                    // 750 ms, then 1500 and 3000, and the fourth and later wait 5000. A manual
                    // request cuts the wait short.
                    withTimeoutOrNull(FAILURE_PAUSES_MS[authorityFailures.coerceAtMost(FAILURE_PAUSES_MS.size) - 1]) { current.manual.receive() }
                    continue
                }
                if (current.trouble == null && (cursor.runActive || progressed)) {
                    pause = 1_000L
                    withTimeoutOrNull(current.feed.pollMs) { current.manual.receive() }
                    continue
                }
                // Reached with UnknownRun, or with no trouble while the run is idle and nothing
                // new arrived. The wait doubles from 1 s to a 5 s cap (1, 2, 4, 5, 5…). Any branch
                // that resets pause restarts it at 1 s.
                withTimeoutOrNull(pause) { current.manual.receive() }
                pause = minOf(5_000L, 2 * pause)
            }
    }

    companion object {
        private val FAILURE_PAUSES_MS = listOf(750L, 1_500L, 3_000L, 5_000L)

        internal fun timing(page: ReplayManifestPage): String =
            "server=${page.serverMs ?: "-"} publication=${page.publicationVersion}"
    }
}
