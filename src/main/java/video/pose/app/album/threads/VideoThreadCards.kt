package video.pose.app.album.threads

import kotlinx.coroutines.flow.Flow

import video.pose.app.album.RunMark
import video.pose.app.album.RunVoiceover

/** Maximum number of characters of text shown in a card preview. */
const val PREVIEW_CHARS = 120

/** Card models for the given scope. */
fun RoomVideoComments.cards(scope: ThreadScope): Flow<List<VideoThreadCardModel>> = cardsFlow(scope)

/**
 * Preview built from a [LatestPreview]. Voiceovers and audio-only marks carry the latest ref;
 * text previews carry none.
 */
fun previewOf(latest: LatestPreview): Pair<CardPreview, ThreadRef?> = when (latest.type) {
    RefKind.VOICEOVER -> {
        val rt = latest.recordingType ?: RecordingType.VOICEOVER
        when (rt) {
            RecordingType.VOICECOMMENT ->
                CardPreview.VoiceComment(latest.author.displayName, latest.durationMs ?: 0L)
            RecordingType.VOICEOVER ->
                CardPreview.Voiceover(latest.author.displayName, latest.durationMs ?: 0L)
            RecordingType.FEEDBACK ->
                CardPreview.Feedback(
                    latest.author.displayName,
                    latest.anchor?.let { it.start?.sourcePtsUs } ?: 0L,
                    latest.anchor?.let { it.end ?: it.start }?.sourcePtsUs ?: 0L,
                    latest.durationMs ?: 0L,
                )
        } to latest.ref
    }
    RefKind.MARK ->
        // A mark with no text but with audio is shown as a voice comment.
        if (latest.snippet.isBlank() && latest.hasAudio)
            CardPreview.VoiceComment(latest.author.displayName, latest.durationMs ?: 0L) to latest.ref
        else CardPreview.Text(latest.author.displayName, latest.snippet.take(PREVIEW_CHARS),
            latest.hasDrawing) to null
    // Any other kind shows its snippet as plain text.
    else -> CardPreview.Text(latest.author.displayName, latest.snippet.take(PREVIEW_CHARS), false) to null
}

/**
 * Preview built from the local thread item and its mark, voiceover or wire item. Falls back to
 * [latest] when the local data only yields [CardPreview.Pending].
 */
fun previewOf(
    row: VideoThreadItemRow?,
    mark: RunMark?,
    vo: RunVoiceover?,
    wire: ThreadItem.Live?,
    latest: LatestPreview? = null,
): Pair<CardPreview, ThreadRef?> {
    val basePreview = previewOfLocal(row, mark, vo, wire)
    // The latest preview is used only when the local data gives Pending. Any local text or voice
    // result wins over it.
    return if (basePreview.first is CardPreview.Pending && latest != null) previewOf(latest) else basePreview
}

private fun previewOfLocal(
    row: VideoThreadItemRow?,
    mark: RunMark?,
    vo: RunVoiceover?,
    wire: ThreadItem.Live?,
): Pair<CardPreview, ThreadRef?> {
    if (row == null) return CardPreview.Pending(null) to null
    // Row author first, then the wire author; this may be null.
    val name = row.authorName ?: wire?.author?.displayName
    val ref = ThreadMerge.refOf(row)
    return when (row.kind) {
        RefKind.VOICEOVER.wire -> {
            // Recording type: row first, then the wire body, then the local voiceover, else VOICEOVER.
            val rt = RecordingType.of(row.recordingType)
                ?: (wire?.body as? ItemBody.Voiceover)?.recordingType
                ?: RecordingType.of(vo?.presentationKind)
                ?: RecordingType.VOICEOVER
            // Duration is taken from the local voiceover, then the wire body, then the row, else
            // 0.
            val dur = vo?.durationMs ?: (wire?.body as? ItemBody.Voiceover)?.durationMs ?: (row.durationMs ?: 0L)
            when (rt) {
                RecordingType.VOICECOMMENT -> CardPreview.VoiceComment(name, dur) to ref
                RecordingType.VOICEOVER -> CardPreview.Voiceover(name, dur) to ref
                RecordingType.FEEDBACK ->
                    CardPreview.Feedback(name, row.sourcePtsUs, row.endPtsUs ?: row.sourcePtsUs, dur) to ref
            }
        }
        RefKind.MARK.wire -> {
            val wireMark = wire?.body as? ItemBody.Mark
            val text = mark?.text ?: wireMark?.text
            val ink = mark?.drawing != null || wireMark?.drawing != null
            val voice = mark?.audio?.durationMs ?: wireMark?.audio?.durationMs
            // Nothing known about the mark yet: stay pending.
            when {
                // This stays Pending only when there is no text, no local mark and no wire item.
                // Pending carries no ref.
                text == null && mark == null && wire == null -> CardPreview.Pending(name) to null
                // Blank text with an audio duration shows as a voice comment. A drawing alone with
                // no text gives an empty Text preview.
                text.isNullOrBlank() && voice != null -> CardPreview.VoiceComment(name, voice) to ref
                else -> CardPreview.Text(name, (text ?: "").take(PREVIEW_CHARS), ink) to null
            }
        }
        else -> {
            val body = wire?.body
            val text = when (body) {
                is ItemBody.Note -> body.text
                is ItemBody.Cue -> body.text
                else -> null
            }
            // Empty text stays Pending. Whitespace-only text is shown as Text.
            if (text.isNullOrEmpty()) CardPreview.Pending(name) to null
            else CardPreview.Text(name, text.take(PREVIEW_CHARS), false) to null
        }
    }
}

/** Formats milliseconds as M:SS, rounded to the nearest second. */
fun clockOf(ms: Long): String {
    // Adding 500 before dividing rounds half up: 59_500 ms gives 60 s, shown as "1:00". Negative
    // input shows "0:00". Minutes are not capped, so 3_600_000 ms gives "60:00".
    val s = (ms.coerceAtLeast(0L) + 500) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
