package video.pose.app.ui.talk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import video.pose.app.chat.ChatEnvelope
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Without a provider, readers get a fresh default TalkQuoteEnv.
 */
val LocalTalkQuotes = compositionLocalOf { TalkQuoteEnv() }

/** Row kinds that can be quoted. */
private val QUOTABLE_KINDS = setOf("text", "voice", "picture", "run", "link", "comparison")

/** Kinds whose quote may carry a picture thumb ([ChatEnvelope.Quote.thumb]). */
private val THUMB_KINDS = setOf("picture", "run", "link")

/**
 * Build the wire [ChatEnvelope.Quote] from the row, or null for kinds that
 * aren't quotable. [runTitle] takes precedence over a run's own title when it
 * is not blank. [nameOf] resolves mentions in the row text to readable names.
 */
fun talkQuoteOf(row: TalkRow, runTitle: String? = null, nameOf: (String) -> String? = { null }): ChatEnvelope.Quote? {
    if (row.kind !in QUOTABLE_KINDS) return null
    val plain = row.text?.let { ChatEnvelope.stripMentions(it, nameOf) }
    // For voice the row text is ignored and the snippet is the duration, or null without one. A
    // comparison title is used even when blank, unlike a link title.
    val snippet = when (row.kind) {
        "comparison" -> row.comparison?.title ?: plain
        "run" -> runTitle?.takeIf { it.isNotBlank() } ?: row.run?.title ?: plain
        "link" -> row.link?.title?.takeIf { it.isNotBlank() } ?: plain
        "voice" -> row.voiceDurationMs?.let(::talkQuoteClock)
        else -> plain
    }
    return ChatEnvelope.Quote(
        id = row.id, from = row.sender, kind = row.kind,
        snippet = snippet?.let(::talkQuoteClip),
        thumb = true.takeIf { row.kind in THUMB_KINDS && row.pictureBlobId != null },
    )
}

/** Build a quote pointing at a call record. Returns null if [callId] is not a well-formed id. */
fun talkQuoteOfCall(callId: String): ChatEnvelope.Quote? {
    // Accepts 1 to 64 letters, digits, underscores or hyphens. An empty or longer id returns null.
    if (!Regex("^[A-Za-z0-9_-]{1,64}\$").matches(callId)) return null
    return ChatEnvelope.Quote(id = callId, kind = "call")
}

/** Formats a duration in ms as m:ss. */
fun talkQuoteClock(durationMs: Long): String {
    // Whole seconds, rounded down, with negatives clamped to 0. For example, 125_900 ms gives 125
    // s, shown as "2:05". Minutes never roll into hours, so 3_700_000 ms gives "61:40".
    val total = (durationMs / 1000).coerceAtLeast(0)
    return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
}

/** First non-empty trimmed line, cut to at most 80 code points (ending in an ellipsis when cut). */
fun talkQuoteClip(text: String): String? {
    // Leading blank lines are skipped. Text that is empty or all whitespace yields null.
    val line = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return null
    // Counts code points so a surrogate pair is never split. 79 code points plus the ellipsis keep
    // a cut line at 80.
    return if (line.codePointCount(0, line.length) <= 80) line
    else line.substring(0, line.offsetByCodePoints(0, 79)) + "…"
}

/** A short line for bars and cards (non-text kinds get a label). */
fun talkQuoteSummary(quote: ChatEnvelope.Quote): String {
    // Kinds without a label return the snippet alone, which may be empty.
    val snippet = quote.snippet.orEmpty()
    val label = when (quote.kind) {
        "comparison" -> t("[Comparison]", "[对比]")
        "picture" -> t("[Picture]", "[图片]")
        "run" -> t("[Video]", "[视频]")
        "call" -> t("[Call]", "[通话]")
        "link" -> t("[Link]", "[链接]")
        "voice" -> t("[Voice]", "[语音]")
        else -> return snippet
    }
    return if (snippet.isEmpty()) label else "$label $snippet"
}

