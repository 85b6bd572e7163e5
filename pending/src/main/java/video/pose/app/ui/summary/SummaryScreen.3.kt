package video.pose.app.ui.summary

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatState
import video.pose.app.summary.ChatTarget
import video.pose.app.summary.DaySummariesSurface
import video.pose.app.summary.SummaryTabController
import video.pose.app.summary.SummaryTabState
import video.pose.app.ui.BarIcon
import video.pose.app.ui.t
import video.pose.app.ui.home.GroupBar
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.theme.Pose

// Body of the summary screen inside its constraint box: the group bar, then either the wide
// layout (day list, header, summary page and optional chat column) or the narrow page,
// with the chat pill and, when open, the chat screen or sheet.
@Composable
private fun BoxWithConstraintsScope.summaryBodyConstraints(
  chat: ChatController?,
  askable: Boolean,
  chatState: ChatState?,
  target: ChatTarget?,
  labels: SummaryLabels,
  chatDoors: ChatDoors?,
  talk: TalkModel,
  onGroups: () -> Unit,
  onSettings: () -> Unit,
  pillEnabled: Boolean,
  stateDelegate: State<SummaryTabState>,
  menuDelegate: MutableState<Boolean>,
  controller: SummaryTabController,
  calendarDelegate: MutableState<Boolean>,
  surface: DaySummariesSurface,
  open: (String) -> Unit,
  foldIn: () -> Unit,
  languageDelegate: State<String>,
) {
    // Wide when the page keeps at least 560dp beside the 280dp day list.
    val wide = maxWidth - 280.dp >= 560.dp
    // A third column needs the wide layout, a chat controller and an askable summary, on top of
    // the width check.
    val three = wide && chat != null && askable && threeColumns(maxWidth)

    // On a narrow screen an open chat takes the whole box and the rest of the body is skipped, so
    // the group bar and page are not composed behind it.
    if (!wide && chat != null && chatState?.open == true) {
      ChatScreen(chat, target, labels, chatDoors)
      return
    }

    Column(
      modifier = Modifier.fillMaxSize(),
    ) {
      GroupBar(
        talk = talk,
        onGroups = onGroups,
        onSettings = onSettings,
        middle = {
          if (!wide) {
            // The options menu needs a selected day; the wide layout reaches the same menu through
            // the header instead.
            val day = stateDelegate.value.day
            if (day != null) {
              BarIcon(
                icon = Icons.Rounded.MoreHoriz,
                description = t("Summary options", "总结选项"),
                onClick = { menuDelegate.value = true },
              )
            }
          }
        },
      ) {
        summaryBodyRowContent(wide, controller, stateDelegate, calendarDelegate, this)
      }

      if (wide) {
        Row(modifier = Modifier.fillMaxSize()) {
          SummaryDayList(
            state = stateDelegate.value,
            controller = controller,
            modifier = Modifier.width(280.dp).fillMaxSize(),
          )
          VerticalDivider(color = Pose.divider)
          Column(modifier = Modifier.weight(1f).fillMaxSize()) {
            WideHeader(
              state = stateDelegate.value,
              onUpdate = controller::requestUpdate,
              onMenu = { menuDelegate.value = true },
            )
            HorizontalDivider(color = Pose.divider)
            // The page takes the height left after the header and the pill, and the undo bar sits
            // over its bottom edge.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
              SummaryPageBody(
                state = stateDelegate.value,
                controller = controller,
                labels = labels,
                languageTag = languageDelegate.value,
                onRequest = surface::request,
                open = open,
                modifier = Modifier.fillMaxSize(),
                wide = true,
                foldIn = foldIn,
              )
              UndoBar(
                state = chatState,
                chat = chat,
                modifier = Modifier.align(Alignment.BottomCenter),
              )
            }
            // With the chat column on screen the pill would duplicate it, so it appears only in
            // two-column mode.
            if (askable && !three) {
              // With no chat controller the pill still shows but a tap does nothing.
              AskPill(enabled = pillEnabled, onClick = { chat?.open() })
            }
          }
          if (three) {
            VerticalDivider(color = Pose.divider)
            ChatColumn(
              chat = chat,
              target = target,
              labels = labels,
              chatDoors = chatDoors,
            )
          }
        }
      } else {
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
          // Only the narrow page gets the day swipe, since the wide layout changes days through
          // its day list.
          SummaryPageBody(
            state = stateDelegate.value,
            controller = controller,
            labels = labels,
            languageTag = languageDelegate.value,
            onRequest = surface::request,
            open = open,
            modifier = Modifier.fillMaxSize().daySwipe(
                day = stateDelegate.value.day,
                controller = controller,
              ),
            foldIn = foldIn,
          )
          UndoBar(
            state = chatState,
            chat = chat,
            modifier = Modifier.align(Alignment.BottomCenter),
          )
        }
        if (askable) {
          AskPill(enabled = pillEnabled, onClick = { chat?.open() })
        }
      }
    }

    // Drawn last in the constraint box so the sheet overlays the wide layout; it is used only when
    // the chat has no column of its own.
    if (wide && !three && chat != null && chatState?.open == true) {
      ChatSheet(
        chat = chat,
        target = target,
        labels = labels,
        chatDoors = chatDoors,
      )
    }
  }
