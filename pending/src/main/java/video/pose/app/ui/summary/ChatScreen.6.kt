package video.pose.app.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatState
import video.pose.app.summary.ChatTarget
import video.pose.app.summary.appLanguage
import video.pose.app.summary.chatChips
import video.pose.app.ui.t
import video.pose.app.ui.calls.AvoidKind
import video.pose.app.ui.calls.callAvoid
import video.pose.app.ui.theme.Pose

// Bottom area of the chat screen: the "chat off" notice, or the suggestion chips and the composer.
@Composable
private fun ChatBottom(
    state: ChatState,
    chat: ChatController,
    target: ChatTarget?,
    focus: Boolean,
    onMakeNow: () -> Unit,
) {
    if (!state.enabled) {
        Text(
            t("AI chat is off on this server", "\u6b64\u670d\u52a1\u5668\u672a\u5f00\u542f AI \u5bf9\u8bdd"),
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = Pose.textSecondary,
            textAlign = TextAlign.Center,
            style = ChatType.row(),
        )
        // Return early so that neither chips nor composer appear when chat is off.
        return
    }
    // Offline only counts before the thread has loaded. A thread that is already loaded stays
    // usable while offline, and its chips and composer stay enabled.
    val offline = state.offline && !state.loaded
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .padding(bottom = 8.dp)
            .callAvoid(AvoidKind.COMPOSER),
    ) {
        // Suggestion chips only while nothing is typed, no reply is streaming and the thread is loaded.
        if (state.draft.isBlank() && !state.streaming && !offline && state.loaded) {
            // Chips are rebuilt only when one of these keys changes. appLanguage() is read inside
            // but is not a key. With no target, the make flag passed on is false.
            val chips = remember(target?.page, target?.sourceLang, target?.canMake, state.aliases) {
                chatChips(
                    target?.page,
                    target?.sourceLang,
                    appLanguage(),
                    target != null && target.canMake,
                    state.aliases,
                )
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (chip in chips) {
                    Chip(
                        chip.text,
                        onClick = remember(chip, onMakeNow, chat) {
                            {
                                // A makeNow chip never sends its text to the chat. It only runs
                                // onMakeNow.
                                if (chip.makeNow) {
                                    onMakeNow()
                                } else {
                                    chat.send(chip.text, chip.intent)
                                }
                            }
                        },
                    )
                }
            }
        }
        // The composer is always shown once chat is enabled. Its third argument is false while
        // offline before the first load.
        Composer(state, chat, !offline, focus)
    }
}

@Composable
private fun Chip(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clip comes before background and clickable so the fill and the ripple follow the rounded
    // shape. Long chip text is cut to one line.
    Text(
        text,
        modifier = modifier
            .heightIn(min = 36.dp)
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, Pose.surfaceBorder, RoundedCornerShape(18.dp))
            .background(Pose.surface)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        color = Pose.textPrimary,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = ChatType.row().copy(fontWeight = FontWeight.Medium),
    )
}
