package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.ui.t

// Draws the comment input row: an optional time tag and the placeholder or typed text.
@Composable
private fun RowScope.PhoneField(
    draft: ComposerDraft,
    placeholder: String,
    compactTag: Boolean,
    showTag: Boolean,
    onOpen: () -> Unit,
) {
    // The click label always names the moment, even when the visible tag is hidden by showTag.
    val label = t("Comment at {time}", "在 {time} 的评论", "time" to timeTag(draft.moment.ms))
    // A 28dp radius on a 56dp minimum height gives fully rounded ends; the border reuses that
    // shape.
    Row(
        modifier = Modifier
            .weight(1f)
            .testTag("composer-field")
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(ComposerColors.field)
            .border(1.5.dp, ComposerColors.edge, RoundedCornerShape(28.dp))
            .clickable(onClickLabel = label, role = Role.Button, onClick = onOpen)
            .padding(horizontal = if (compactTag) 6.dp else 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showTag) {
            TimeTag(ms = draft.moment.ms, compact = compactTag)
            // This gap matches the row's horizontal padding in both compact and regular modes.
            Spacer(Modifier.width(if (compactTag) 6.dp else 10.dp))
        }
        // Whitespace-only drafts count as empty, so they show the placeholder in the muted color;
        // the null check below picks both the text and its color.
        val text = draft.text.takeIf { it.isNotBlank() }
        Text(
            text = text ?: placeholder,
            modifier = Modifier.testTag("composer-field-text"),
            color = if (text != null) ComposerColors.text else ComposerColors.muted,
            fontSize = 18.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
