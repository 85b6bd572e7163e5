/*
 * Shows a bottom sheet listing a channel's remembered facts, redrawn from the controller's state
 * flow each time it emits. The body is a spinner while loading, an empty or failure message when
 * there are no facts, or a swipeable list, all inside pull-to-refresh. An undo bar covers the
 * bottom while the state holds a deleted fact. User actions (close, refresh, delete, undo) and
 * acknowledgements of one-shot flags (failureShown, deletedShown) all go back to the controller;
 * the only local state is each row's swipe and menu.
 */
package video.pose.app.ui.summary

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.summary.ChannelFact
import video.pose.app.summary.ChannelFactsController
import video.pose.app.summary.ChannelFactsState
import video.pose.app.summary.dayOf
import video.pose.app.summary.daySummaryDateShort
import video.pose.app.ui.BarIcon
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

@Composable
fun ChannelMemorySheet(facts: ChannelFactsController) {
    // Each emission of the controller's state recomposes the sheet, so every branch below reads
    // the latest snapshot.
    val state by facts.state.collectAsState()
    val context = LocalContext.current
    // The effect is keyed on the flag, so it reruns only when deleteFailed changes. Calling
    // failureShown lets the controller reset it; if the flag stayed true, the key would never
    // change and a later failure would show no toast.
    LaunchedEffect(state.deleteFailed) {
        if (state.deleteFailed) {
            Toast.makeText(
                context,
                t("Can't connect", "无法连接"),
                Toast.LENGTH_SHORT,
            ).show()

            facts.failureShown()
        }
    }

    val surface = Pose.surface

    // skipPartiallyExpanded opens the sheet straight to full expansion instead of stopping at a
    // half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Swiping the sheet down or tapping outside it is routed to facts.close.
    ModalBottomSheet(
        onDismissRequest = facts::close,
        sheetState = sheetState,
        containerColor = surface,
    ) {
        // A fixed fraction of the height keeps the sheet the same size whether it shows the
        // spinner, the empty text or a long list.
        ChannelMemoryContent(
            state = state,
            facts = facts,
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(MemorySheetHeightFraction),
        )
    }
}