/** A call quote is shown when the env knows the call; any other when its original row is present. */
fun talkQuoteShown(quote: ChatEnvelope.Quote, env: TalkQuoteEnv): Boolean =
    if (quote.kind == "call") env.callShown(quote.id) else env.original(quote.id) != null

@Composable
private fun quoteAuthor(quote: ChatEnvelope.Quote): String {
    val mentions = LocalTalkMentions.current
    // Only call quotes are built without a sender, so a null sender is labelled as a call.
    val from = quote.from ?: return t("Call", "通话")
    return when (from) {
        // The local user shows as "Me". Others fall back from a mention name to a short device id.
        mentions.selfId -> t("Me", "我")
        else -> mentions.nameOf(from) ?: TalkRow.shortDevice(from)
    }
}

/**
 * The card inside a bubble: hairline border, solid surface, accent bar.
 * Tap jumps to the original; a thumb appears only when
 * [ChatEnvelope.Quote.thumb] is set and the image is ready on this device.
 */
@Composable
fun TalkQuoteBlock(quote: ChatEnvelope.Quote, modifier: Modifier = Modifier) {
    val env = LocalTalkQuotes.current
    // A missing original hides the whole block, including the trailing spacer.
    if (!talkQuoteShown(quote, env)) return
    val who = quoteAuthor(quote)
    val snippet = talkQuoteSummary(quote)
    Row(
        modifier = modifier
            .widthIn(max = 260.dp)
            .height(IntrinsicSize.Min)
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Pose.surface)
            .border(1.5.dp, Pose.surfaceBorder, RoundedCornerShape(8.dp))
            .clickable(role = Role.Button) { env.onJump(quote) }
            .semantics { contentDescription = t("Quoted {a}", "引用 {a}", "a" to "$who $snippet") },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(Pose.primary))
        // fill = false lets the card shrink to its text, up to the 260dp cap, while leaving room
        // for the thumb.
        Column(Modifier.weight(1f, fill = false).padding(horizontal = 8.dp, vertical = 4.dp)) {
            Text(
                who, color = Pose.textSecondary,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
            if (snippet.isNotEmpty()) {
                Text(
                    snippet, color = Pose.textPrimary,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        QuoteThumb(quote, env)
        Spacer(Modifier.width(4.dp))
    }
    // Emitted after the Row into the caller's layout, not inside the card.
    Spacer(Modifier.height(2.dp))
}

/** The 40dp thumbnail — drawn only when image bytes are actually on this device. */
@Composable
private fun QuoteThumb(quote: ChatEnvelope.Quote, env: TalkQuoteEnv) {
    val row = env.original(quote.id) ?: return
    val solid = row.pictureBlobId ?: return
    // A thumb needs the original row, its blob id, quote.thumb set to true, and the env reporting
    // the blob ready.
    if (quote.thumb != true || !env.ready(solid)) return
    // Keyed on the blob id so a changed blob reloads. Until the load finishes, the box shows only
    // the surface colour.
    val bitmap by produceState<ImageBitmap?>(null, solid) {
        value = env.load(solid)
    }
    Spacer(Modifier.width(8.dp))
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)).background(Pose.surface),
    ) {
        bitmap?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
            )
        }
    }
}

/** The pre-send bar above the composer, with a button that clears the quote. */
@Composable
fun TalkQuoteBar(quote: ChatEnvelope.Quote, onClear: () -> Unit, modifier: Modifier = Modifier) {
    val who = quoteAuthor(quote)
    val snippet = talkQuoteSummary(quote)
    Row(
        modifier
            .fillMaxWidth()
            .padding(start = talkRowGutter + 56.dp, end = talkRowGutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(3.dp).height(28.dp).background(Pose.primary))
        Text(
            if (snippet.isEmpty()) who else "$who · $snippet",
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            color = Pose.textSecondary, maxLines = 1,
            overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall,
        )
        // ≥48dp tap target: the glyph stays 20dp, centered.
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onClear)
                .semantics { contentDescription = t("Remove quote", "取消引用") },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Rounded.Close,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Pose.textSecondary,
            )
        }
    }
}
