package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Inline comment input field: lays out its optional time tag, its placeholder and its text entry.
@Composable
private fun RowScope.InlineField(
    draft: ComposerDraft,
    placeholder: String,
    compactTag: Boolean,
    showTag: Boolean,
    onText: (String) -> Unit,
) {
    // The 28.dp corner radius is half the 56.dp minimum height, so a single-line field reads as a
    // pill. It grows taller with up to five lines of text.
    Row(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(ComposerColors.field)
            .border(1.5.dp, ComposerColors.edge, RoundedCornerShape(28.dp))
            .padding(start = 10.dp, end = 10.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showTag) {
            TimeTag(draft.moment.ms, compact = compactTag)
            // Keeps the gap proportional to the tag, narrower when it is compact.
            Spacer(Modifier.width(if (compactTag) 6.dp else 10.dp))
        }
        // Weight lets the text area take whatever width the time tag leaves.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // BasicTextField has no placeholder slot, so the hint is stacked underneath it in the
            // same Box at TopStart and shown only while the draft is empty.
            if (draft.text.isEmpty()) {
                Text(placeholder, color = ComposerColors.muted, fontSize = 18.sp)
            }
            BasicTextField(
                value = draft.text,
                onValueChange = onText,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
                textStyle = TextStyle(color = ComposerColors.text, fontSize = 18.sp),
                cursorBrush = SolidColor(ComposerColors.ring),
                maxLines = 5,
            )
        }
    }
}
