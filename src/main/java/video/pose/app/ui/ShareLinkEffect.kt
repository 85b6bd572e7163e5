package video.pose.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.AppGraph
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.chat.ChannelLinkRequests
import video.pose.app.chat.ChannelLinks
import video.pose.app.chat.ShareKind
import video.pose.app.chat.ShareOpenRequests
import video.pose.app.chat.ShareTarget
import video.pose.app.ui.talk.TalkJoinState

/**
 * Resolve a [ShareTarget] to the route it opens. Pure: a RUN resolves only
 * when exactly one row carries its key; anything unresolved falls back to review.
 */
fun shareRoute(target: ShareTarget?, rows: List<Clip>): ShareRoute = when (target?.kind) {
    null -> ShareRoute.Review
    // Zero or several rows with the key, or a clip with no angles, falls back to review; otherwise
    // the first angle's camera is used.
    ShareKind.RUN -> target.runKey()?.let { (sid, runId) ->
        rows.singleOrNull { it.key == ClipKey(sid, runId) }
            ?.let { clip -> clip.angles?.firstOrNull()?.let { ShareRoute.Run(clip.key, it.cameraId) } }
    } ?: ShareRoute.Review
    // An undecodable id falls back to review.
    ShareKind.FOLDER -> target.decodedId()?.let(ShareRoute::Folder) ?: ShareRoute.Review
    ShareKind.DEMO -> target.decodedId()?.let(ShareRoute::Demo) ?: ShareRoute.Review
    ShareKind.DEMO_FOLDER -> target.decodedId()?.let(ShareRoute::DemoFolder) ?: ShareRoute.Review
}

/** Await a shared run appearing in the rows, bounded by [waitMs]. Returns
 *  null on timeout so the caller's miss path chooses.
 *  [rows] is called on each recheck so the wait tracks the live clip list. */
suspend fun awaitSharedRun(
    target: ShareTarget,
    waitMs: Long,
    rows: () -> List<Clip>,
): ShareRoute.Run? =
    withTimeoutOrNull(waitMs) {
        // snapshotFlow re-evaluates only when snapshot state read inside rows() changes, so rows
        // must read State, as latestRows does, or the check runs once.
        snapshotFlow { shareRoute(target, rows()) }
            .first { it is ShareRoute.Run }
    } as? ShareRoute.Run

/** Bounded wait for a shared run to arrive. */
private const val WAIT_MS = 10_000L

/** Share-link plumbing: owns the [ShareLinks] callbacks for the current channel
 *  and the once-only join-to-open dispatch of a pending target. */
