/*
 * Builds the display facts and review strip for one clip row in the training album. trainingRow
 * first turns a clip and its optional review into TrainingRowFacts. rowDetail, latestComment and
 * reviewLine then combine those facts with shared run marks and voiceovers. Every shared mark
 * passes the same visibility rule: it must not be deleted, and a failed mark is kept only when
 * selfDevice created it.
 */
package video.pose.app.ui.album

import video.pose.app.album.Clip
import video.pose.app.album.ClipReview
import video.pose.app.album.ClipReviewMark
import video.pose.app.album.RunMark
import video.pose.app.album.RunVoiceover
import video.pose.app.album.RunVoiceoverState
import video.pose.app.ui.formatClock
import video.pose.app.ui.formatElapsed

/**
 * Sorts by streamId, then by sourcePtsUs; sortedWith is stable, so marks with equal keys keep
 * their input order.
 */
private fun orderedMarks(review: ClipReview): List<ClipReviewMark> =
    review.marks.sortedWith(compareBy({ it.streamId }, { it.sourcePtsUs }))

/** 按流与 PTS 排序后第一个含非空正文行的标记；没有则退化到排序后的第一个。 */
fun firstMark(review: ClipReview?): ClipReviewMark? {
    review ?: return null
    val ordered = orderedMarks(review)
    // Marks whose text is empty or only blank lines are skipped; for example, texts ["  ", "ok"]
    // select the second mark.
    return ordered.firstOrNull { mark ->
        mark.text.lineSequence().any { it.isNotBlank() }
    } ?: ordered.firstOrNull()
}

/** 评语的首个非空行（去首尾空白）。无评语返回 null。 */
fun noteLine(review: ClipReview?): String? =
    review?.note?.lineSequence()?.firstOrNull { !it.isNullOrBlank() }?.trim()

/** 行详情：评语 ＞ 首个标记正文的首个非空行。 */
fun rowDetail(facts: TrainingRowFacts): String? = facts.note ?: facts.firstMark?.text
    ?.lineSequence()
    ?.firstOrNull { it.isNotBlank() }
    ?.trim()

/** 标记正文的一行摘要；带音频时追加喇叭符号（无正文时只有喇叭）。 */
private fun markComment(mark: RunMark): String? {
    val text = commentLine(mark.text)
    return when {
        // A mark with audio but blank text still yields "🔈", so voice-only marks count as
        // comments.
        mark.audio != null -> if (text == null) "🔈" else "$text 🔈"
        else -> text
    }
}

/**
 * Returns null for empty or all-blank text; "\n  hi \nx" gives "hi".
 */
private fun commentLine(text: String): String? =
    text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()

/**
 * 最新评语：可见标记（未删除；失败的只算本设备创建的）里按创建时间、PTS、id
 * 取最新一条有摘要的；无则退化 rowDetail。
 */
fun latestComment(facts: TrainingRowFacts, shared: List<RunMark>, selfDevice: String): String? =
    shared.asSequence()
        .filter { !it.deleted && (!it.failed || it.creator == selfDevice) }
        .mapNotNull { mark -> markComment(mark)?.let { it to mark } }
        .maxWithOrNull(
            compareBy({ it.second.createdAtMs }, { it.second.sourcePtsUs }, { it.second.id }),
        )
        ?.first
        ?: rowDetail(facts)

/**
 * 片段行的点评条：评论者（评语作者排首，其余按各自最近一次留标记/配音的时间新→旧，
 * 经 name 映射后去空、去重）、最新评语，以及是否有可见配音。
 * 既无评论者也无评语时返回 null。
 */
fun reviewLine(
    facts: TrainingRowFacts,
    shared: List<RunMark>,
    voiceovers: List<RunVoiceover>,
    selfDevice: String,
    name: (String) -> String = { it },
): ClipReviewLine? {
    val visibleMarks = shared.filter { !it.deleted && (!it.failed || it.creator == selfDevice) }
    // 只有带评语或绘图的标记才算留下了评论
    val leaveMarks = visibleMarks.filter { markComment(it) != null || it.drawing != null }
    // 他人的草稿配音不可见
    val drafts = voiceovers.filter {
        it.creator == selfDevice || it.state != RunVoiceoverState.DRAFT
    }
    // Same selection as latestComment, but it keeps the winning mark so that its creator can
    // become the author.
    val latest = shared.asSequence()
        .filter { !it.deleted && (!it.failed || it.creator == selfDevice) }
        .mapNotNull { mark -> markComment(mark)?.let { it to mark } }
        .maxWithOrNull(
            compareBy({ it.second.createdAtMs }, { it.second.sourcePtsUs }, { it.second.id }),
        )
    // 评语作者：最新标记的创建者；否则有备注时取备注编辑者，再退到本设备；空白视为无
    val commentText = latest?.first ?: rowDetail(facts)
    val commentMark = latest?.second
    // With no visible commented mark, a note with a blank noteEditor and selfDevice "d1", the
    // author becomes "d1"; text taken from a review mark also falls back to selfDevice.
    val commentAuthor: String? = commentMark?.creator ?: when {
        commentText == null -> null
        facts.note != null -> when {
            !facts.noteEditor.isNullOrBlank() -> facts.noteEditor
            selfDevice.isNotBlank() -> selfDevice
            else -> null
        }
        else -> selfDevice.ifBlank { null }
    }
    // Keeps each creator's newest time across marks and voiceovers: A at 10 and 30, B at 20 gives
    // [A, B].
    val creators = (leaveMarks.map { it.creator to it.createdAtMs } +
        drafts.map { it.creator to it.createdAtMs })
        .groupBy({ it.first }, { it.second })
        .mapValues { (_, times) -> times.max() }
        .entries
        .sortedByDescending { it.value }
        .map { it.key }
    // The author goes first even when it is not among the creators, such as a note editor.
    val creatorOrder = when {
        commentAuthor == null -> creators
        else -> listOf(commentAuthor) + creators.filterNot { it == commentAuthor }
    }
    if (creatorOrder.isEmpty() && commentText == null) return null
    // Blank names and duplicates are removed only after mapping, so two ids with one display name
    // collapse to their first position.
    val reviewers = creatorOrder.map(name)
        .filter { it.isNotBlank() }
        .distinct()
    return ClipReviewLine(reviewers, commentText, drafts.isNotEmpty())
}

fun trainingRow(
    clip: Clip,
    review: ClipReview?,
    trimmedMs: Long?,
    clock: (Long) -> String = ::formatClock,
    noteEditor: String? = null,
): TrainingRowFacts {
    // moreMarks counts every mark except one, with a floor of zero: 3 marks give 2, and none gives
    // 0.
    val marks = review?.let(::orderedMarks).orEmpty()
    return TrainingRowFacts(
        title = clip.title,
        clock = clip.startedWallEpochMs?.let(clock),
        // 录制中不显示时长；否则取裁剪时长，再退到各机位中最长的时长
        duration = if (clip.recording) null else
            (trimmedMs ?: clip.angles.mapNotNull { it.durationMs ?: it.serverDurationMs }.maxOrNull())
                ?.let(::formatElapsed),
        note = noteLine(review),
        firstMark = firstMark(review),
        moreMarks = (marks.size - 1).coerceAtLeast(0),
        favorite = review?.favorite == true,
        // 空白动作视为无
        tag = review?.action?.takeIf { it.isNotBlank() },
        trimmed = trimmedMs != null,
        noteEditor = noteEditor,
    )
}
