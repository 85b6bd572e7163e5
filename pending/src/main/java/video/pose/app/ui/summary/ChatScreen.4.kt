package video.pose.app.ui.summary

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.summary.ChatBlock
import video.pose.app.summary.ChatSpan
import video.pose.app.summary.chatMarkdown
import video.pose.app.ui.theme.Pose

/**
 * Renders the answer's markdown block by block, one row per block with an
 * optional bullet. Numbered markers are tappable and links open in the browser.
 */
@Composable
private fun AnswerText(text: String, onMarker: (Int) -> Unit) {
    // Parsing reruns only when text changes, not on every recomposition.
    val blocks = remember(text) { chatMarkdown(text) }
    // The handler and colour are read here in composition because annotated is not composable and
    // its click lambdas run outside composition.
    val uri = LocalUriHandler.current
    val primary = Pose.primary
    blocks.forEachIndexed { index, block ->
        Row(
            modifier = Modifier.padding(top = if (index == 0) 0.dp else 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The bullet column has a fixed width so the text of every bulleted block starts at
            // the same indent.
            block.bullet?.let {
                Text(
                    it,
                    color = Pose.textSecondary,
                    style = ChatType.bubble(),
                    modifier = Modifier.width(18.dp),
                )
            }
            Text(
                block.annotated(primary, onMarker, uri::openUri),
                color = Pose.textPrimary,
                style = ChatType.bubble(),
            )
        }
    }
}

/** Inline runs for a block: numbered markers and links become tappable, styled spans render. */
private fun ChatBlock.annotated(
    primary: Color,
    onMarker: (Int) -> Unit,
    openUri: (String) -> Unit,
): AnnotatedString = buildAnnotatedString {
    // Spans are appended in their given order. A link's tap handler wraps openUri in runCatching,
    // so a URL that cannot be opened is ignored instead of crashing the screen.
    spans.forEach { span ->
        when (span) {
            is ChatSpan.Text -> {
                if (span.bold) {
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                        append(span.text)
                    }
                } else {
                    append(span.text)
                }
            }
            is ChatSpan.Marker -> withLink(
                LinkAnnotation.Clickable(
                    tag = "m${span.n}",
                    styles = TextLinkStyles(SpanStyle(color = primary)),
                ) { onMarker(span.n) },
            ) {
                // Drawn as a superscript: smaller, bold and raised by 0.4 of the font size, so the
                // number sits above the surrounding text.
                withStyle(
                    SpanStyle(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        baselineShift = BaselineShift(0.4f),
                    ),
                ) { append("${span.n}") }
            }
            is ChatSpan.Link -> withLink(
                LinkAnnotation.Clickable(
                    tag = span.url,
                    styles = TextLinkStyles(SpanStyle(color = primary)),
                ) { runCatching { openUri(span.url) } },
            ) {
                // An empty style keeps one code path for bold and plain link titles.
                withStyle(if (span.bold) SpanStyle(fontWeight = FontWeight.SemiBold) else SpanStyle()) {
                    append(span.title)
                }
            }
        }
    }
}