@Composable
fun ShareLinkEffect(
    graph: AppGraph,
    selectedChannel: String?,
    join: TalkJoinState,
    rows: List<Clip>,
    showReview: () -> Unit,
    showDemos: () -> Unit,
    openRun: suspend (ClipKey, String) -> Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Share-link callbacks, scoped to the current channel.
    DisposableEffect(graph, selectedChannel) {
        // Both callbacks are cleared on dispose, so a previous channel's callbacks never outlive
        // it.
        ShareLinks.sender.value = selectedChannel?.let { shareLinkSender(graph, context, scope, it) }
        ShareLinks.reader.value =
            selectedChannel?.let { shareLinkReader(graph, it) }
        onDispose {
            ShareLinks.sender.value = null
            ShareLinks.reader.value = null
        }
    }
    // Join-to-open: once the join outcome is known, the tracker decides whether
    // the pending target fires, is dropped, or keeps waiting.
    val offer by ChannelLinkRequests.offerSeq.collectAsStateWithLifecycle()
    val latestRows = rememberUpdatedState(rows)
    val latestJoin = rememberUpdatedState(join)
    val tracker = remember { ShareJoinTracker() }
    // Arm the tracker only when an offer was handed off with a live target;
    // otherwise disarm it.
    LaunchedEffect(offer) {
        // Read through rememberUpdatedState so this effect, keyed only on offer, gets the current
        // join seq without restarting on every join change.
        if (offer != 0L && ChannelLinkRequests.target.value != null) tracker.arm(latestJoin.value.seq)
        else tracker.disarm()
    }
    // Keyed on both, so the decision reruns for each new offer and each new join outcome.
    LaunchedEffect(offer, join.seq) {
        if (ChannelLinkRequests.target.value == null) return@LaunchedEffect
        when (tracker.decide(join.joinedGroup, join.error, join.seq)) {
            ShareJoin.WAIT -> Unit
            // Cleared so a dropped target cannot fire on a later join.
            ShareJoin.DROP -> {
                ChannelLinkRequests.clearTarget()
                tracker.disarm()
            }
            ShareJoin.FIRE -> {
                tracker.disarm()
                // The target may already be gone by now; then there is nothing to open.
                val target = ChannelLinkRequests.takeTarget() ?: return@LaunchedEffect
                // Launched in the composition scope rather than in this effect, so a later change
                // of offer or join.seq, which restarts the effect, does not cancel an open or the
                // up to 10 s wait for a run.
                scope.launch {
                    when (val route = shareRoute(target, latestRows.value)) {
                        is ShareRoute.Folder -> {
                            ShareOpenRequests.offerFolder(route.id, join.joinedGroup)
                            showReview()
                        }
                        is ShareRoute.Demo -> {
                            ShareOpenRequests.offerDemo(route.id)
                            showDemos()
                        }
                        is ShareRoute.DemoFolder -> {
                            ShareOpenRequests.offerDemoFolder(route.id)
                            showDemos()
                        }
                        is ShareRoute.Run -> if (!openRun(route.key, route.cameraId)) {
                            showReview()
                        }
                        ShareRoute.Review -> {
                            // A RUN whose clips are not in the rows yet: wait a
                            // bounded time for it to land and open it, else fall
                            // back to review.
                            val landed = if (target.kind == ShareKind.RUN) {
                                // The lambda reads latestRows on each recheck, so clips arriving
                                // during the wait are seen.
                                awaitSharedRun(target, WAIT_MS) { latestRows.value }
                            } else null
                            // A failed open also falls back to review.
                            if (landed == null || !openRun(landed.key, landed.cameraId)) {
                                showReview()
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Build a channel's share link and send it through the share sheet. */
fun shareChannelLink(context: android.content.Context, inviteUrl: String?, target: ShareTarget) {
    // Without an invite link nothing is shared.
    val invite = inviteUrl ?: return
    // A failed startActivity, such as no app handling the intent, is swallowed.
    runCatching {
        // NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(
            ChannelLinks.shareIntent(
                ChannelLinks.shareLink(invite, target),
                t("Share Link", "分享链接"),
            ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** Sender that shares a target through the channel's invite link. */
fun shareLinkSender(
    graph: AppGraph,
    context: android.content.Context,
    scope: CoroutineScope,
    group: String,
): ((ShareTarget) -> Unit) = { target ->
    scope.launch { shareChannelLink(context, graph.channelInviteLink(group), target) }
}

/** Reader that builds a target's share link from the channel's invite link. */
fun shareLinkReader(graph: AppGraph, group: String): suspend (ShareTarget) -> String? = { target ->
    graph.channelInviteLink(group)?.let { invite -> ChannelLinks.shareLink(invite, target) }
}

/** Open a clip directly in the player. Returns false when the rows cannot
 *  resolve a readable key, or the playback has no route or capture for it. */
suspend fun openSharedRun(
    rows: List<Clip>,
    source: AlbumClips,
    key: ClipKey,
    camera: String,
    open: (AlbumReadKey) -> Unit,
): Boolean {
    val albumKey = exactPlayerReadKey(rows, key, camera) ?: return false
    val route = source.playback.route(albumKey) ?: return false
    // open runs only after the key, route and capture all resolve; any null returns false.
    source.playback.capture(albumKey, route) ?: return false
    open(albumKey)
    return true
}