@Composable
fun ChannelMemoryContent(
    state: ChannelFactsState,
    facts: ChannelFactsController,
    modifier: Modifier = Modifier,
) {
    // The Box lets DeletedBar float over the bottom of the list or empty text instead of pushing
    // the content up.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = facts::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The order of cases matters. loading is checked first, so the spinner replaces even a
            // non-empty list. The pull indicator follows refreshing separately, so a refresh keeps
            // the list visible.
            when {
                state.loading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = Pose.primary,
                    )
                }

                state.facts.isEmpty() -> {
                    val title = when {
                        // failed only changes the empty view. When facts exist and a load fails,
                        // the list stays on screen with no message.
                        state.failed -> t("Can't connect", "无法连接")

                        else -> t(
                            "Nothing remembered yet",
                            "还没有记忆",
                        )
                    }

                    // The 72dp inset equals the undo bar's 48dp minimum height plus its 12dp outer
                    // padding above and below (48 + 12 + 12), so the centred text stays clear of
                    // the bar.
                    Empty(
                        title = title,
                        subtitle = if (state.failed) {
                            null
                        } else {
                            t("Say “remember …” in the summary chat", "在总结对话里说「记住…」")
                        },
                        bottomInset = DeletedBarInset,
                    )
                }

                else -> {
                    // Keying rows by fact id ties each row's swipe and menu state to its fact.
                    // Without it, removing one fact could hand its dismissed swipe state to the
                    // row that moves into its place.
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(
                            state.facts,
                            key = { it.id },
                        ) { fact ->
                            FactRow(
                                fact = fact,
                                onDelete = { facts.delete(fact) },
                            )
                        }
                    }
                }
            }
        }

        // Only one deleted fact is held at a time, so at most one undo bar is shown.
        state.deleted?.let { fact ->
            DeletedBar(
                fact = fact,
                controller = facts,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

@Composable
private fun Empty(title: String, subtitle: String?, bottomInset: Dp = 0.dp) {
    // verticalScroll makes the empty view scrollable, which lets PullToRefreshBox receive the pull
    // gesture even when there is no list. With the inset used here, the bottom padding is 24 + 72
    // = 96dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 24.dp + bottomInset),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = Pose.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        subtitle?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = 4.dp),
                color = Pose.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun FactRow(fact: ChannelFact, onDelete: () -> Unit) {
    // The swipe state lives in this row's composition, which the list key keeps attached to one
    // fact.
    val handler = rememberSwipeToDismissBoxState()

    SwipeToDismissBox(
        state = handler,
        backgroundContent = {
            if (handler.dismissDirection == SwipeToDismissBoxValue.EndToStart) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Pose.recordDot)
                        .padding(horizontal = 24.dp),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    Text(
                        text = t("Delete", "删除"),
                        color = Pose.onPrimary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        },
        enableDismissFromStartToEnd = false,
        onDismiss = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) {
                onDelete()
            }
        },
    ) {
        // Each row keeps its own menu flag, so opening one row's menu leaves the others closed.
        var menu by remember { mutableStateOf(false) }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Pose.surface)
                .heightIn(min = 64.dp)
                .padding(start = 24.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 10.dp),
            ) {
                Text(
                    text = fact.text,
                    color = Pose.textPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )

                Text(
                    text = factLine(fact),
                    modifier = Modifier.padding(top = 2.dp),
                    color = Pose.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // Wrapping the icon and the menu in one Box anchors the dropdown to the icon.
            Box(contentAlignment = Alignment.TopStart) {
                BarIcon(
                    Icons.Rounded.MoreHoriz,
                    t("More", "更多"),
                    { menu = true },
                )

                DropdownMenu(
                    expanded = menu,
                    onDismissRequest = { menu = false },
                ) {
                    // The menu flag is cleared before deleting, so the menu does not stay open
                    // while the row is removed.
                    DropdownMenuItem(
                        text = { Text(t("Delete", "删除")) },
                        onClick = {
                            menu = false

                            onDelete()
                        },
                    )
                }
            }
        }
    }
}

// Author and date of a fact, skipping whichever is missing.
fun factLine(fact: ChannelFact): String {
    // A timestamp of zero or less is treated as absent. A fact with an author and at = 0 yields
    // just the author. With both present, the result is author, " · ", then the short date. With
    // neither, it is an empty string.
    val date = fact.at.takeIf { it > 0 }?.let { at ->
        daySummaryDateShort(dayOf(at))
    }

    return listOfNotNull(fact.by, date).joinToString(separator = " · ")
}

// Undo bar for the last deleted fact; it reports itself shown after five seconds.
@Composable
private fun DeletedBar(
    fact: ChannelFact,
    controller: ChannelFactsController,
    modifier: Modifier,
) {
    // Keying on fact.id restarts the five-second timer for each new deletion but not on
    // recomposition with the same fact. If the bar leaves composition first, for example after
    // Undo, the coroutine is cancelled and deletedShown is not called.
    LaunchedEffect(fact.id) {
        delay(5000L)

        controller.deletedShown(fact)
    }

    Row(
        modifier = modifier
            .padding(12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Pose.textPrimary)
            .heightIn(min = 48.dp)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bar inverts the theme colours, with dark text colour as background and background
        // colour as text, so it stands out against the sheet.
        Text(
            text = t("Deleted", "已删除"),
            color = Pose.background,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Undo goes straight to the controller, which decides how the deleted fact is restored.
        TextButton(onClick = controller::undoDelete) {
            Text(t("Undo", "撤销"))
        }
    }
}

/**
 * Fraction of the available height given to the sheet's content.
 */
private val MemorySheetHeightFraction = 0.7f
/**
 * Bottom space reserved for the undo bar in the empty view.
 */
private val DeletedBarInset = 72.dp
