/*
 * Builds a fixed set of sample comments whose creation times count back from a given clock time,
 * turns them into a CommentsState, and shows that state in the comment rail and comment list for
 * tests. fixtureItems makes the items, fixtureState pulls the unread flags out into an id set, and
 * buildState applies them again while splitting rows into whole-video and timed groups and
 * counting them. CommentsTestHost takes a ready state plus action and host objects, passes the
 * same key and NoCommentFrames to both composables, and wires the rail's seek to host.seek.
 */
package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.ui.theme.PoseTheme

/** The pinned test video. */
val fixtureKey = VideoKey("rider", "session", "run3")

/**
 * Camera "cam1" and stream "s1" are fixed, and the value is multiplied by 1000, so t(4_000) passes
 * 4_000_000.
 */
private fun t(ms: Long) = ThreadMoment("cam1", "s1", ms * 1000L)

fun fixtureItems(nowMs: Long): List<CommentItem> {
    // Minutes before nowMs, so ago(180) is nowMs minus 10_800_000; the list runs from the oldest
    // item (180) to the newest (2).
    fun ago(min: Long) = nowMs - min * 60_000L
    // Every item uses a "mark" ref except v1 and f1, which use the "voiceover" kind below.
    fun mark(id: String) = ThreadRef("mark", id)
    fun vo(id: String) = ThreadRef("voiceover", id)
    return listOf(
        CommentItem("w1", CommentKind.WHOLE_DRAWING, anchor = CommentAnchor.Whole, author = "Mia", null,
            createdAtMs = ago(180), text = "Line to hold through the landing", cameraId = "cam1",
            moment = t(0), ref = mark("w1")),
        CommentItem("t1", CommentKind.TEXT, anchor = CommentAnchor.Moment(4_000), author = "Jun", null,
            createdAtMs = ago(120), text = "Good speed into the lip", cameraId = "cam1",
            moment = t(4_000), ref = mark("t1")),
        CommentItem("n1", CommentKind.VOICE_NOTE, anchor = CommentAnchor.Moment(9_000),
            author = "Mia", null, createdAtMs = ago(60), text = null, durationMs = 18_000,
            cameraId = "cam1", moment = t(9_000), ref = mark("n1")),
        CommentItem("d1", CommentKind.DRAWING, anchor = CommentAnchor.Moment(12_000), author = "Mia", null,
            createdAtMs = ago(59), text = "Early rotation — open the shoulders", cameraId = "cam1",
            streamId = "s1", moment = t(12_000), ref = mark("d1")),
        CommentItem("m1", CommentKind.MARK, anchor = CommentAnchor.Moment(14_000), author = "You", null,
            createdAtMs = ago(50), text = null, cameraId = "cam1", moment = t(14_000),
            ref = mark("m1")),
        CommentItem("t2", CommentKind.TEXT, anchor = CommentAnchor.Moment(16_000), author = "Mia", null,
            createdAtMs = ago(48), text = "Land: knees soft, look down the hill", cameraId = "cam1",
            moment = t(16_000), ref = mark("t2")),
        CommentItem("v1", CommentKind.VOICE_OVER, anchor = CommentAnchor.Moment(0), author = "Mia", null,
            createdAtMs = ago(31), text = null, durationMs = 45_000, cameraId = "cam1",
            recordingType = RecordingType.VOICEOVER, ref = vo("v1")),
        CommentItem("t3", CommentKind.TEXT, anchor = CommentAnchor.Moment(21_000), author = "Jun", null,
            createdAtMs = ago(6), text = "Same thing on run 1?", cameraId = "cam1", moment = t(21_000),
            unread = true, ref = mark("t3")),
        // Range anchor spanning two positions
        CommentItem("f1", CommentKind.FEEDBACK_VIDEO, anchor = CommentAnchor.Range(18_000, 27_000),
            author = "Mia", null, createdAtMs = ago(2), text = null, durationMs = 72_000,
            cameraId = "cam1", unread = true, recordingType = RecordingType.FEEDBACK,
            ref = vo("f1")))
}

fun fixtureState(nowMs: Long): CommentsState {
    val items = fixtureItems(nowMs)
    // For this fixture the set is {"t3", "f1"}.
    val unread = items.filter { it.unread }.mapTo(HashSet()) { it.id }
    // Unread state comes from the id set, so the items themselves are passed as read.
    return buildState(items.map { it.copy(unread = false) }) { it.id in unread }
}

/** The state of [items] (video-wide ones under whole, the rest timed), [unread] telling which are unread. */
private fun buildState(items: List<CommentItem>, unread: (CommentItem) -> Boolean): CommentsState {
    // The unread predicate is called twice per item, so the copied item and the row flag always
    // agree.
    val rows = items.map { CommentRow(it.id, it.ref, it.copy(unread = unread(it)), state = it.state, unread = unread(it)) }
    // Only w1 uses Whole, so whole holds one row and timed holds eight, including v1 at Moment(0)
    // and the Range item f1.
    val (whole, timed) = rows.partition { it.item.anchor == CommentAnchor.Whole }
    val recordings = rows.filter { it.item.recordedTake }
    // Arguments in order: total rows, unread count, the first unread ref in list order (t3 here,
    // since it comes before f1), null, the recording count, and the newest recording by
    // createdAtMs; each OrNull call gives null when nothing matches.
    return CommentsState(whole, timed, rows.size, rows.count { it.unread }, rows.firstOrNull { it.unread }?.ref, null,
        recordings.size, recordings.maxByOrNull { it.item.createdAtMs }?.ref)
}

/** Shows the comment rail above the comment list on static content, for tests. */
@Composable
fun CommentsTestHost(
    comments: CommentsState,
    actions: VideoComments,
    host: CommentListHost,
    positionMs: Long,
    state: CommentListState = rememberCommentListState(),
    openAt: ThreadRef? = null,
    playingId: String? = null,
    writable: Boolean = true,
    canMove: Boolean = true,
) {
    PoseTheme {
        Column(Modifier.fillMaxSize()) {
            // The arguments are passed by position: key, state, position, frames, seek callback, a
            // no-op callback, and the padding modifier.
            CommentRail(
                fixtureKey,
                comments,
                positionMs,
                NoCommentFrames,
                host::seek,
                {},
                Modifier.padding(vertical = 4.dp),
            )
            // weight(1f) lets the list fill the height left below the rail, and playState stays
            // IDLE, so nothing shows as playing.
            CommentList(
                key = fixtureKey,
                comments = comments,
                actions = actions,
                host = host,
                positionMs = positionMs,
                playingId = playingId,
                playState = CommentPlayState.IDLE,
                frames = NoCommentFrames,
                modifier = Modifier.weight(1f),
                state = state,
                writable = writable,
                canMove = canMove,
                openAt = openAt,
            )
        }
    }
}
