package video.pose.app.ui.talk

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Shows the typed text as [formatInviteCode] formats it, and maps offsets
 * across the one separator character it inserts after the fourth
 * character, so the cursor stays where the user put it.
 */
object InviteCodeTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val formatted = formatInviteCode(text.text)
        // True only when formatting added exactly one character; otherwise offsets map one-to-one.
        val spaced = formatted.length == text.text.length + 1
        return TransformedText(
            AnnotatedString(formatted),
            object : OffsetMapping {
                // With six typed characters, original offset 4 maps to 5, after the separator, and
                // 6 maps to 7.
                override fun originalToTransformed(offset: Int) =
                    if (spaced && offset > 3) offset + 1 else offset
                override fun transformedToOriginal(offset: Int) =
                    if (spaced && offset > 3) offset - 1 else offset
            },
        )
    }
}
