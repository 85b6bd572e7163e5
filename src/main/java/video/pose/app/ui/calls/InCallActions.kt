package video.pose.app.ui.calls

import kotlinx.coroutines.flow.Flow

/** The in-call bottom-sheet controls bundle. Reconnect, the data-saver flow and its callback are optional. */
class InCallActions(
  val onLeave: () -> Unit,
  val onMinimize: () -> Unit,
  val onMic: (Boolean) -> Unit,
  val onToggleRecording: () -> Unit,
  val onStillHere: () -> Unit,
  val onInvite: () -> Unit,
  val onOpenSettings: () -> Unit,
  val onReconnect: () -> Unit = {},
  val dataSaver: Flow<Boolean>? = null,
  val onDataSaver: (Boolean) -> Unit = {},
)
