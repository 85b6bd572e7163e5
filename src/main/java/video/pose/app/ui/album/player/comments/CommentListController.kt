package video.pose.app.ui.album.player.comments

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import video.pose.app.ui.t
import java.util.concurrent.CancellationException

/** Every side effect of the comment list — seek, toast, reply, move, delete, edit — goes through here. */
class CommentListController(
    private val key: VideoKey,
    private val actions: VideoComments,
    private val retranscriber: CommentRetranscriber,
    private val host: CommentListHost,
    private val scope: CoroutineScope,
    private val clipboard: ClipboardManager?,
    private val writable: Boolean,
    private val canMove: Boolean,
    private val canDelete: Boolean,
) {
    /** The menu for one comment row. */
    fun spec(item: CommentItem, target: ThreadMoment?): RowMenuSpec =
        rowMenuSpec(
            item = item,
            current = target,
            canReply = writable,
            canMove = canMove,
            canRestore = writable,
            canTranscribe = retranscriber.canRetranscribe(item),
            canDelete = canDelete && item.ref != null,
            angleName = host::angleName,
        )

    /**
     * Null or blank text returns before the clipboard or the toast, so nothing empty is copied and
     * no toast appears.
     */
    fun copy(item: CommentItem) {
        val text = item.text?.takeUnless { it.isBlank() } ?: return
        clipboard?.setText(AnnotatedString(text))
        host.toast(t("Copied", "已复制"))
    }

    fun edit(item: CommentItem, text: String) {
        // Items without a ref, read-only lists and items that are not live stop here, before any
        // coroutine is launched.
        val ref = item.ref ?: return
        if (!writable || !item.live) return
        scope.launch {
            when (actions.editComment(key, ref, text)) {
                is CommentWrite.Conflict -> host.toast(
                    t("Changed elsewhere — retry", "已在别处修改 — 请重试"),
                )

                CommentWrite.Invalid -> host.toast(t("Too long to save", "太长，无法保存"))
                CommentWrite.Unsupported,
                is CommentWrite.AngleMismatch,
                -> host.toast(t("Can't edit this comment", "无法编辑这条评论"))
                // Saved or queued: nothing to say.
                CommentWrite.Pending,
                is CommentWrite.Ok,
                -> Unit
            }
        }
    }

    /** [target] is the moment to move to, as captured by the caller; null when there is none. */
    fun move(item: CommentItem, target: PlayheadMoment?) {
        // Every guard runs before the launch, so a refused move never reaches a write.
        val ref = item.ref ?: return
        if (!writable) return
        if (target == null) {
            host.toast(t("Pause on a frame first", "请先暂停在某一帧"))
            return
        }
        // The target must be eligible for this item before anything is written.
        if (moveEligibility(item, target.moment, canMove) != MoveCheck.Ok) {
            host.toast(t("Pause on this drawing's camera to move it", "请暂停在这个画图的机位上再移动"))
            return
        }
        scope.launch {
            // The toast time comes from target.ms, captured before launch, not from where the
            // playhead is when the write returns.
            when (val r = actions.moveComment(key, ref, target.moment)) {
                is CommentWrite.Ok,
                CommentWrite.Pending,
                -> host.toast(t("Moved to {to}", "已移到 {to}", "to" to chipTime(target.ms)))

                is CommentWrite.AngleMismatch -> host.toast(
                    host.angleName(r.cameraId)
                        ?.let { t("Switch to {angle} to move this drawing", "切换到 {angle} 才能移动这个画图", "angle" to it) }
                        ?: t("Switch to its camera to move this drawing", "切换到它的机位才能移动这个画图"),
                )

                CommentWrite.Unsupported -> host.toast(
                    t("Moving arrives with the new comments", "新评论上线后可以移动"),
                )

                is CommentWrite.Conflict,
                CommentWrite.Invalid,
                -> host.toast(t("Couldn't move", "未能移动"))
            }
        }
    }

    fun open(item: CommentItem, state: CommentListState) {
        // Seek to the anchor when there is one; otherwise drop any seek still pending.
        if (host.canNavigate()) {
            if (item.anchor.atMs != null) host.seek(item) else host.cancelSeek()
        }
        // Selection and expansion follow the item even when the host forbids seeking.
        state.selectedId = item.id
        state.expandedId = item.id
        // Marks the row as opened from the list rather than the rail.
        state.viaRail = false
    }

    /** Tapping the open row collapses it; any other row opens. */
    fun toggle(item: CommentItem, state: CommentListState) {
        if (state.expandedId == item.id) {
            // Only expansion is cleared; selectedId still points at this item.
            state.expandedId = null
        } else {
            open(item, state)
        }
    }

    /** Opens [item] from the rail, without seeking. */
    fun expand(item: CommentItem, state: CommentListState) {
        // Same state as open, but the host's seek state is left untouched.
        state.selectedId = item.id
        state.expandedId = item.id
        state.viaRail = true
    }

    fun reply(item: CommentItem) {
        if (writable && item.live && item.ref != null) host.reply(item)
    }

    /** "Here": wherever the playhead is NOW, not wherever it was when the menu opened. */
    fun moveNow(item: CommentItem) = move(item, host.currentMoment())

    /**
     * The checks run inside the coroutine, so a Job is returned even when nothing is done.
     */
    fun retranscribe(item: CommentItem): Job = scope.launch {
        if (!writable || !item.live) return@launch
        val ok = retranscriber.retranscribe(key, item)
        host.toast(
            if (ok) {
                t("Transcribing again", "正在重新转写")
            } else {
                t("Couldn't transcribe", "无法转写")
            },
        )
    }

    fun retry(item: CommentItem) {
        val ref = item.ref ?: return
        // A failed item is gated on retryable rather than live.
        if (!writable || !item.retryable) return
        scope.launch {
            // Cancellation is rethrown so a cancelled scope ends the coroutine without a toast;
            // any other exception counts as Invalid and shows the not-sent message.
            val answer = try {
                actions.retryFailed(key, ref)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CommentWrite.Invalid
            }
            // Anything but saved or queued again means it did not go out.
            if (answer !is CommentWrite.Ok && answer != CommentWrite.Pending) {
                host.toast(ComposerWords.Default.notSent)
            }
        }
    }

    fun delete(item: CommentItem) {
        val ref = item.ref ?: return
        // Any result other than Unsupported is silent, including Conflict and Invalid.
        if (!writable || !item.live) return
        scope.launch {
            // Only Unsupported gets a toast.
            if (actions.deleteComment(key, ref) == CommentWrite.Unsupported) {
                host.toast(t("Can't delete this comment", "无法删除这条评论"))
            }
        }
    }

    /** An empty list writes nothing. */
    fun markSeen(refs: List<ThreadRef>) {
        if (refs.isNotEmpty()) actions.markSeen(key, refs)
    }
}
